// Stands in for the host's Response.
package com.atlassian.sal.api.net;

import java.io.InputStream;
import java.util.Map;

/**
 * Lacks the SAL Response's getResponseBodyAsString, getHeader and isSuccessful.
 */
public interface Response
{
    int getStatusCode();

    String getStatusText();

    Map<String, String> getHeaders();

    InputStream getResponseBodyAsStream() throws ResponseException;
}
