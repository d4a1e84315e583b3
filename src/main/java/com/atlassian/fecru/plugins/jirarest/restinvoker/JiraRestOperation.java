/*
 * The client passed to run is usable only during that call, because the invoker destroys its HTTP
 * client right afterwards.
 */
package com.atlassian.fecru.plugins.jirarest.restinvoker;

import com.atlassian.jira.rest.client.api.JiraRestClient;

/**
 * One piece of work done with a Jira REST client; run by a {@link JiraRestInvoker}.
 */
public interface JiraRestOperation<T>
{
    T run(JiraRestClient client);
}
