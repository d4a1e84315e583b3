// Replaces the REST client's Response.
package com.atlassian.httpclient.api;

public interface Response
{
    int getStatusCode();

    String getEntity();
}
