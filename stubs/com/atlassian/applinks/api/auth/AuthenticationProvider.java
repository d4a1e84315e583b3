// Stands in for the host's AuthenticationProvider.
package com.atlassian.applinks.api.auth;

public interface AuthenticationProvider
{
}
