// Stands in for the host's ApplicationLink.
package com.atlassian.applinks.api;

import com.atlassian.applinks.api.auth.AuthenticationProvider;

import java.net.URI;

public interface ApplicationLink
{
    String getName();

    URI getDisplayUrl();

    URI getRpcUrl();

    Object getProperty(String key);

    Object putProperty(String key, Object value);

    ApplicationLinkRequestFactory createAuthenticatedRequestFactory();

    ApplicationLinkRequestFactory createAuthenticatedRequestFactory(Class<? extends AuthenticationProvider> providerClass);
}
