// Stands in for the host's TrustedAppsAuthenticationProvider.
package com.atlassian.applinks.api.auth.types;

import com.atlassian.applinks.api.auth.AuthenticationProvider;

public interface TrustedAppsAuthenticationProvider extends AuthenticationProvider
{
}
