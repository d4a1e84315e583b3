// Stands in for the host's system switches: -Djira.activity.enabled=false turns Jira activity off.
package com.cenqua.fisheye;

public class FishEyeSysProps
{
    public static final boolean JIRA_ACTIVITY_ENABLED = !"false".equals(System.getProperty("jira.activity.enabled"));
}
