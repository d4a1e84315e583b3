// Replaces the REST client's DefaultResponse.
package com.atlassian.httpclient.apache.httpcomponents;

import com.atlassian.httpclient.api.Response;
import com.google.common.base.Preconditions;

import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultResponse implements Response
{
    private final int maxEntitySize;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private int statusCode;
    private String statusText;
    private String entity;

    public DefaultResponse(int maxEntitySize)
    {
        this.maxEntitySize = maxEntitySize;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public void setStatusText(String statusText)
    {
        this.statusText = statusText;
    }

    public void setHeader(String name, String value)
    {
        headers.put(name, value);
    }

    public String getEntity()
    {
        return entity;
    }

    public void setEntity(String entity)
    {
        Preconditions.checkArgument(entity.length() <= maxEntitySize, "The response entity is larger than %s", maxEntitySize);
        this.entity = entity;
    }
}
