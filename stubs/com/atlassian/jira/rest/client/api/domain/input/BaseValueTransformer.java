// Replaces the REST client's BaseValueTransformer.
package com.atlassian.jira.rest.client.api.domain.input;

import com.google.common.collect.Lists;

public class BaseValueTransformer implements ValueTransformer
{
    public Object apply(Object from)
    {
        if (from == null || from instanceof String || from instanceof Number || from instanceof Boolean
                || from instanceof ComplexIssueInputFieldValue)
        {
            return from;
        }
        return from instanceof Iterable ? Lists.newArrayList((Iterable<?>) from) : CANNOT_HANDLE;
    }
}
