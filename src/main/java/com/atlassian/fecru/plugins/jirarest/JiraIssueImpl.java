/*
 * Wraps one remote Jira issue, caching its converted fields and running operations on it through
 * the REST client. Every remote call goes through restInvoker.invokeAuthenticated with an
 * anonymous JiraRestOperation that receives a JiraRestClient and blocks on claim(). The cached
 * Issue is set only by copyFieldsFrom, which load and transitionIssue call after a successful
 * fetch. Most getters, getTransitions and logWork read that cached Issue, so they need a prior
 * successful load. The static Function constants convert REST domain objects into plain JiraField,
 * JiraUser, JiraVersion and JiraTransition values, and transitionIssue runs its field values
 * through a transformer chain that also handles raw Jettison JSON.
 */
package com.atlassian.fecru.plugins.jirarest;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fecru.plugins.jirarest.restinvoker.JiraRestInvoker;
import com.atlassian.fecru.plugins.jirarest.restinvoker.JiraRestOperation;
import com.atlassian.fisheye.jira.JiraField;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.JiraTransition;
import com.atlassian.fisheye.jira.JiraUser;
import com.atlassian.fisheye.jira.JiraVersion;
import com.atlassian.fisheye.jira.RemoteJiraException;
import com.atlassian.httpclient.api.HttpStatus;
import com.atlassian.jira.rest.client.api.IssueRestClient;
import com.atlassian.jira.rest.client.api.JiraRestClient;
import com.atlassian.jira.rest.client.api.RestClientException;
import com.atlassian.jira.rest.client.api.domain.BasicIssue;
import com.atlassian.jira.rest.client.api.domain.Comment;
import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.jira.rest.client.api.domain.IssueField;
import com.atlassian.jira.rest.client.api.domain.IssueType;
import com.atlassian.jira.rest.client.api.domain.Resolution;
import com.atlassian.jira.rest.client.api.domain.Status;
import com.atlassian.jira.rest.client.api.domain.Transition;
import com.atlassian.jira.rest.client.api.domain.User;
import com.atlassian.jira.rest.client.api.domain.Version;
import com.atlassian.jira.rest.client.api.domain.input.BaseValueTransformer;
import com.atlassian.jira.rest.client.api.domain.input.ComplexIssueInputFieldValue;
import com.atlassian.jira.rest.client.api.domain.input.FieldInput;
import com.atlassian.jira.rest.client.api.domain.input.IssueInputBuilder;
import com.atlassian.jira.rest.client.api.domain.input.TransitionInput;
import com.atlassian.jira.rest.client.api.domain.input.ValueTransformer;
import com.atlassian.jira.rest.client.api.domain.input.ValueTransformerManager;
import com.atlassian.jira.rest.client.api.domain.input.WorklogInput;
import com.atlassian.jira.rest.client.api.domain.input.WorklogInputBuilder;
import com.cenqua.fisheye.logging.Logs;
import com.cenqua.fisheye.util.DateHelper;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.joda.time.DateTime;

class JiraIssueImpl implements JiraIssue
{
    private final static Logger log = Logger.getLogger(JiraIssueImpl.class.getName());

    /**
     * createSubtask uses this to copy the parent's affects and fix version names onto the new
     * subtask's input.
     */
    public static final Function<JiraVersion, String> JIRA_VERSION_TO_NAME = new Function<JiraVersion, String>()
    {
        @Override
        public String apply(JiraVersion input)
        {
            return input.getName();
        }
    };

    /**
     * Shared by every FieldInput that createFieldInput builds; RawJsonValueTransformer is added so
     * values read back from the issue as Jettison JSON can be sent again.
     */
    private static final ValueTransformerManager VALUE_TRANSFORMER = new ValueTransformerManager()
            .registerTransformer(new BaseValueTransformer())
            .registerTransformer(new RawJsonValueTransformer());

    /**
     * issueKey is fixed at construction; issue stays null until copyFieldsFrom runs, so getters
     * that dereference it throw NullPointerException before a successful load.
     */
    private final String issueKey;
    private Issue issue;

    /**
     * These cached conversions are all replaced together by copyFieldsFrom and can be null when
     * the issue lacks the matching value.
     */
    private JiraField status;
    private JiraField type;
    private JiraField resolution;
    private List<JiraVersion> affectsVersions;
    private List<JiraVersion> fixVersions;
    private JiraUser assignee;
    private JiraUser reporter;
    private final JiraServer jiraServer;
    private final JiraRestInvoker restInvoker;

    /**
     * Makes no remote call; the caller must run load before using the getters that read the issue.
     */
    JiraIssueImpl(JiraServer jiraServer, JiraRestInvoker restInvoker, String issueKey) {
        this.issueKey = issueKey;
        this.jiraServer = jiraServer;
        this.restInvoker = restInvoker;
    }

    /**
     * Fetches the issue with authentication; an HTTP 404 becomes NotFoundException and any other
     * REST error is rethrown. Returns false only when the invoker yields null, in which case
     * fields from any earlier load stay as they were.
     */
    boolean load() throws RemoteJiraException, CredentialsRequiredException {
        Issue issue = restInvoker.invokeAuthenticated(new JiraRestOperation<Issue>()
        {
            @Override
            public Issue run(JiraRestClient client)
            {
                try
                {
                    return loadIssue(client);
                }
                catch (RestClientException e)
                {
                    // getStatusCode is an Optional, so or(-1) makes a response with no status code
                    // compare unequal to 404 instead of failing here.
                    if (e.getStatusCode().or(-1) == HttpStatus.NOT_FOUND.code)
                    {
                        throw new NotFoundException("Issue " + getKey() + " was not found");
                    }
                    else
                    {
                        throw e;
                    }
                }
            }
        });

        if (issue == null)
        {
            return false;
        }
        copyFieldsFrom(issue);
        return true;
    }

    /**
     * Blocks on claim(); load, transitionIssue and addIssueComment each call this to work from the
     * server's current copy rather than the cache.
     */
    private Issue loadIssue(@Nonnull JiraRestClient client)
    {
        return client.getIssueClient().getIssue(issueKey).claim();
    }

    /**
     * Null issue type, status, resolution, assignee or reporter become null fields, while null
     * version collections become empty lists, so getAffectsVersions and getFixVersions never
     * return null after a load.
     */
    private void copyFieldsFrom(@Nonnull Issue issue) throws RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        this.issue = issue;
        type = ISSUE_TYPE_TO_JIRA_FIELD.apply(issue.getIssueType());
        status = STATUS_TO_JIRA_FIELD.apply(issue.getStatus());
        resolution = RESOLUTION_TO_JIRA_FIELD.apply(issue.getResolution());
        assignee = USER_TO_JIRA_USER.apply(issue.getAssignee());
        reporter = USER_TO_JIRA_USER.apply(issue.getReporter());
        affectsVersions = VERSIONS_TO_JIRA_VERSIONS.apply(issue.getAffectedVersions());
        fixVersions = VERSIONS_TO_JIRA_VERSIONS.apply(issue.getFixVersions());
    }

    public String getKey()
    {
        return issueKey;
    }

    /**
     * Like the other getters that read issue directly, this throws NullPointerException if no load
     * has succeeded.
     */
    public long getId()
    {
        return issue.getId();
    }

    public JiraField getType()
    {
        return type;
    }

    public JiraField getResolution()
    {
        return resolution;
    }

    public String getSummary()
    {
        return issue.getSummary();
    }

    public JiraField getStatus()
    {
        return status;
    }

    /**
     * Project key of the cached issue; createSubtask uses it as the new subtask's project.
     */
    public String getProject()
    {
        return issue.getProject().getKey();
    }

    public long getProjectId()
    {
        return issue.getProject().getId();
    }

    public JiraUser getAssignee()
    {
        return assignee;
    }

    public JiraUser getReporter()
    {
        return reporter;
    }

    public String getDescription()
    {
        return issue.getDescription();
    }

    /**
     * Converts the Joda DateTime from the REST issue to a java.util.Date.
     */
    public Date getUpdated()
    {
        return issue.getUpdateDate().toDate();
    }

    public Date getCreated()
    {
        return issue.getCreationDate().toDate();
    }

    public List<JiraVersion> getAffectsVersions()
    {
        return affectsVersions;
    }

    public List<JiraVersion> getFixVersions()
    {
        return fixVersions;
    }

    /**
     * Built from the key alone, so this works even before load.
     */
    public String getDisplayUrl()
    {
        return jiraServer.getUrlForIssue(getKey());
    }

    public JiraServer getJiraServer()
    {
        return jiraServer;
    }

    /**
     * createSubtask checks this first to refuse nesting subtasks under a subtask.
     */
    public boolean isSubTask()
    {
        return issue.getIssueType().isSubtask();
    }

    /**
     * The true argument asks the client to delete the issue's subtasks as well; the cached fields
     * are left as they were.
     */
    public void delete() throws RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        restInvoker.invokeAuthenticated(new JiraRestOperation<Object>()
        {
            @Override
            public Object run(JiraRestClient client)
            {
                return client.getIssueClient().deleteIssue(getKey(), true).claim();
            }
        });
    }

    /**
     * Validates the parent, creates the subtask in the same project with the server's subtask
     * type, linked by parent id and carrying the parent's version names, then fetches the new
     * issue by key through getRequiredIssue so the caller gets a full JiraIssue.
     */
    public JiraIssue createSubtask(final String assignee, final String summary, final String description) throws RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        if (isSubTask())
        {
            throw new IllegalStateException(String.format("You cannot create subtasks under a subtask (%s is not a top-level issue).", getKey()));
        }
        if (jiraServer.getSubtaskConfiguration() == null)
        {
            throw new IllegalStateException(String.format("This Jira server does not have subtask configuration."));
        }
        final BasicIssue issue = restInvoker.invokeAuthenticated(new JiraRestOperation<BasicIssue>()
        {
            @Override
            public BasicIssue run(JiraRestClient client)
            {
                // Read again inside the operation; the null check above guards this dereference.
                final Long subtaskId = jiraServer.getSubtaskConfiguration().getSubtaskId();
                final IssueInputBuilder issueInputBuilder = new IssueInputBuilder(getProject(), subtaskId)
                        .setSummary(summary)
                        .setDescription(description)
                        .setAffectedVersionsNames(Iterables.transform(getAffectsVersions(), JIRA_VERSION_TO_NAME))
                        .setFixVersionsNames(Iterables.transform(getFixVersions(), JIRA_VERSION_TO_NAME));
                // The parent is linked by numeric id as a string, so a parent with id 10042 sends
                // parent {"id": "10042"}.
                issueInputBuilder.setFieldValue("parent", ComplexIssueInputFieldValue.with("id", String.valueOf(getId())));
                // A null or empty assignee leaves the assignee out of the request entirely.
                if (!Strings.isNullOrEmpty(assignee))
                {
                    issueInputBuilder.setAssigneeName(assignee);
                }
                return client.getIssueClient()
                             .createIssue(issueInputBuilder.build())
                             .claim();
            }
        });
        final String subTaskIssueKey = issue.getKey();
        return getJiraServer().getRequiredIssue(subTaskIssueKey);
    }

    /**
     * Two fallbacks with opposite answers: a RuntimeException inside the operation, such as a
     * failed fetch, yields false, while any exception thrown by the invoker itself is logged and
     * yields true.
     */
    public boolean canLogWork()
    {
        try
        {
            return restInvoker.invokeAuthenticated(new JiraRestOperation<Boolean>()
            {
                @Override
                public Boolean run(JiraRestClient client)
                {
                    try
                    {
                        // Expanding OPERATIONS is what populates getOperations; the check passes
                        // only when an operation with id "log-work" is listed.
                        Issue issue = client.getIssueClient()
                                .getIssue(getKey(), Collections.singleton(IssueRestClient.Expandos.OPERATIONS))
                                .claim();
                        return issue != null &&
                                issue.getOperations() != null &&
                                issue.getOperations().getOperationById("log-work") != null;
                    }
                    catch (RuntimeException e)
                    {
                        return false;
                    }
                }
            });
        }
        catch (Exception ex)
        {
            Logs.APP_LOG.warn("An error occurred determining if Jira time tracking is available", ex);
            return true; // assume time tracking is available when the check fails
        }
    }

    /**
     * Posts a worklog using the cached issue's self and worklog URIs, so load must have succeeded
     * first.
     */
    public void logWork(final String timeSpent, final Calendar startDate, final String comment, final boolean updateEstimate, final String newEstimate)
            throws RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        restInvoker.invokeAuthenticated(new JiraRestOperation<Object>()
        {
            @Override
            public Object run(JiraRestClient client)
            {

                // An unparseable, zero or negative duration fails this precondition with
                // IllegalArgumentException before any request is sent.
                Long minutesSpent = DateHelper.getDurationMinutes(timeSpent);
                Preconditions.checkArgument(minutesSpent != null && minutesSpent > 0,
                        "Time spent '%s' must be not null and greater then zero", timeSpent);

                WorklogInputBuilder worklogInputBuilder = new WorklogInputBuilder(issue.getSelf())
                        .setMinutesSpent(minutesSpent.intValue())
                        .setStartDate(new DateTime(startDate.getTime()))
                        .setComment(comment);

                // Estimate handling: updateEstimate false leaves the estimate untouched; true with
                // a null newEstimate lets the server adjust it automatically; otherwise
                // newEstimate is sent as the new remaining estimate.
                if (!updateEstimate)
                {
                    worklogInputBuilder.setAdjustEstimateLeave();
                }
                else if (newEstimate == null)
                {
                    worklogInputBuilder.setAdjustEstimateAuto();
                }
                else
                {
                    worklogInputBuilder.setAdjustEstimateNew(newEstimate);
                }

                WorklogInput worklogInput = worklogInputBuilder.build();

                client.getIssueClient().addWorklog(issue.getWorklogUri(), worklogInput).claim();
                return null;
            }
        });
    }

    /**
     * Reloads the issue, looks up the fields the chosen transition accepts, builds an input for
     * each that has a value, performs the transition, then reloads again so copyFieldsFrom picks
     * up the new status and resolution.
     */
    public void transitionIssue(final int transitionId, final ListMultimap<String, String> updatedFieldValues) throws RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        Issue updatedIssue = restInvoker.invokeAuthenticated(new JiraRestOperation<Issue>()
        {
            @Override
            public Issue run(JiraRestClient client)
            {
                Issue issue = loadIssue(client);
                Iterable<Transition.Field> transitionFields = getTransitionFields(client, issue, transitionId);
                // A transition id the issue does not currently offer yields null fields here and
                // fails with IllegalArgumentException before anything is posted.
                Preconditions.checkArgument(transitionFields != null, "Cannot find transition fields for issue '%s' and transition id %s", getKey(), transitionId);

                ArrayList<FieldInput> fields = Lists.newArrayList();
                for (Transition.Field transitionField : transitionFields)
                {
                    FieldInput field = createFieldInput(issue, transitionField.getId(), updatedFieldValues);
                    // Fields that resolve to no value are left out of the request rather than sent
                    // as null.
                    if (field != null && field.getValue() != null)
                    {
                        fields.add(field);
                    }
                }
                client.getIssueClient().transition(issue, new TransitionInput(transitionId, fields)).claim();
                // another handshake with jira to get new status back
                return loadIssue(client);
            }
        });
        // Runs only after the whole operation succeeds, so a failed transition leaves the cached
        // fields unchanged.
        copyFieldsFrom(updatedIssue);
    }

    /**
     * Reloads the issue to obtain its comments URI, then posts a Comment carrying only the body
     * and the current time as created and updated dates.
     */
    @Override
    public void addIssueComment(final String commentText) throws CredentialsRequiredException, RemoteJiraException {
        restInvoker.invokeAuthenticated(new JiraRestOperation<Void>() {
            @Override
            public Void run(JiraRestClient client) {
                Issue issue = loadIssue(client);
                Comment comment = new Comment(null, commentText, null, null, new DateTime(),
                        new DateTime(), null, null);
                log.debug("Trying to add a comment for issue " + issueKey);
                client.getIssueClient().addComment(issue.getCommentsUri(), comment).claim();
                return null;
            }
        });
    }


    /**
     * Picks a value for one transition field in this order: caller-supplied values, then the
     * issue's own field with that id, then a FieldValueResolver reading the issue; returns null
     * when none applies.
     */
    @Nullable
    private FieldInput createFieldInput(Issue issue, String fieldId, ListMultimap<String, String> updatedFieldValues)
    {
        if (updatedFieldValues.containsKey(fieldId))
	{
            List<String> updatedFieldValue = updatedFieldValues.get(fieldId);

            FieldValueResolver fieldValueResolver = FieldValueResolver.getByField(fieldId);
            // Without a resolver for the id, the raw list of strings is passed to the transformer
            // as is, for example ["a", "b"] for a multi-value field.
            Object value = fieldValueResolver != null ? fieldValueResolver.fromValue(updatedFieldValue) : updatedFieldValue;
            return new FieldInput(fieldId, VALUE_TRANSFORMER.apply(value));
        }
        else
        {
            // Keeps a field's current value through the transition when the caller supplied none
            // for it.
            IssueField customField = issue.getField(fieldId);
            if (customField != null)
            {
                return new FieldInput(fieldId, VALUE_TRANSFORMER.apply(customField.getValue()));
            }
            else
            {
                FieldValueResolver fieldValueResolver = FieldValueResolver.getByField(fieldId);
                if (fieldValueResolver != null)
                {
                    Object value = fieldValueResolver.fromIssue(issue);
                    // This branch keys the input by the resolver's field name rather than by
                    // fieldId.
                    return new FieldInput(fieldValueResolver.getFieldName(), VALUE_TRANSFORMER.apply(value));
                }
            }
        }
        return null;
    }

    /**
     * Returns null when no transition matches the id, which transitionIssue turns into a failed
     * precondition.
     */
    @Nullable
    private Iterable<Transition.Field> getTransitionFields(JiraRestClient client, Issue issue, final long transitionId)
    {
        Iterable<Transition> transitions = client.getIssueClient().getTransitions(issue).claim();
        Transition transition = Iterables.find(transitions, new Predicate<Transition>()
        {
            @Override
            public boolean apply(Transition input)
            {
                return input.getId() == transitionId;
            }
        }, null);
        return transition != null ? transition.getFields() : null;
    }

    /**
     * Uses the cached issue, so it needs a prior load; Iterables.transform returns a lazy view, so
     * each transition is converted when the result is iterated.
     */
    public Iterable<JiraTransition> getTransitions() throws RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        return restInvoker.invokeAuthenticated(new JiraRestOperation<Iterable<JiraTransition>>()
        {
            @Override
            public Iterable<JiraTransition> run(JiraRestClient client)
            {
                Iterable<Transition> transitions = client.getIssueClient().getTransitions(issue).claim();
                return Iterables.transform(transitions, TRANSITION_TO_JIRA_TRANSITION);
            }
        });
    }

    /**
     * Keeps only the version id and name.
     */
    static final Function<com.atlassian.jira.rest.client.api.domain.Version, JiraVersion> VERSION_TO_JIRA_VERSION = new Function<Version, JiraVersion>()
    {
        @Override
        public JiraVersion apply(Version version)
        {
            return new JiraVersion(version.getId(), version.getName());
        }
    };

    /**
     * Copies into a new ArrayList so the cached lists are not lazy views over the REST objects.
     */
    static final Function<Iterable<com.atlassian.jira.rest.client.api.domain.Version>, List<JiraVersion>> VERSIONS_TO_JIRA_VERSIONS = new Function<Iterable<Version>, List<JiraVersion>>()
    {
        @Override
        public List<JiraVersion> apply(Iterable<Version> versions)
        {
            return versions != null ? Lists.newArrayList(Iterables.transform(versions, VERSION_TO_JIRA_VERSION)) : Collections.<JiraVersion>emptyList();
        }
    };

    /**
     * Keeps name, display name and email address; a null user maps to null.
     */
    static final Function<com.atlassian.jira.rest.client.api.domain.User, JiraUser> USER_TO_JIRA_USER = new Function<User, JiraUser>()
    {
        @Override
        public JiraUser apply(@Nullable User user)
        {
            return user != null ? new JiraUser(user.getName(), user.getDisplayName(), user.getEmailAddress()) : null;
        }
    };

    /**
     * The status id is narrowed from Long with intValue and the icon URL is stored as a string.
     */
    static final Function<com.atlassian.jira.rest.client.api.domain.Status, JiraField> STATUS_TO_JIRA_FIELD = new Function<Status, JiraField>() {
        @Override
        public JiraField apply(@Nullable Status input) {
            return input != null ? new JiraField(input.getId().intValue(), input.getName(), input.getIconUrl().toString()) : null;
        }
    };

    static final Function<com.atlassian.jira.rest.client.api.domain.IssueType, JiraField> ISSUE_TYPE_TO_JIRA_FIELD = new Function<IssueType, JiraField>() {
        @Override
        public JiraField apply(@Nullable IssueType input) {
            return input != null ? new JiraField(input.getId().intValue(), input.getName(), input.getIconUri().toString()) : null;
        }
    };

    /**
     * Resolutions carry no icon here, so the icon argument is null.
     */
    static final Function<com.atlassian.jira.rest.client.api.domain.Resolution, JiraField> RESOLUTION_TO_JIRA_FIELD = new Function<Resolution, JiraField>() {
        @Override
        public JiraField apply(@Nullable Resolution input) {
            return input != null ? new JiraField(input.getId().intValue(), input.getName(), null) : null;
        }
    };

    static final Function<com.atlassian.jira.rest.client.api.domain.Transition.Field, JiraTransition.Field> TRANSITION_FIELD_TO_JIRA_TRANSITION_FIELD = new Function<Transition.Field, JiraTransition.Field>() {
        @Override
        public JiraTransition.Field apply(@Nullable Transition.Field input) {
            return input != null ? new JiraTransition.Field(input.getId(), input.getType(), input.isRequired()) : null;
        }
    };

    /**
     * Each transition's fields are wrapped in a lazy transformed view, converted only when
     * iterated.
     */
    static final Function<com.atlassian.jira.rest.client.api.domain.Transition, JiraTransition> TRANSITION_TO_JIRA_TRANSITION = new Function<Transition, JiraTransition>() {
        @Override
        public JiraTransition apply(@Nullable Transition input) {
            return input != null ?
                    new JiraTransition(input.getId(), input.getName(),
                            Iterables.transform(input.getFields(), TRANSITION_FIELD_TO_JIRA_TRANSITION_FIELD))
                    :
                    null;
        }
    };

    /**
     * Matches issue types that report themselves as subtask types.
     */
    static final Predicate<IssueType> IS_SUBTASK_TYPE = new Predicate<IssueType>() {
        @Override
        public boolean apply(IssueType input) {
            return input.isSubtask();
        }
    };

    /**
     * Recursively converts Jettison JSON into plain Java input values: strings, numbers, booleans
     * and null pass through, JSON null markers become null, arrays become lists and objects become
     * ComplexIssueInputFieldValue maps in key iteration order. For example
     * {"id":"3","tags":["a",null]} becomes a value with id "3" and tags [a, null].
     */
    static class RawJsonValueTransformer implements ValueTransformer {
        public Object apply(@Nullable Object from) {
            // return strings, integers, float, bools
            if (from == null || from instanceof String || from instanceof Number || from instanceof Boolean) {
                return from;
            }
            // return null for the JSON null markers
            if (from == JSONObject.NULL || from == JSONObject.EXPLICIT_NULL) {
                return null;
            }
            if (from instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) from;
                List<Object> listBuilder = Lists.newArrayList();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // opt returns null instead of throwing for a missing index, and each element
                    // goes through the same rules, so nested arrays and objects are converted too.
                    Object transformedItem = apply(jsonArray.opt(i));
                    listBuilder.add(transformedItem);
                }
                return listBuilder;
            }
            if (from instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) from;
                // A LinkedHashMap keeps keys in the order the JSONObject iterator yields them.
                Map<String, Object> fieldsBuilder = Maps.newLinkedHashMap();
                for (@SuppressWarnings("unchecked") Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                    String key = it.next();
                    Object transformedItem = apply(jsonObject.opt(key));
                    fieldsBuilder.put(key, transformedItem);
                }
                return new ComplexIssueInputFieldValue(fieldsBuilder);
            }
            // Any other type is reported with the ValueTransformer CANNOT_HANDLE marker rather
            // than converted.
            log.debug("Unable to transform value " + from + ". Not a JSON value?");
            return CANNOT_HANDLE;
        }
    }
}
