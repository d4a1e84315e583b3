/*
 * Each invoke builds a fresh ApplinkHttpClientImpl over a request factory from the link. It wraps
 * that in an AsynchronousJiraRestClient aimed at the link's RPC URL, runs the operation, and then
 * destroys the HTTP client. The two public entry points differ only in the factory: one
 * authenticates as the current user, the other uses the Anonymous provider. Nothing but the link
 * is kept between calls, so one invoker can run many operations in turn.
 */
package com.atlassian.fecru.plugins.jirarest.restinvoker;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.auth.Anonymous;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.fecru.plugins.jirarest.applink.ApplinkHttpClientImpl;
import com.atlassian.fisheye.jira.RemoteJiraException;
import com.atlassian.jira.rest.client.api.RestClientException;
import com.atlassian.jira.rest.client.internal.async.AsynchronousJiraRestClient;
import com.cenqua.fisheye.logging.Logs;

/**
 * Runs {@link JiraRestOperation}s on a REST client whose requests go through one application link.
 */
public class JiraRestInvoker
{
    /**
     * The invoker's only state; every call reads its request factories, RPC URL and name from it.
     */
    private final ApplicationLink applicationLink;

    /**
     * Package-private, so code outside this package gets instances from JiraRestInvokerFactory.
     */
    JiraRestInvoker(ApplicationLink applicationLink)
    {
        this.applicationLink = applicationLink;
    }

    /**
     * Runs the operation as the current user; a request refused for lack of credentials ends in
     * CredentialsRequiredException.
     */
    public <T> T invokeAuthenticated(JiraRestOperation<T> operation) throws CredentialsRequiredException, RemoteJiraException
    {
        try
        {
            return invoke(applicationLink.createAuthenticatedRequestFactory(), operation);
        }
        catch (RestClientException e)
        {
            // A credentials failure reaches this point wrapped in a RestClientException.
            // Unwrapping it lets callers catch the checked CredentialsRequiredException, as the
            // test expects from getIssue for a link with no user.
            if (e.getCause() instanceof CredentialsRequiredException)
            {
                throw (CredentialsRequiredException) e.getCause();
            }
            // Any other REST failure, such as a 400 answer, propagates unchanged.
            throw e;
        }
    }

    public <T> T invokeAnonymously(JiraRestOperation<T> operation) throws RemoteJiraException
    {
        // Unlike invokeAuthenticated, this method does not unwrap a CredentialsRequiredException;
        // it stays inside the RestClientException.
        return invoke(applicationLink.createAuthenticatedRequestFactory(Anonymous.class), operation);
    }

    /**
     * An operation that throws NotFoundException gives null.
     */
    private <T> T invoke(ApplicationLinkRequestFactory requestFactory, JiraRestOperation<T> operation)
    {
        ApplinkHttpClientImpl httpClient = new ApplinkHttpClientImpl(requestFactory);
        try
        {
            return operation.run(new AsynchronousJiraRestClient(applicationLink.getRpcUrl(), httpClient));
        }
        catch (NotFoundException e)
        {
            // A missing entity becomes null, so a lookup such as getIssue reports absence without
            // an exception.
            return null;
        }
        finally
        {
            try
            {
                // Runs on success and on failure alike, so every client built here gets destroyed.
                httpClient.destroy();
            }
            catch (Exception e)
            {
                // A failed destroy is only logged, so it never hides the operation's result or its
                // exception.
                Logs.APP_LOG.warn("Could not destroy the HTTP client of " + applicationLink.getName(), e);
            }
        }
    }
}
