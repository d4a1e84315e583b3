// Replaces the REST client's FieldInput.
package com.atlassian.jira.rest.client.api.domain.input;

public class FieldInput
{
    private final String id;
    private final Object value;

    public FieldInput(String id, Object value)
    {
        this.id = id;
        this.value = value;
    }

    public String getId()
    {
        return id;
    }

    public Object getValue()
    {
        return value;
    }
}
