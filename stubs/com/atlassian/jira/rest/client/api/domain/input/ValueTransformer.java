// Replaces the REST client's ValueTransformer.
package com.atlassian.jira.rest.client.api.domain.input;

public interface ValueTransformer
{
    Object CANNOT_HANDLE = new Object();

    Object apply(Object from);
}
