// Stands in for the host's JiraUser.
package com.atlassian.fisheye.jira;

public class JiraUser
{
    private final String name;
    private final String displayName;

    public JiraUser(String name, String displayName, String email)
    {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName()
    {
        return name;
    }

    public String getDisplayName()
    {
        return displayName;
    }
}
