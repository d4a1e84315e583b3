// Stands in for the host's CredentialsRequiredException.
package com.atlassian.applinks.api;

public class CredentialsRequiredException extends Exception
{
    /**
     * The factory is dropped here, while the applinks class keeps it to supply the authorisation
     * URI.
     */
    public CredentialsRequiredException(ApplicationLinkRequestFactory requestFactory, String message)
    {
        super(message);
    }
}
