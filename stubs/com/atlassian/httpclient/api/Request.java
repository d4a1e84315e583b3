// Replaces the REST client's Request.
package com.atlassian.httpclient.api;

public interface Request
{
    enum Method
    {
        /**
         * PUT and the other verbs are left out in this stub; the library's Request also offers
         * put().
         */
        GET, POST, DELETE
    }

    Request setEntity(String entity);

    Request setHeader(String name, String value);

    ResponsePromise get();

    ResponsePromise post();

    ResponsePromise delete();
}
