/*
 * Maps four transition field ids to the values the Jira REST client sends: resolution by id,
 * assignee by name, and fix and affected versions as lists of name objects. getByField picks the
 * constant for a field id. Then either fromValue turns the caller's strings into the value, or
 * fromIssue rebuilds it from the issue as it stands, so a field can be sent again unchanged. Both
 * version constants share the default fromValue, which fromVersions also calls.
 */
package com.atlassian.fecru.plugins.jirarest;

import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.jira.rest.client.api.domain.User;
import com.atlassian.jira.rest.client.api.domain.Version;
import com.atlassian.jira.rest.client.api.domain.input.ComplexIssueInputFieldValue;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The standard transition fields that the REST API takes in another form than a list of strings: builds
 * their value from the caller's strings, or from the issue's current value.
 */
enum FieldValueResolver
{
    RESOLUTION("resolution")
    {
        Object fromValue(List<String> values)
        {
            // Only the first string is used; an empty list throws IndexOutOfBoundsException from
            // get(0).
            return ComplexIssueInputFieldValue.with("id", values.get(0));
        }

        Object fromIssue(Issue issue)
        {
            // No resolution gives null rather than an empty object, and the id is sent as a
            // string.
            return issue.getResolution() != null ? ComplexIssueInputFieldValue.with("id", issue.getResolution().getId().toString()) : null;
        }
    },
    ASSIGNEE("assignee")
    {
        Object fromValue(List<String> values)
        {
            return ComplexIssueInputFieldValue.with("name", values.get(0));
        }

        Object fromIssue(Issue issue)
        {
            User assignee = issue.getAssignee();
            // Keyed by the user name, not the display name, to match what fromValue sends.
            return assignee != null ? ComplexIssueInputFieldValue.with("name", assignee.getName()) : null;
        }
    },
    FIX_VERSIONS("fixVersions")
    {
        Object fromIssue(Issue issue)
        {
            return fromVersions(issue.getFixVersions());
        }
    },
    /**
     * The REST field id for affected versions is "versions", so getByField must be asked for that,
     * not for "affectsVersions".
     */
    AFFECTS_VERSIONS("versions")
    {
        Object fromIssue(Issue issue)
        {
            return fromVersions(issue.getAffectedVersions());
        }
    };

    private final String fieldName;

    FieldValueResolver(String fieldName)
    {
        this.fieldName = fieldName;
    }

    /**
     * Versions go as a list of names; the other fields override this.
     */
    Object fromValue(List<String> values)
    {
        // Each name becomes its own object: [2.0, 2.1] gives [{name: 2.0}, {name: 2.1}]. An empty
        // list gives an empty list, not null.
        List<ComplexIssueInputFieldValue> versions = Lists.newArrayList();
        for (String name : values)
        {
            versions.add(ComplexIssueInputFieldValue.with("name", name));
        }
        return versions;
    }

    @Nullable
    abstract Object fromIssue(Issue issue);

    @Nullable
    private static Object fromVersions(@Nullable Iterable<Version> versions)
    {
        // A null version list gives null, so no value is built for that field.
        if (versions == null)
        {
            return null;
        }
        List<String> names = Lists.newArrayList();
        for (Version version : versions)
        {
            names.add(version.getName());
        }
        // FIX_VERSIONS does not override fromValue, so this call runs the shared default and
        // serves affected versions just as well.
        return FIX_VERSIONS.fromValue(names);
    }

    String getFieldName()
    {
        return fieldName;
    }

    @Nullable
    static FieldValueResolver getByField(String fieldId)
    {
        // Scans the four constants in a linear, case-sensitive exact match; any other field id
        // gives null.
        for (FieldValueResolver resolver : values())
        {
            if (resolver.fieldName.equals(fieldId))
            {
                return resolver;
            }
        }
        return null;
    }
}
