// Replaces the REST client's MetadataRestClient.
package com.atlassian.jira.rest.client.api;

import com.atlassian.jira.rest.client.api.domain.IssueType;
import com.atlassian.jira.rest.client.api.domain.Resolution;
import com.atlassian.jira.rest.client.api.domain.ServerInfo;
import com.atlassian.jira.rest.client.api.domain.Status;
import com.atlassian.util.concurrent.Promise;

public interface MetadataRestClient
{
    Promise<Iterable<Resolution>> getResolutions();

    Promise<Iterable<Status>> getStatuses();

    Promise<Iterable<IssueType>> getIssueTypes();

    Promise<ServerInfo> getServerInfo();
}
