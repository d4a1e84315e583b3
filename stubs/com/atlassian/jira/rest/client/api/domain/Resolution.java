// Replaces the REST client's Resolution.
package com.atlassian.jira.rest.client.api.domain;

import org.codehaus.jettison.json.JSONObject;

public class Resolution extends NamedEntity
{
    public Resolution(JSONObject json)
    {
        super(json);
    }
}
