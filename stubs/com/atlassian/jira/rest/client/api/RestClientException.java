// Replaces the REST client's RestClientException.
package com.atlassian.jira.rest.client.api;

import com.google.common.base.Optional;

public class RestClientException extends RuntimeException
{
    private final Integer statusCode;

    public RestClientException(Throwable cause)
    {
        super(cause);
        this.statusCode = null;
    }

    public RestClientException(String message, int statusCode)
    {
        super(message);
        this.statusCode = statusCode;
    }

    public Optional<Integer> getStatusCode()
    {
        return Optional.fromNullable(statusCode);
    }
}
