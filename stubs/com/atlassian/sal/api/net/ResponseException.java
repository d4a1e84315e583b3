// Stands in for the host's ResponseException.
package com.atlassian.sal.api.net;

public class ResponseException extends Exception
{
    /**
     * Only the cause constructor, while the SAL class also takes a message.
     */
    public ResponseException(Throwable cause)
    {
        super(cause);
    }
}
