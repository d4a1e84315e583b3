// Replaces the REST client's AbstractHttpClient.
package com.atlassian.httpclient.base;

import com.atlassian.httpclient.apache.httpcomponents.DefaultRequest;
import com.atlassian.httpclient.api.HttpClient;
import com.atlassian.httpclient.api.Request;
import com.atlassian.httpclient.api.ResponsePromise;

import java.net.URI;

public abstract class AbstractHttpClient implements HttpClient
{
    public Request newRequest(URI uri)
    {
        return new DefaultRequest(this, uri);
    }

    public abstract ResponsePromise execute(DefaultRequest request);
}
