// Stands in for the host's DateHelper: durations like "1w 2d 3h 30m" (5-day weeks, 8-hour days).
package com.cenqua.fisheye.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateHelper
{
    private static final Pattern PART = Pattern.compile("(\\d+)([wdhm])");
    private static final long[] MINUTES = { 5 * 8 * 60, 8 * 60, 60, 1 };

    public static Long getDurationMinutes(String duration)
    {
        if (duration == null || !duration.trim().matches("(\\d+[wdhm]\\s*)+"))
        {
            return null;
        }
        long minutes = 0;
        for (Matcher part = PART.matcher(duration); part.find(); )
        {
            minutes += Long.parseLong(part.group(1)) * MINUTES["wdhm".indexOf(part.group(2))];
        }
        return minutes;
    }
}
