// Replaces the REST client's IssueInput.
package com.atlassian.jira.rest.client.api.domain.input;

import java.util.Map;

public class IssueInput
{
    private final Map<String, Object> fields;

    public IssueInput(Map<String, Object> fields)
    {
        this.fields = fields;
    }

    public Map<String, Object> getFields()
    {
        return fields;
    }
}
