// Stands in for the host's JiraVersion.
package com.atlassian.fisheye.jira;

public class JiraVersion
{
    private final String name;

    public JiraVersion(Long id, String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
