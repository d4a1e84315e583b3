// Replaces the REST client's User.
package com.atlassian.jira.rest.client.api.domain;

import org.codehaus.jettison.json.JSONObject;

public class User extends NamedEntity
{
    public User(JSONObject json)
    {
        super(json);
    }

    public String getDisplayName()
    {
        return json.optString("displayName");
    }

    public String getEmailAddress()
    {
        return json.optString("emailAddress");
    }
}
