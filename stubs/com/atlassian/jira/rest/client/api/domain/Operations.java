// Replaces the REST client's Operations.
package com.atlassian.jira.rest.client.api.domain;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class Operations
{
    private final JSONObject json;

    public Operations(JSONObject json)
    {
        this.json = json;
    }

    /**
     * This stub searches only the links of top-level groups and returns them as raw JSON; the
     * library returns typed operations.
     */
    public Object getOperationById(String id)
    {
        JSONArray groups = json.optJSONArray("linkGroups");
        for (int i = 0; groups != null && i < groups.length(); i++)
        {
            JSONArray links = groups.optJSONObject(i).optJSONArray("links");
            for (int j = 0; links != null && j < links.length(); j++)
            {
                if (id.equals(links.optJSONObject(j).optString("id")))
                {
                    return links.optJSONObject(j);
                }
            }
        }
        return null;
    }
}
