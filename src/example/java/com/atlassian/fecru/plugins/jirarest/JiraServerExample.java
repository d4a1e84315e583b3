/*
 * Connects to a Jira server through a StandInApplicationLink and prints the server's version. It
 * then loads one issue by its key and prints its summary, type, status, resolution, people,
 * versions, URL and available transitions. Every call goes through the JiraServer interface, so
 * the JiraServerImpl built here does all the REST work. A missing issue ends the run with the
 * exception from getRequiredIssue.
 */
package com.atlassian.fecru.plugins.jirarest;

import com.atlassian.fecru.plugins.jirarest.restinvoker.JiraRestInvokerFactory;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.JiraTransition;
import com.atlassian.fisheye.jira.JiraUser;
import com.atlassian.fisheye.jira.JiraVersion;
import com.atlassian.fisheye.jira.RemoteJiraServerVersion;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.net.URI;
import java.util.List;

import standin.StandInApplicationLink;

/**
 * The host's part: a JiraServerImpl for an application link, and an issue printed through it.
 * Arguments: the Jira server's URL, the user (left out: nobody signed in) and the issue's key.
 */
public class JiraServerExample
{
    public static void main(String[] args) throws Exception
    {
        // A user is taken only when three arguments are given. With [url, alice, TEST-1] the user
        // is alice; with [url, TEST-1] it is null. In both cases the issue key is the last
        // argument.
        String user = args.length > 2 ? args[1] : null;
        // The final false sits where the test's connect passes its trusted flag, so this link is
        // not trusted.
        StandInApplicationLink link = new StandInApplicationLink("Jira", URI.create(args[0]), user, false);
        JiraServer jiraServer = new JiraServerImpl(link, new JiraRestInvokerFactory(), null);

        RemoteJiraServerVersion version = jiraServer.getVersion();
        System.out.println("Jira " + version.getVersion() + " (build " + version.getBuildNumber() + ")");
        JiraIssue issue = jiraServer.getRequiredIssue(args[args.length - 1]);
        System.out.println(issue.getKey() + ": " + issue.getSummary());
        System.out.println("Type: " + issue.getType().getName() + ", status: " + issue.getStatus().getName()
                + ", resolution: " + (issue.getResolution() != null ? issue.getResolution().getName() : "Unresolved"));
        System.out.println("Assignee: " + toName(issue.getAssignee()) + ", reporter: " + toName(issue.getReporter()));
        System.out.println("Affects versions: " + toNames(issue.getAffectsVersions()) + ", fix versions: " + toNames(issue.getFixVersions()));
        System.out.println("URL: " + issue.getDisplayUrl());
        for (JiraTransition transition : issue.getTransitions())
        {
            System.out.println("Transition " + transition.getId() + ": " + transition.getName());
        }
    }

    private static String toName(JiraUser user)
    {
        // Serves assignee and reporter alike, so a missing reporter also prints as Unassigned.
        return user != null ? user.getDisplayName() : "Unassigned";
    }

    private static String toNames(List<JiraVersion> versions)
    {
        // Each version goes through JiraIssueImpl.JIRA_VERSION_TO_NAME and the results are joined
        // with ", ". An empty list prints as an empty string.
        return Joiner.on(", ").join(Iterables.transform(versions, JiraIssueImpl.JIRA_VERSION_TO_NAME));
    }
}
