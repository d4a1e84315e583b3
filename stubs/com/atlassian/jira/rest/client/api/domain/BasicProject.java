// Replaces the REST client's BasicProject.
package com.atlassian.jira.rest.client.api.domain;

import org.codehaus.jettison.json.JSONObject;

public class BasicProject extends NamedEntity
{
    public BasicProject(JSONObject json)
    {
        super(json);
    }

    public String getKey()
    {
        return json.optString("key");
    }
}
