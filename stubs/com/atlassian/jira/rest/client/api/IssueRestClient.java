// Replaces the REST client's IssueRestClient.
package com.atlassian.jira.rest.client.api;

import com.atlassian.jira.rest.client.api.domain.BasicIssue;
import com.atlassian.jira.rest.client.api.domain.Comment;
import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.jira.rest.client.api.domain.Transition;
import com.atlassian.jira.rest.client.api.domain.input.IssueInput;
import com.atlassian.jira.rest.client.api.domain.input.TransitionInput;
import com.atlassian.jira.rest.client.api.domain.input.WorklogInput;
import com.atlassian.util.concurrent.Promise;

import java.net.URI;

public interface IssueRestClient
{
    enum Expandos
    {
        /**
         * Only OPERATIONS exists in this stub; the library's Expandos also covers names, schema,
         * transitions, edit metadata, changelog and rendered fields.
         */
        OPERATIONS
    }

    Promise<Issue> getIssue(String issueKey);

    Promise<Issue> getIssue(String issueKey, Iterable<Expandos> expand);

    Promise<Void> deleteIssue(String issueKey, boolean deleteSubtasks);

    Promise<BasicIssue> createIssue(IssueInput issue);

    Promise<Void> addWorklog(URI worklogUri, WorklogInput worklogInput);

    Promise<Iterable<Transition>> getTransitions(Issue issue);

    Promise<Void> transition(Issue issue, TransitionInput transitionInput);

    Promise<Void> addComment(URI commentsUri, Comment comment);
}
