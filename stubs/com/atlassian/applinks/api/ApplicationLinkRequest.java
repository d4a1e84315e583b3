// Stands in for the host's ApplicationLinkRequest.
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.ResponseException;

public interface ApplicationLinkRequest
{
    void setRequestBody(String requestBody);

    void setHeader(String name, String value);

    <R> R execute(ApplicationLinkResponseHandler<R> responseHandler) throws ResponseException;
}
