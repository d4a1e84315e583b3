// Replaces the REST client's Issue.
package com.atlassian.jira.rest.client.api.domain;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.List;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.joda.time.DateTime;

/**
 * Reads each field from the raw response JSON on every call, while the library's Issue gets all
 * its values already parsed through its constructor.
 */
public class Issue extends BasicIssue
{
    private static final Set<String> TYPED_FIELDS = ImmutableSet.of("summary", "description", "project", "issuetype",
            "status", "resolution", "assignee", "reporter", "versions", "fixVersions", "created", "updated");

    private final JSONObject fields;

    public Issue(JSONObject json)
    {
        super(json);
        this.fields = json.optJSONObject("fields");
    }

    public String getSummary()
    {
        return fields.optString("summary");
    }

    public String getDescription()
    {
        return fields.isNull("description") ? null : fields.optString("description");
    }

    public BasicProject getProject()
    {
        return new BasicProject(fields.optJSONObject("project"));
    }

    public IssueType getIssueType()
    {
        return new IssueType(fields.optJSONObject("issuetype"));
    }

    public Status getStatus()
    {
        return new Status(fields.optJSONObject("status"));
    }

    public Resolution getResolution()
    {
        return fields.isNull("resolution") ? null : new Resolution(fields.optJSONObject("resolution"));
    }

    public User getAssignee()
    {
        return getUser("assignee");
    }

    public User getReporter()
    {
        return getUser("reporter");
    }

    private User getUser(String field)
    {
        return fields.isNull(field) ? null : new User(fields.optJSONObject(field));
    }

    public Iterable<Version> getAffectedVersions()
    {
        return getVersions("versions");
    }

    public Iterable<Version> getFixVersions()
    {
        return getVersions("fixVersions");
    }

    private Iterable<Version> getVersions(String field)
    {
        JSONArray array = fields.optJSONArray(field);
        if (array == null)
        {
            return null;
        }
        List<Version> versions = Lists.newArrayList();
        for (int i = 0; i < array.length(); i++)
        {
            versions.add(new Version(array.optJSONObject(i)));
        }
        return versions;
    }

    public DateTime getCreationDate()
    {
        return DateTime.parse(fields.optString("created"));
    }

    public DateTime getUpdateDate()
    {
        return DateTime.parse(fields.optString("updated"));
    }

    public URI getWorklogUri()
    {
        return URI.create(getSelf() + "/worklog");
    }

    public URI getCommentsUri()
    {
        return URI.create(getSelf() + "/comment");
    }

    public Operations getOperations()
    {
        return json.isNull("operations") ? null : new Operations(json.optJSONObject("operations"));
    }

    public IssueField getField(String id)
    {
        return fields.has(id) && !TYPED_FIELDS.contains(id) ? new IssueField(fields.opt(id)) : null;
    }
}
