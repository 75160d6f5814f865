/*
 * Sets a Calendar to the first millisecond of its current day by zeroing hour, minute, second and
 * millisecond in place.
 */
package com.nortetix.shared;

import java.util.Calendar;

public final class CalendarUtils
{
    private CalendarUtils() {}

    public static void setTimeToFirstSecondOfDay(Calendar calendar)
    {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
