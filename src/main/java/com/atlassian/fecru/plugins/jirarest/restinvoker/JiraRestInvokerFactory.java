/*
 * Creates a JiraRestInvoker bound to the given link, the public route to one since its constructor
 * is package-private.
 */
package com.atlassian.fecru.plugins.jirarest.restinvoker;

import com.atlassian.applinks.api.ApplicationLink;

public class JiraRestInvokerFactory
{
    public JiraRestInvoker createRestInvoker(ApplicationLink applicationLink)
    {
        return new JiraRestInvoker(applicationLink);
    }
}
