// Replaces the REST client's IssueField.
package com.atlassian.jira.rest.client.api.domain;

public class IssueField
{
    private final Object value;

    public IssueField(Object value)
    {
        this.value = value;
    }

    public Object getValue()
    {
        return value;
    }
}
