// Replaces the REST client's DisposableHttpClient.
package com.atlassian.jira.rest.client.internal.async;

import com.atlassian.httpclient.api.HttpClient;

public interface DisposableHttpClient extends HttpClient
{
    void destroy() throws Exception;
}
