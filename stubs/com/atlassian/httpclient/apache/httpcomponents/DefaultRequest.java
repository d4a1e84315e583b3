// Replaces the REST client's DefaultRequest.
package com.atlassian.httpclient.apache.httpcomponents;

import com.atlassian.httpclient.api.Request;
import com.atlassian.httpclient.api.ResponsePromise;
import com.atlassian.httpclient.base.AbstractHttpClient;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultRequest implements Request
{
    private final AbstractHttpClient httpClient;
    private final URI uri;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private Method method;
    private String entity;

    public DefaultRequest(AbstractHttpClient httpClient, URI uri)
    {
        this.httpClient = httpClient;
        this.uri = uri;
    }

    public Request setEntity(String entity)
    {
        this.entity = entity;
        return this;
    }

    public Request setHeader(String name, String value)
    {
        headers.put(name, value);
        return this;
    }

    public ResponsePromise get()
    {
        return execute(Method.GET);
    }

    public ResponsePromise post()
    {
        return execute(Method.POST);
    }

    public ResponsePromise delete()
    {
        return execute(Method.DELETE);
    }

    private ResponsePromise execute(Method method)
    {
        this.method = method;
        return httpClient.execute(this);
    }

    public void validate()
    {
        Preconditions.checkState(uri != null && method != null, "A request needs a URI and a method");
    }

    public URI getUri()
    {
        return uri;
    }

    public Method getMethod()
    {
        return method;
    }

    public boolean hasEntity()
    {
        return entity != null;
    }

    public String getEntity()
    {
        return entity;
    }

    public Map<String, String> getHeaders()
    {
        return headers;
    }
}
