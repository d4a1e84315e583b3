// Replaces the REST client's AsynchronousJiraRestClient.
package com.atlassian.jira.rest.client.internal.async;

import com.atlassian.httpclient.api.Request;
import com.atlassian.httpclient.api.Response;
import com.atlassian.httpclient.api.ResponsePromise;
import com.atlassian.jira.rest.client.api.IssueRestClient;
import com.atlassian.jira.rest.client.api.JiraRestClient;
import com.atlassian.jira.rest.client.api.MetadataRestClient;
import com.atlassian.jira.rest.client.api.RestClientException;
import com.atlassian.jira.rest.client.api.domain.BasicIssue;
import com.atlassian.jira.rest.client.api.domain.Comment;
import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.jira.rest.client.api.domain.IssueType;
import com.atlassian.jira.rest.client.api.domain.Resolution;
import com.atlassian.jira.rest.client.api.domain.ServerInfo;
import com.atlassian.jira.rest.client.api.domain.Status;
import com.atlassian.jira.rest.client.api.domain.Transition;
import com.atlassian.jira.rest.client.api.domain.input.ComplexIssueInputFieldValue;
import com.atlassian.jira.rest.client.api.domain.input.FieldInput;
import com.atlassian.jira.rest.client.api.domain.input.IssueInput;
import com.atlassian.jira.rest.client.api.domain.input.TransitionInput;
import com.atlassian.jira.rest.client.api.domain.input.WorklogInput;
import com.atlassian.util.concurrent.Promise;
import com.atlassian.util.concurrent.Promises;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.codehaus.jettison.json.JSONTokener;

/**
 * One object serves as the JiraRestClient, IssueRestClient and MetadataRestClient, unlike the
 * library's separate clients. Every method also blocks on its HTTP response before returning. A
 * failed request therefore throws RestClientException from the call itself, and the promise handed
 * back is already fulfilled, whereas the library returns a pending promise that fails only when
 * claimed.
 */
public class AsynchronousJiraRestClient implements JiraRestClient, IssueRestClient, MetadataRestClient
{
    private static final String JSON = "application/json";

    private final String apiUri;
    private final DisposableHttpClient httpClient;

    public AsynchronousJiraRestClient(URI serverUri, DisposableHttpClient httpClient)
    {
        this.apiUri = serverUri + "/rest/api/2/";
        this.httpClient = httpClient;
    }

    public IssueRestClient getIssueClient()
    {
        return this;
    }

    public MetadataRestClient getMetadataClient()
    {
        return this;
    }

    public Promise<Issue> getIssue(String issueKey)
    {
        return getIssue(issueKey, Collections.<Expandos>emptyList());
    }

    public Promise<Issue> getIssue(String issueKey, Iterable<Expandos> expand)
    {
        String expandos = Joiner.on(',').join(expand).toLowerCase();
        return Promises.promise(new Issue((JSONObject) get(api("issue/" + issueKey + "?expand=" + expandos))));
    }

    public Promise<Void> deleteIssue(String issueKey, boolean deleteSubtasks)
    {
        read(newRequest(api("issue/" + issueKey + "?deleteSubtasks=" + deleteSubtasks)).delete());
        return Promises.promise(null);
    }

    public Promise<BasicIssue> createIssue(IssueInput issue)
    {
        return Promises.promise(new BasicIssue((JSONObject) post(api("issue"), ImmutableMap.of("fields", issue.getFields()))));
    }

    public Promise<Void> addWorklog(URI worklogUri, WorklogInput worklogInput)
    {
        String query = "?adjustEstimate=" + worklogInput.getAdjustEstimate();
        if (worklogInput.getNewEstimate() != null)
        {
            query += "&newEstimate=" + URLEncoder.encode(worklogInput.getNewEstimate(), StandardCharsets.UTF_8);
        }
        Map<String, Object> worklog = Maps.newLinkedHashMap();
        worklog.put("timeSpentSeconds", worklogInput.getMinutesSpent() * 60);
        worklog.put("started", worklogInput.getStartDate().toString());
        worklog.put("comment", worklogInput.getComment());
        post(URI.create(worklogUri + query), worklog);
        return Promises.promise(null);
    }

    public Promise<Iterable<Transition>> getTransitions(Issue issue)
    {
        JSONObject json = (JSONObject) get(URI.create(issue.getSelf() + "/transitions?expand=transitions.fields"));
        return getAll(json.optJSONArray("transitions"), Transition.class);
    }

    public Promise<Void> transition(Issue issue, TransitionInput transitionInput)
    {
        Map<String, Object> fields = Maps.newLinkedHashMap();
        for (FieldInput field : transitionInput.getFields())
        {
            fields.put(field.getId(), field.getValue());
        }
        post(URI.create(issue.getSelf() + "/transitions"),
                ImmutableMap.of("transition", ImmutableMap.of("id", String.valueOf(transitionInput.getId())), "fields", fields));
        return Promises.promise(null);
    }

    public Promise<Void> addComment(URI commentsUri, Comment comment)
    {
        post(commentsUri, ImmutableMap.of("body", comment.getBody()));
        return Promises.promise(null);
    }

    public Promise<Iterable<Resolution>> getResolutions()
    {
        return getAll((JSONArray) get(api("resolution")), Resolution.class);
    }

    public Promise<Iterable<Status>> getStatuses()
    {
        return getAll((JSONArray) get(api("status")), Status.class);
    }

    public Promise<Iterable<IssueType>> getIssueTypes()
    {
        return getAll((JSONArray) get(api("issuetype")), IssueType.class);
    }

    public Promise<ServerInfo> getServerInfo()
    {
        return Promises.promise(new ServerInfo((JSONObject) get(api("serverInfo"))));
    }

    private URI api(String path)
    {
        return URI.create(apiUri + path);
    }

    private Request newRequest(URI uri)
    {
        return httpClient.newRequest(uri).setHeader("Accept", JSON);
    }

    private Object get(URI uri)
    {
        return read(newRequest(uri).get());
    }

    private Object post(URI uri, Object body)
    {
        try
        {
            return read(newRequest(uri).setHeader("Content-Type", JSON).setEntity(toJson(body).toString()).post());
        }
        catch (JSONException e)
        {
            throw new RestClientException(e);
        }
    }

    private static Object toJson(Object value) throws JSONException
    {
        if (value instanceof ComplexIssueInputFieldValue)
        {
            value = ((ComplexIssueInputFieldValue) value).getValuesMap();
        }
        if (value instanceof Map)
        {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            {
                json.put(entry.getKey().toString(), toJson(entry.getValue()));
            }
            return json;
        }
        if (value instanceof Iterable)
        {
            JSONArray json = new JSONArray();
            for (Object item : (Iterable<?>) value)
            {
                json.put(toJson(item));
            }
            return json;
        }
        return value == null ? JSONObject.NULL : value;
    }

    private static Object read(ResponsePromise promise)
    {
        Response response;
        try
        {
            response = promise.claim();
        }
        catch (RuntimeException e)
        {
            throw new RestClientException(e.getCause() != null ? e.getCause() : e);
        }
        String entity = response.getEntity();
        // Any status of 400 or above throws with the raw response body as the message, while the
        // library parses the body into error collections.
        if (response.getStatusCode() >= 400)
        {
            throw new RestClientException(entity, response.getStatusCode());
        }
        try
        {
            return Strings.isNullOrEmpty(entity) ? null : new JSONTokener(entity).nextValue();
        }
        catch (JSONException e)
        {
            throw new RestClientException(e);
        }
    }

    private static <T> Promise<Iterable<T>> getAll(JSONArray array, Class<T> type)
    {
        List<T> entities = Lists.newArrayList();
        try
        {
            for (int i = 0; i < array.length(); i++)
            {
                entities.add(type.getConstructor(JSONObject.class).newInstance(array.optJSONObject(i)));
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        return Promises.<Iterable<T>>promise(entities);
    }
}
