// Replaces the REST client's JiraRestClient.
package com.atlassian.jira.rest.client.api;

public interface JiraRestClient
{
    IssueRestClient getIssueClient();

    MetadataRestClient getMetadataClient();
}
