// Stands in for the host's RemoteJiraServerVersion.
package com.atlassian.fisheye.jira;

public class RemoteJiraServerVersion
{
    public static final RemoteJiraServerVersion UnknownJiraServerVersion = new RemoteJiraServerVersion("unknown", -1);

    private final String version;
    private final int buildNumber;

    public RemoteJiraServerVersion(String version, int buildNumber)
    {
        this.version = version;
        this.buildNumber = buildNumber;
    }

    public String getVersion()
    {
        return version;
    }

    public int getBuildNumber()
    {
        return buildNumber;
    }
}
