// Replaces the REST client's ServerInfo.
package com.atlassian.jira.rest.client.api.domain;

import org.codehaus.jettison.json.JSONObject;

public class ServerInfo
{
    private final JSONObject json;

    public ServerInfo(JSONObject json)
    {
        this.json = json;
    }

    public String getVersion()
    {
        return json.optString("version");
    }

    public int getBuildNumber()
    {
        return json.optInt("buildNumber");
    }
}
