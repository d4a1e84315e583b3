/*
 * Turns a SAL response body into a String, decoding it with the charset named in a Content-Type
 * header, or with the caller's default when no header names one.
 */
package com.atlassian.fecru.plugins.jirarest.applink;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ApplinkResponseHelper
{
    /**
     * Captures the charset value with or without quotes, stopping at a quote, semicolon or
     * whitespace. For example, text/html; Charset="UTF-8" gives UTF-8, since the match ignores
     * case.
     */
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Reads the response body in the charset that its Content-Type header names, else in the given one.
     * Gives null when the response has no body.
     */
    static String getResponseBodyAsString(Response response, Charset defaultCharset) throws ResponseException
    {
        Charset charset = defaultCharset;
        // Every header is scanned, so when several Content-Type headers carry a charset, the last
        // one wins.
        for (Map.Entry<String, String> header : response.getHeaders().entrySet())
        {
            Matcher matcher = CHARSET.matcher(header.getValue());
            if ("Content-Type".equalsIgnoreCase(header.getKey()) && matcher.find())
            {
                // An illegal or unsupported name throws an unchecked exception from
                // Charset.forName; it does not fall back to the default.
                charset = Charset.forName(matcher.group(1));
            }
        }
        // Try-with-resources closes the stream. It also accepts a null stream and then skips the
        // close.
        try (InputStream body = response.getResponseBodyAsStream())
        {
            return body != null ? new String(ByteStreams.toByteArray(body), charset) : null;
        }
        catch (IOException e)
        {
            // Read failures are rethrown as ResponseException, so callers handle one checked type.
            throw new ResponseException(e);
        }
    }
}
