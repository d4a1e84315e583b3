// Replaces the REST client's NamedEntity.
package com.atlassian.jira.rest.client.api.domain;

import org.codehaus.jettison.json.JSONObject;

public abstract class NamedEntity
{
    protected final JSONObject json;

    protected NamedEntity(JSONObject json)
    {
        this.json = json;
    }

    public Long getId()
    {
        return json.optLong("id");
    }

    public String getName()
    {
        return json.optString("name");
    }
}
