// Replaces the REST client's WorklogInput.
package com.atlassian.jira.rest.client.api.domain.input;

import org.joda.time.DateTime;

public class WorklogInput
{
    int minutesSpent;
    DateTime startDate;
    String comment;
    String adjustEstimate = "auto";
    String newEstimate;

    public int getMinutesSpent()
    {
        return minutesSpent;
    }

    public DateTime getStartDate()
    {
        return startDate;
    }

    public String getComment()
    {
        return comment;
    }

    public String getAdjustEstimate()
    {
        return adjustEstimate;
    }

    public String getNewEstimate()
    {
        return newEstimate;
    }
}
