// Stands in for the host's JiraField.
package com.atlassian.fisheye.jira;

public class JiraField
{
    public enum Type
    {
        RESOLUTION, STATUS, TYPE, SUBTASK_TYPE, PRIORITY;

        public String getFieldName()
        {
            return name().toLowerCase();
        }
    }

    private final String name;

    public JiraField(int id, String name, String iconUrl)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
