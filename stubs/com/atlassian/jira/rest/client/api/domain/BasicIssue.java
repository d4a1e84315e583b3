// Replaces the REST client's BasicIssue.
package com.atlassian.jira.rest.client.api.domain;

import org.codehaus.jettison.json.JSONObject;

import java.net.URI;

/**
 * Reads self, key and id from the raw JSON on every call, while the library's BasicIssue takes
 * already parsed values.
 */
public class BasicIssue
{
    protected final JSONObject json;

    public BasicIssue(JSONObject json)
    {
        this.json = json;
    }

    public URI getSelf()
    {
        return URI.create(json.optString("self"));
    }

    public String getKey()
    {
        return json.optString("key");
    }

    public Long getId()
    {
        return json.optLong("id");
    }
}
