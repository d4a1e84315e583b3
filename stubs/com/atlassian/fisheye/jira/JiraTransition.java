// Stands in for the host's JiraTransition.
package com.atlassian.fisheye.jira;

public class JiraTransition
{
    public static class Field
    {
        private final String id;
        private final boolean required;

        public Field(String id, String type, boolean required)
        {
            this.id = id;
            this.required = required;
        }

        public String getId()
        {
            return id;
        }

        public boolean isRequired()
        {
            return required;
        }
    }

    private final int id;
    private final String name;
    private final Iterable<Field> fields;

    public JiraTransition(int id, String name, Iterable<Field> fields)
    {
        this.id = id;
        this.name = name;
        this.fields = fields;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public Iterable<Field> getFields()
    {
        return fields;
    }
}
