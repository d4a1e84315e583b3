// Replaces the REST client's ComplexIssueInputFieldValue.
package com.atlassian.jira.rest.client.api.domain.input;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class ComplexIssueInputFieldValue
{
    private final Map<String, Object> valuesMap;

    public ComplexIssueInputFieldValue(Map<String, Object> valuesMap)
    {
        this.valuesMap = valuesMap;
    }

    public static ComplexIssueInputFieldValue with(String key, Object value)
    {
        return new ComplexIssueInputFieldValue(ImmutableMap.of(key, value));
    }

    public Map<String, Object> getValuesMap()
    {
        return valuesMap;
    }
}
