// Stands in for the host's JiraServer.
package com.atlassian.fisheye.jira;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.CredentialsRequiredException;

public interface JiraServer
{
    interface SubtaskConfiguration
    {
        Long getSubtaskId();

        Long getSubtaskResolutionActionId();

        Long getSubtaskResolutionId();
    }

    String getUrlForIssue(String issueKey);

    String getDisplayUrl();

    SubtaskConfiguration getSubtaskConfiguration();

    void setSubtaskConfiguration(SubtaskConfiguration configuration);

    boolean isActivityItemProvider();

    void setActivityItemProvider(boolean activityItemProvider);

    boolean isAllowUnassigned();

    void setAllowedUnassigned(boolean allowedUnassigned);

    ApplicationLink getApplicationLink();

    boolean isSharedUserBase();

    JiraIssue getIssue(String issueKey) throws CredentialsRequiredException, RemoteJiraException;

    JiraIssue getRequiredIssue(String issueKey) throws CredentialsRequiredException, RemoteJiraException;

    Iterable<JiraField> getFieldsOfType(JiraField.Type fieldType) throws CredentialsRequiredException, RemoteJiraException;

    RemoteJiraServerVersion getVersion() throws RemoteJiraException;

    String getEscapedName();
}
