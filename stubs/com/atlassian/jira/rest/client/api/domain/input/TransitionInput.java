// Replaces the REST client's TransitionInput.
package com.atlassian.jira.rest.client.api.domain.input;

public class TransitionInput
{
    private final int id;
    private final Iterable<FieldInput> fields;

    public TransitionInput(int id, Iterable<FieldInput> fields)
    {
        this.id = id;
        this.fields = fields;
    }

    public int getId()
    {
        return id;
    }

    public Iterable<FieldInput> getFields()
    {
        return fields;
    }
}
