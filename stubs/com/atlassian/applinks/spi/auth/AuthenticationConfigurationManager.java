// Stands in for the host's AuthenticationConfigurationManager.
package com.atlassian.applinks.spi.auth;

public interface AuthenticationConfigurationManager
{
}
