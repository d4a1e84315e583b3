// Replaces the REST client's IssueType.
package com.atlassian.jira.rest.client.api.domain;

import org.codehaus.jettison.json.JSONObject;

import java.net.URI;

public class IssueType extends NamedEntity
{
    public IssueType(JSONObject json)
    {
        super(json);
    }

    public URI getIconUri()
    {
        return URI.create(json.optString("iconUrl"));
    }

    public boolean isSubtask()
    {
        return json.optBoolean("subtask");
    }
}
