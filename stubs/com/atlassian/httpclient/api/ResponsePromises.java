// Replaces the REST client's ResponsePromises.
package com.atlassian.httpclient.api;

import com.atlassian.util.concurrent.Promise;

public class ResponsePromises
{
    public static ResponsePromise toResponsePromise(final Promise<Response> promise)
    {
        return new ResponsePromise()
        {
            public Response claim()
            {
                return promise.claim();
            }
        };
    }
}
