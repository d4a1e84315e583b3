// Replaces the REST client's HttpStatus.
package com.atlassian.httpclient.api;

public enum HttpStatus
{
    /**
     * Only NOT_FOUND is defined in this stub, unlike the library's enum, which lists the standard
     * HTTP statuses.
     */
    NOT_FOUND(404);

    public final int code;

    HttpStatus(int code)
    {
        this.code = code;
    }
}
