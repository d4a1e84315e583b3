// Stands in for the host's Anonymous.
package com.atlassian.applinks.api.auth;

public interface Anonymous extends AuthenticationProvider
{
}
