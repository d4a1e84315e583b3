// Replaces the REST client's Status.
package com.atlassian.jira.rest.client.api.domain;

import org.codehaus.jettison.json.JSONObject;

import java.net.URI;

public class Status extends NamedEntity
{
    public Status(JSONObject json)
    {
        super(json);
    }

    public URI getIconUrl()
    {
        return URI.create(json.optString("iconUrl"));
    }
}
