// Replaces the REST client's IssueInputBuilder.
package com.atlassian.jira.rest.client.api.domain.input;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IssueInputBuilder
{
    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    public IssueInputBuilder(String projectKey, Long issueTypeId)
    {
        setFieldValue("project", ComplexIssueInputFieldValue.with("key", projectKey));
        setFieldValue("issuetype", ComplexIssueInputFieldValue.with("id", issueTypeId.toString()));
    }

    public IssueInputBuilder setSummary(String summary)
    {
        return setFieldValue("summary", summary);
    }

    public IssueInputBuilder setDescription(String description)
    {
        return setFieldValue("description", description);
    }

    public IssueInputBuilder setAffectedVersionsNames(Iterable<String> names)
    {
        return setFieldValue("versions", toValues(names));
    }

    public IssueInputBuilder setFixVersionsNames(Iterable<String> names)
    {
        return setFieldValue("fixVersions", toValues(names));
    }

    public IssueInputBuilder setAssigneeName(String assigneeName)
    {
        return setFieldValue("assignee", ComplexIssueInputFieldValue.with("name", assigneeName));
    }

    public IssueInputBuilder setFieldValue(String id, Object value)
    {
        // The value is stored exactly as given in this stub; the library's builder first runs it
        // through its value transformers and keeps it as a FieldInput.
        fields.put(id, value);
        return this;
    }

    private static List<ComplexIssueInputFieldValue> toValues(Iterable<String> names)
    {
        List<ComplexIssueInputFieldValue> values = Lists.newArrayList();
        for (String name : names)
        {
            values.add(ComplexIssueInputFieldValue.with("name", name));
        }
        return values;
    }

    public IssueInput build()
    {
        return new IssueInput(fields);
    }
}
