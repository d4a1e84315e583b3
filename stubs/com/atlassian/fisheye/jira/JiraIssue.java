// Stands in for the host's JiraIssue.
package com.atlassian.fisheye.jira;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.google.common.collect.ListMultimap;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public interface JiraIssue
{
    String getKey();

    long getId();

    JiraField getType();

    JiraField getResolution();

    String getSummary();

    JiraField getStatus();

    String getProject();

    long getProjectId();

    JiraUser getAssignee();

    JiraUser getReporter();

    String getDescription();

    Date getUpdated();

    Date getCreated();

    List<JiraVersion> getAffectsVersions();

    List<JiraVersion> getFixVersions();

    String getDisplayUrl();

    JiraServer getJiraServer();

    boolean isSubTask();

    void delete() throws RemoteJiraException, CredentialsRequiredException;

    JiraIssue createSubtask(String assignee, String summary, String description) throws RemoteJiraException, CredentialsRequiredException;

    boolean canLogWork();

    void logWork(String timeSpent, Calendar startDate, String comment, boolean updateEstimate, String newEstimate)
            throws RemoteJiraException, CredentialsRequiredException;

    void transitionIssue(int transitionId, ListMultimap<String, String> updatedFieldValues) throws RemoteJiraException, CredentialsRequiredException;

    void addIssueComment(String commentText) throws CredentialsRequiredException, RemoteJiraException;

    Iterable<JiraTransition> getTransitions() throws RemoteJiraException, CredentialsRequiredException;
}
