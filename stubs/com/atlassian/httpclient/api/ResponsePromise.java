// Replaces the REST client's ResponsePromise.
package com.atlassian.httpclient.api;

import com.atlassian.util.concurrent.Promise;

public interface ResponsePromise extends Promise<Response>
{
}
