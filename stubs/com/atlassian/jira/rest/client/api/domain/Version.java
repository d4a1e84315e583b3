// Replaces the REST client's Version.
package com.atlassian.jira.rest.client.api.domain;

import org.codehaus.jettison.json.JSONObject;

public class Version extends NamedEntity
{
    public Version(JSONObject json)
    {
        super(json);
    }
}
