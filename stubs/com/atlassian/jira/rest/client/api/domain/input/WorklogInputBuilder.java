// Replaces the REST client's WorklogInputBuilder.
package com.atlassian.jira.rest.client.api.domain.input;

import java.net.URI;

import org.joda.time.DateTime;

public class WorklogInputBuilder
{
    private final WorklogInput worklogInput = new WorklogInput();

    /**
     * The issue URI is ignored in this stub; the library's builder keeps it on the built input.
     */
    public WorklogInputBuilder(URI issueUri)
    {
    }

    public WorklogInputBuilder setMinutesSpent(int minutesSpent)
    {
        worklogInput.minutesSpent = minutesSpent;
        return this;
    }

    public WorklogInputBuilder setStartDate(DateTime startDate)
    {
        worklogInput.startDate = startDate;
        return this;
    }

    public WorklogInputBuilder setComment(String comment)
    {
        worklogInput.comment = comment;
        return this;
    }

    public WorklogInputBuilder setAdjustEstimateLeave()
    {
        return setAdjustEstimate("leave", null);
    }

    public WorklogInputBuilder setAdjustEstimateAuto()
    {
        return setAdjustEstimate("auto", null);
    }

    public WorklogInputBuilder setAdjustEstimateNew(String newEstimate)
    {
        return setAdjustEstimate("new", newEstimate);
    }

    private WorklogInputBuilder setAdjustEstimate(String adjustEstimate, String newEstimate)
    {
        worklogInput.adjustEstimate = adjustEstimate;
        worklogInput.newEstimate = newEstimate;
        return this;
    }

    public WorklogInput build()
    {
        // This stub returns the same mutable input on every call, so later setter calls change
        // inputs already built; the library's builder makes a new input each time.
        return worklogInput;
    }
}
