/*
 * Runs JiraServerImpl against a JiraStandIn HTTP server, started fresh for each test and connected
 * as alice over a trusted StandInApplicationLink. Issues are created and inspected with a raw
 * AsynchronousJiraRestClient over the same link, then read back through JiraServerImpl. Each test
 * therefore checks both what the plugin sends and what it parses. The tests cover loading, field
 * lists, version caching, settings, deletion, sub-tasks, work logs, transitions, comments, and the
 * link's charset and credential handling.
 */
package com.atlassian.fecru.plugins.jirarest;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.fecru.plugins.jirarest.applink.ApplinkHttpClientImpl;
import com.atlassian.fecru.plugins.jirarest.restinvoker.JiraRestInvokerFactory;
import com.atlassian.fisheye.jira.JiraField;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.JiraTransition;
import com.atlassian.fisheye.jira.RemoteJiraException;
import com.atlassian.fisheye.jira.RemoteJiraServerVersion;
import com.atlassian.jira.rest.client.api.RestClientException;
import com.atlassian.jira.rest.client.api.domain.input.ComplexIssueInputFieldValue;
import com.atlassian.jira.rest.client.api.domain.input.IssueInputBuilder;
import com.atlassian.jira.rest.client.internal.async.AsynchronousJiraRestClient;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Calendar;

import org.codehaus.jettison.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.JiraStandIn;
import standin.StandInApplicationLink;

import static org.junit.Assert.*;

public class JiraServerImplTest
{
    private JiraStandIn jira;
    private URI url;
    private JiraServerImpl server;

    @Before
    public void startJira() throws Exception
    {
        // The port is read back from JiraStandIn rather than fixed, and the version test reuses it
        // to restart a server at the same URL.
        jira = new JiraStandIn(0);
        url = URI.create("http://127.0.0.1:" + jira.getPort());
        // The trusted link as alice is what makes isSharedUserBase true and alice the reporter and
        // comment author.
        server = connect("alice", true);
    }

    @After
    public void stopJira()
    {
        jira.stop();
    }

    private JiraServerImpl connect(String user, boolean trusted)
    {
        // The name contains an ampersand so displaysTheLink can check HTML escaping.
        return new JiraServerImpl(new StandInApplicationLink("Jira & Co", url, user, trusted), new JiraRestInvokerFactory(), null);
    }

    private AsynchronousJiraRestClient client()
    {
        // Bypasses JiraServerImpl but shares its link's authenticated factory, so setup and raw
        // checks act as the same user.
        return new AsynchronousJiraRestClient(url, new ApplinkHttpClientImpl(server.getApplicationLink().createAuthenticatedRequestFactory()));
    }

    private JiraIssue create(String summary, long typeId, JiraIssue parent) throws Exception
    {
        // Every issue gets assignee bob, affected version 1.0, and a custom field holding a
        // string, a null and an object with a null value. The custom field lets transitionsAnIssue
        // check that untouched values survive exactly.
        IssueInputBuilder input = new IssueInputBuilder("TEST", typeId).setSummary(summary).setAssigneeName("bob")
                .setAffectedVersionsNames(Arrays.asList("1.0")).setFieldValue("customfield_10000", Arrays.asList("x", null, new JSONObject("{value:null}")));
        if (parent != null)
        {
            // The parent is linked by its numeric id, sent as a string.
            input.setFieldValue("parent", ComplexIssueInputFieldValue.with("id", String.valueOf(parent.getId())));
        }
        // Created raw but returned through getRequiredIssue, so callers see JiraServerImpl's
        // parsing.
        return server.getRequiredIssue(client().createIssue(input.build()).claim().getKey());
    }

    private JSONObject getRawField(JiraIssue issue, String field, String list) throws Exception
    {
        // Returns the first element of the named array inside the field's JSON object, for example
        // the first worklog under worklog.worklogs.
        return ((JSONObject) client().getIssue(issue.getKey()).claim().getField(field).getValue()).getJSONArray(list).getJSONObject(0);
    }

    @Test
    public void loadsAnIssue() throws Exception
    {
        // Type 1 is Bug. Keys start at TEST-1 because each test has a fresh server.
        JiraIssue issue = create("Crash", 1, null);
        assertEquals("TEST-1", issue.getKey());
        assertEquals("TEST", issue.getProject());
        assertEquals("Bug", issue.getType().getName());
        assertEquals("Open", issue.getStatus().getName());
        assertNull(issue.getResolution());
        assertEquals("bob", issue.getAssignee().getName());
        assertEquals("alice", issue.getReporter().getName());
        assertEquals("1.0", issue.getAffectsVersions().get(0).getName());
        assertEquals(url + "/browse/TEST-1", issue.getDisplayUrl());
        assertFalse(issue.isSubTask());
        // getIssue gives null for a missing key, while getRequiredIssue throws with the key in its
        // message.
        assertNull(server.getIssue("TEST-9"));
        try
        {
            server.getRequiredIssue("TEST-9");
            fail();
        }
        catch (RemoteJiraException e)
        {
            assertTrue(e.getMessage().contains("TEST-9"));
        }
    }

    @Test
    public void listsFieldValuesOfAType() throws Exception
    {
        // Standard types and sub-task types are listed apart: two under TYPE and only Sub-task
        // under SUBTASK_TYPE.
        assertEquals(2, Iterables.size(server.getFieldsOfType(JiraField.Type.TYPE)));
        assertEquals("Sub-task", Iterables.getOnlyElement(server.getFieldsOfType(JiraField.Type.SUBTASK_TYPE)).getName());
        assertEquals("Closed", Iterables.getLast(server.getFieldsOfType(JiraField.Type.STATUS)).getName());
        assertEquals("Won't Fix", Iterables.getLast(server.getFieldsOfType(JiraField.Type.RESOLUTION)).getName());
        try
        {
            // PRIORITY is the one Type value not supported and is rejected with
            // IllegalArgumentException.
            server.getFieldsOfType(JiraField.Type.PRIORITY);
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    @Test
    public void readsTheServerVersionAndCachesItOnceKnown() throws Exception
    {
        jira.stop();
        // A bare HttpServer with no handlers takes the same port, so the version request gets no
        // Jira answer.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        plain.start();
        // assertSame shows the shared UnknownJiraServerVersion constant is returned, not a new
        // object.
        assertSame(RemoteJiraServerVersion.UnknownJiraServerVersion, server.getVersion());
        plain.stop(0);
        jira = new JiraStandIn(url.getPort());
        // After the unknown answer a real server is asked again, so an unknown version is not
        // cached.
        assertEquals("8.0.0", server.getVersion().getVersion());
        jira.stop();
        // The build number still comes back after JiraStandIn stops, so a known version is cached.
        assertEquals(800000, server.getVersion().getBuildNumber());
    }

    @Test
    public void keepsTheSubtaskConfiguration()
    {
        server.setSubtaskConfiguration(configuration(5L));
        assertEquals(Long.valueOf(5), server.getSubtaskConfiguration().getSubtaskId());
        // A configuration whose sub-task id is null is dropped, and the getter then gives null.
        server.setSubtaskConfiguration(configuration(null));
        assertNull(server.getSubtaskConfiguration());
    }

    private static JiraServer.SubtaskConfiguration configuration(final Long subtaskId)
    {
        return new JiraServer.SubtaskConfiguration()
        {
            public Long getSubtaskId()
            {
                return subtaskId;
            }

            public Long getSubtaskResolutionActionId()
            {
                // The action and resolution ids are fixed; only the sub-task id varies between
                // tests.
                return 5L;
            }

            public Long getSubtaskResolutionId()
            {
                return 1L;
            }
        };
    }

    @Test
    public void keepsTheActivityItemProviderFlag()
    {
        // Both flags start false on a new JiraServerImpl.
        assertFalse(server.isActivityItemProvider());
        server.setActivityItemProvider(true);
        assertTrue(server.isActivityItemProvider());
    }

    @Test
    public void keepsTheAllowUnassignedFlag()
    {
        assertFalse(server.isAllowUnassigned());
        server.setAllowedUnassigned(true);
        assertTrue(server.isAllowUnassigned());
    }

    @Test
    public void sharesTheUserBaseOnlyWithTrustedApplications()
    {
        assertTrue(server.isSharedUserBase());
        // The same user over an untrusted link does not share the user base.
        assertFalse(connect("alice", false).isSharedUserBase());
    }

    @Test
    public void displaysTheLink()
    {
        // The URL is built from the key alone; TEST-2 need not exist.
        assertEquals(url + "/browse/TEST-2", server.getUrlForIssue("TEST-2"));
        assertEquals(url.toString(), server.getDisplayUrl());
        // The ampersand in the link's name comes back HTML-escaped.
        assertEquals("Jira &amp; Co", server.getEscapedName());
    }

    @Test
    public void deletesAnIssueWithItsSubtasks() throws Exception
    {
        JiraIssue parent = create("Parent", 1, null);
        // Type 5 is the sub-task type that configuration(5L) also names.
        create("Child", 5, parent);
        parent.delete();
        // Deleting the parent also removes its sub-task TEST-2.
        assertNull(server.getIssue("TEST-1"));
        assertNull(server.getIssue("TEST-2"));
    }

    @Test
    public void createsASubtask() throws Exception
    {
        JiraIssue parent = create("Parent", 3, null);
        try
        {
            // Without a sub-task configuration, createSubtask throws IllegalStateException before
            // any request.
            parent.createSubtask("", "Child", null);
            fail();
        }
        catch (IllegalStateException expected)
        {
        }
        server.setSubtaskConfiguration(configuration(5L));
        JiraIssue subtask = parent.createSubtask("", "Child", "Details");
        assertTrue(subtask.isSubTask());
        // An empty assignee string leaves the sub-task unassigned, while affects versions are
        // copied from the parent.
        assertNull(subtask.getAssignee());
        assertEquals("1.0", subtask.getAffectsVersions().get(0).getName());
        // The parent link is read raw, since it is not exposed by JiraIssue.
        assertEquals("TEST-1", ((JSONObject) client().getIssue("TEST-2").claim().getField("parent").getValue()).getString("key"));
        try
        {
            // A sub-task cannot itself get sub-tasks.
            subtask.createSubtask("bob", "Grandchild", null);
            fail();
        }
        catch (IllegalStateException expected)
        {
        }
    }

    @Test
    public void tellsWhetherWorkCanBeLogged() throws Exception
    {
        JiraIssue issue = create("Crash", 1, null);
        assertTrue(issue.canLogWork());
        // After transition 2 with resolution 1, work can no longer be logged on the issue.
        issue.transitionIssue(2, ImmutableListMultimap.of("resolution", "1"));
        assertFalse(issue.canLogWork());
    }

    @Test
    public void logsWork() throws Exception
    {
        JiraIssue issue = create("Crash", 1, null);
        // "1h 30m" is 3600 + 1800 = 5400 seconds. Because updateEstimate is true with "2h", the
        // worklog carries adjustEstimate "new" and newEstimate "2h".
        issue.logWork("1h 30m", Calendar.getInstance(), "Debugging", true, "2h");
        JSONObject worklog = getRawField(issue, "worklog", "worklogs");
        assertEquals(5400, worklog.getInt("timeSpentSeconds"));
        assertEquals("new", worklog.getString("adjustEstimate"));
        assertEquals("2h", worklog.getString("newEstimate"));
        // A zero duration and unparsable text are both rejected with IllegalArgumentException.
        for (String timeSpent : Arrays.asList("0m", "soon"))
        {
            try
            {
                issue.logWork(timeSpent, Calendar.getInstance(), null, false, null);
                fail();
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
    }

    @Test
    public void listsTransitionsWithTheirFields() throws Exception
    {
        Iterable<JiraTransition> transitions = create("Crash", 1, null).getTransitions();
        // An open issue offers three transitions, and the second is Resolve Issue with a required
        // resolution field.
        assertEquals(3, Iterables.size(transitions));
        JiraTransition resolve = Iterables.get(transitions, 1);
        assertEquals("Resolve Issue", resolve.getName());
        JiraTransition.Field resolution = Iterables.getFirst(resolve.getFields(), null);
        assertEquals("resolution", resolution.getId());
        assertTrue(resolution.isRequired());
    }

    @Test
    public void transitionsAnIssue() throws Exception
    {
        JiraIssue issue = create("Crash", 1, null);
        // Resolution 2 is Won't Fix. Only resolution and fix versions are given; the assertions
        // below show the assignee and the custom field keep their values.
        issue.transitionIssue(5, ImmutableListMultimap.of("resolution", "2", "fixVersions", "2.0"));
        assertEquals("Resolved", issue.getStatus().getName());
        assertEquals("Won't Fix", issue.getResolution().getName());
        assertEquals("2.0", issue.getFixVersions().get(0).getName());
        assertEquals("bob", issue.getAssignee().getName());
        assertEquals("[\"x\",null,{\"value\":null}]", client().getIssue(issue.getKey()).claim().getField("customfield_10000").getValue().toString());
        // An empty field map is enough to close a resolved issue.
        issue.transitionIssue(2, ImmutableListMultimap.<String, String>of());
        assertEquals("Closed", issue.getStatus().getName());
        try
        {
            // Transition 4 is not offered from Closed, so the check fails locally with
            // IllegalArgumentException.
            issue.transitionIssue(4, ImmutableListMultimap.<String, String>of());
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
        try
        {
            // Transition 2 on an open issue with no fields reaches the server and is refused with
            // status 400, which arrives as RestClientException.
            create("Crash", 1, null).transitionIssue(2, ImmutableListMultimap.<String, String>of());
            fail();
        }
        catch (RestClientException e)
        {
            assertEquals(Integer.valueOf(400), e.getStatusCode().get());
        }
    }

    @Test
    public void commentsOnAnIssue() throws Exception
    {
        JiraIssue issue = create("Crash", 1, null);
        issue.addIssueComment("Seen it too");
        JSONObject comment = getRawField(issue, "comment", "comments");
        assertEquals("Seen it too", comment.getString("body"));
        // The author is the signed-in user alice.
        assertEquals("alice", comment.getJSONObject("author").getString("name"));
    }

    @Test
    public void carriesRequestsThroughTheLink() throws Exception
    {
        // A summary with non-ASCII letters must come back unchanged, so bodies keep their charset
        // both ways through the link.
        assertEquals("Größe ändern – 表示", create("Größe ändern – 表示", 1, null).getSummary());
        try
        {
            // No user on an untrusted link ends in the unwrapped CredentialsRequiredException
            // rather than null.
            connect(null, false).getIssue("TEST-1");
            fail();
        }
        catch (CredentialsRequiredException expected)
        {
        }
    }
}
