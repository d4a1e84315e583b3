// Stands in for the host's RemoteJiraException.
package com.atlassian.fisheye.jira;

public class RemoteJiraException extends Exception
{
    public RemoteJiraException(String message)
    {
        super(message);
    }

    public RemoteJiraException(Throwable cause)
    {
        super(cause);
    }
}
