/*
 * Adapts an application link to the JiraServer interface, keeping per-server settings in a
 * Properties object stored as a property of that link and reaching Jira over REST. Setting reads
 * go through getServerProperties, which creates and stores defaults on first use. Writes go
 * through saveProperty or removeProperties, which change that same Properties object and then put
 * it back on the link. Remote work is wrapped in JiraRestOperation instances and handed to one
 * JiraRestInvoker, built in the constructor from the link. getIssue hands loading to
 * JiraIssueImpl, and getVersion keeps its first successful answer in a field.
 */
package com.atlassian.fecru.plugins.jirarest;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.auth.types.TrustedAppsAuthenticationProvider;
import com.atlassian.applinks.spi.auth.AuthenticationConfigurationManager;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fecru.plugins.jirarest.restinvoker.JiraRestInvoker;
import com.atlassian.fecru.plugins.jirarest.restinvoker.JiraRestInvokerFactory;
import com.atlassian.fecru.plugins.jirarest.restinvoker.JiraRestOperation;
import com.atlassian.fisheye.jira.JiraField;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.RemoteJiraException;
import com.atlassian.fisheye.jira.RemoteJiraServerVersion;
import com.atlassian.httpclient.api.HttpStatus;
import com.atlassian.jira.rest.client.api.JiraRestClient;
import com.atlassian.jira.rest.client.api.RestClientException;
import com.atlassian.jira.rest.client.api.domain.IssueType;
import com.atlassian.jira.rest.client.api.domain.Resolution;
import com.atlassian.jira.rest.client.api.domain.ServerInfo;
import com.atlassian.jira.rest.client.api.domain.Status;
import com.cenqua.fisheye.FishEyeSysProps;
import com.cenqua.fisheye.web.tags.ExpressionUtil;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.util.Properties;

public class JiraServerImpl implements JiraServer
{
    private final ApplicationLink applicationLink;
    private final AuthenticationConfigurationManager authenticationConfigurationManager;
    private final JiraRestInvoker restInvoker;
    /**
     * Stays null until getVersion gets an answer; the 404 fallback is returned without being
     * stored here, so it is requested again on the next call.
     */
    private RemoteJiraServerVersion version = null;

    /**
     * The constants' name() strings are the keys inside the stored Properties and on the link, so
     * renaming a constant would leave values saved under the old name unreadable.
     */
    private static enum PropertyKeys
    {
        SERVER_PROPERTIES,
        IS_ACTIVITY_ITEM_PROVIDER,
        IS_ALLOW_UNASSIGNED,
        SUBTASK_ID,
        SUBTASK_RESOLVE_ACTION_ID,
        SUBTASK_RESOLUTION_ID
    }

    protected JiraServerImpl(ApplicationLink applicationLink,
                             JiraRestInvokerFactory restInvokerFactory,
                             AuthenticationConfigurationManager authenticationConfigurationManager)
    {
        this.applicationLink = applicationLink;
        // getApplicationLink() just returns the field, so the field must be assigned before this
        // line or the factory would receive null.
        this.restInvoker = restInvokerFactory.createRestInvoker(getApplicationLink());
        this.authenticationConfigurationManager = authenticationConfigurationManager;
    }

    /**
     * Callers change the returned instance directly and then store it again, so each read and
     * write works on the object held by the link.
     */
    private Properties getServerProperties()
    {
        Properties serverProperties = (Properties)applicationLink.getProperty(PropertyKeys.SERVER_PROPERTIES.name());
        if (serverProperties == null)
        {
            // create some defaults and save for next use
            serverProperties = getDefaultProperties();
            // Storing the defaults at once means later reads see the same object instead of
            // building a fresh default set each time.
            applicationLink.putProperty(PropertyKeys.SERVER_PROPERTIES.name(), serverProperties);
        }
        return serverProperties;
    }

    /**
     * Each call reads and stores the whole Properties object again, so setSubtaskConfiguration
     * stores it three times for one change.
     */
    private void saveProperty(String key, Object value)
    {
        Properties serverProperties = getServerProperties();
        // Getters cast stored values to String, so callers pass strings; any other type would
        // cause a ClassCastException on a later read.
        serverProperties.put(key, value);
        applicationLink.putProperty(PropertyKeys.SERVER_PROPERTIES.name(), serverProperties);
    }

    /**
     * Removing a key that is absent does nothing, and the object is stored again even if nothing
     * changed.
     */
    private void removeProperties(String... keys)
    {
        Properties serverProperties = getServerProperties();
        for (String key : keys)
        {
            serverProperties.remove(key);
        }
        applicationLink.putProperty(PropertyKeys.SERVER_PROPERTIES.name(), serverProperties);
    } // removeProperties

    /**
     * Only the two boolean flags get defaults, so getSubtaskConfiguration returns null until a
     * complete subtask configuration is saved.
     */
    private Properties getDefaultProperties()
    {
        Properties props = new Properties();
        props.setProperty(PropertyKeys.IS_ACTIVITY_ITEM_PROVIDER.name(), Boolean.FALSE.toString());
        props.setProperty(PropertyKeys.IS_ALLOW_UNASSIGNED.name(), Boolean.FALSE.toString());

        return props;
    } // getDefaultProperties


    public String getUrlForIssue(String issueKey)
    {
        // Builds on the URI's toString form, not toASCIIString as getDisplayUrl does; for key
        // ABC-12 the result is the display URL followed by "/browse/ABC-12".
        return applicationLink.getDisplayUrl() + "/browse/" + issueKey;
    }


    public String getDisplayUrl()
    {
        return getApplicationLink().getDisplayUrl().toASCIIString();
    }


    /**
     * The stored strings are parsed only inside each getter, so a non-numeric value shows up as a
     * NumberFormatException when that getter is called, not here.
     */
    public JiraServer.SubtaskConfiguration getSubtaskConfiguration()
    {
        SubtaskConfiguration subtaskConfiguration = null;

        Properties serverProperties = getServerProperties();
        final String subtaskIdString = (String)serverProperties.get(PropertyKeys.SUBTASK_ID.name());
        final String subtaskResolveActionId = (String)serverProperties.get(PropertyKeys.SUBTASK_RESOLVE_ACTION_ID.name());
        final String subtaskResolutionId = (String) serverProperties.get(PropertyKeys.SUBTASK_RESOLUTION_ID.name());

        // A partial set, such as a saved SUBTASK_ID without the two resolution keys, yields null
        // rather than a half-filled configuration.
        if (isNotNull(subtaskIdString, subtaskResolveActionId, subtaskResolutionId))
        {
            subtaskConfiguration = new JiraServer.SubtaskConfiguration()
            {
                public Long getSubtaskId()
                {
                    return Long.parseLong(subtaskIdString);
                }

                public Long getSubtaskResolutionActionId()
                {
                    return Long.parseLong(subtaskResolveActionId);
                }

                public Long getSubtaskResolutionId()
                {
                    return Long.parseLong(subtaskResolutionId);
                }
            };
        }

        return subtaskConfiguration;
    }

    /**
     * Called with no arguments this returns true, because the loop has nothing to reject.
     */
    private boolean isNotNull(Object... objects)
    {
        for (Object o : objects)
        {
            if (o == null)
            {
                return false;
            }
        }
        return true;
    }

    public boolean isActivityItemProvider()
    {
        // Both the system-wide FishEye flag and this server's saved flag must be true; a missing
        // key reads as false because parseBoolean(null) is false.
        return FishEyeSysProps.JIRA_ACTIVITY_ENABLED && Boolean.parseBoolean(
            (String) getServerProperties().get(PropertyKeys.IS_ACTIVITY_ITEM_PROVIDER.name()));
    }


    public boolean isAllowUnassigned()
    {
        // A missing key gives false, because parseBoolean treats null as false.
        return Boolean.parseBoolean((String) getServerProperties().get(PropertyKeys.IS_ALLOW_UNASSIGNED.name()));
    } // isAllowUnassigned()

    public ApplicationLink getApplicationLink()
    {
        return applicationLink;
    }

    public void setActivityItemProvider(boolean activityItemProvider)
    {
        saveProperty(PropertyKeys.IS_ACTIVITY_ITEM_PROVIDER.name(), Boolean.valueOf(activityItemProvider).toString());
    } // setActivityItemProvider

    public void setSubtaskConfiguration(JiraServer.SubtaskConfiguration configuration)
    {
        // Any null part clears all three keys, so a stored configuration is always all three
        // values or none of them; each getter is called again below when saving.
        if (configuration == null ||
                configuration.getSubtaskId() == null ||
                configuration.getSubtaskResolutionId() == null ||
                configuration.getSubtaskResolutionActionId() == null)
        {
            // incomplete configuration: remove any previous one
            removeProperties(PropertyKeys.SUBTASK_ID.name(),
                                        PropertyKeys.SUBTASK_RESOLUTION_ID.name(),
                                        PropertyKeys.SUBTASK_RESOLVE_ACTION_ID.name());
        }
        else
        {
            saveProperty(
                PropertyKeys.SUBTASK_ID.name(),
                configuration.getSubtaskId().toString());
            saveProperty(
                PropertyKeys.SUBTASK_RESOLUTION_ID.name(),
                configuration.getSubtaskResolutionId().toString());
            saveProperty(
                PropertyKeys.SUBTASK_RESOLVE_ACTION_ID.name(),
                configuration.getSubtaskResolutionActionId().toString());
        }
    } // setSubtaskConfiguration


    public void setAllowedUnassigned(boolean allowedUnassigned)
    {
        saveProperty(PropertyKeys.IS_ALLOW_UNASSIGNED.name(), Boolean.valueOf(allowedUnassigned).toString());
    } // setAllowedUnassigned


    /**
     * Treats the presence of a request factory for the trusted-applications provider as the sign
     * of a shared user base.
     */
    public boolean isSharedUserBase()
    {
        // is this specific server in a shared user base with this FishEye instance?
        return applicationLink.createAuthenticatedRequestFactory(TrustedAppsAuthenticationProvider.class) != null;
    } // isSharedUserBase


    public JiraIssue getIssue(final String issueKey) throws CredentialsRequiredException, NotPermittedException, RemoteJiraException
    {
        // A false result from load becomes null here; getRequiredIssue turns that null into an
        // exception.
        JiraIssueImpl jiraIssue = new JiraIssueImpl(this, restInvoker, issueKey);
        boolean loaded = jiraIssue.load();
        return loaded ? jiraIssue : null;
    }

    public JiraIssue getRequiredIssue(final String issueKey) throws RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        JiraIssue issue = getIssue(issueKey);

        // The issue key is put in the message so the failed lookup can be identified.
        if (issue == null)
            throw new RemoteJiraException(String.format("Jira issue with key %s not found.", issueKey));

        return issue;
    }

    public Iterable<JiraField> getFieldsOfType(final JiraField.Type fieldType) throws CredentialsRequiredException, NotPermittedException, RemoteJiraException
    {
        // Iterables.transform and filter return lazy views, so each remote object is mapped to a
        // JiraField only when the caller iterates the result.
        return restInvoker.invokeAuthenticated(new JiraRestOperation<Iterable<JiraField>>()
        {
            public Iterable<JiraField> run(JiraRestClient client)
            {
                switch (fieldType)
                {
                    case RESOLUTION:
                        // claim() blocks until the REST promise completes, so the whole metadata
                        // list is fetched inside the invoker call.
                        Iterable<Resolution> resolutions = client.getMetadataClient().getResolutions().claim();
                        return Iterables.transform(resolutions, JiraIssueImpl.RESOLUTION_TO_JIRA_FIELD);

                    case STATUS:
                        Iterable<Status> statuses = client.getMetadataClient().getStatuses().claim();
                        return Iterables.transform(statuses, JiraIssueImpl.STATUS_TO_JIRA_FIELD);

                    // Both cases fetch the same issue-type list; SUBTASK_TYPE keeps only subtask
                    // types and TYPE keeps all others, so the two results split the list between
                    // them.
                    case TYPE:
                    case SUBTASK_TYPE:
                        Iterable<IssueType> types = client.getMetadataClient().getIssueTypes().claim();
                        Predicate<IssueType> issueTypeFilter;
                        if (fieldType == JiraField.Type.SUBTASK_TYPE)
                        {
                            issueTypeFilter = JiraIssueImpl.IS_SUBTASK_TYPE;
                        }
                        else
                        {
                            issueTypeFilter = Predicates.not(JiraIssueImpl.IS_SUBTASK_TYPE);
                        }
                        return Iterables.transform(Iterables.filter(types, issueTypeFilter), JiraIssueImpl.ISSUE_TYPE_TO_JIRA_FIELD);

                    default:
                        // Reached for any other JiraField.Type value, such as a type added later
                        // without a case here.
                        throw new IllegalArgumentException("Unknown issue type: " + fieldType.getFieldName());
                }
            }
        });
    } // getFieldsOfType

    @Override
    public RemoteJiraServerVersion getVersion() throws RemoteJiraException
    {
        if (version == null)
        {
            try
            {
                // Uses invokeAnonymously, unlike getFieldsOfType, which is why this method does
                // not declare CredentialsRequiredException.
                version = restInvoker.invokeAnonymously(new JiraRestOperation<RemoteJiraServerVersion>()
                {
                    public RemoteJiraServerVersion run(JiraRestClient client)
                    {
                        ServerInfo serverInfo = client.getMetadataClient().getServerInfo().claim();
                        return new RemoteJiraServerVersion(serverInfo.getVersion(), serverInfo.getBuildNumber());
                    }
                });
            }
            catch (RestClientException e)
            {
                // Only a status code that is present and equal to 404 gives the unknown-version
                // fallback; other codes, or a missing code, are wrapped in RemoteJiraException.
                if (e.getStatusCode().isPresent() && e.getStatusCode().get() == HttpStatus.NOT_FOUND.code)
                {
                    // a missing serverInfo resource yields an unknown version
                    return RemoteJiraServerVersion.UnknownJiraServerVersion;
                }

                throw new RemoteJiraException(e);
            }
        }
        return version;
    }

    public String getEscapedName()
    {
        // The link name goes through ExpressionUtil.escapeString; code that needs the unescaped
        // name reads it from getApplicationLink().
        return ExpressionUtil.escapeString(applicationLink.getName());
    }

    public String toString()
    {
        // Returns the application link's own string form, so two servers sharing one link print
        // the same.
        return applicationLink.toString();
    }
} // class JiraServerImpl
