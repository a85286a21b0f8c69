/*
 * Checks how getEventTimestamp words a time by its distance from today: today's time of day,
 * "Yesterday", the weekday name from two to six days back, and a short date from seven days on.
 */
package com.lanralin.snapmobileandroid.utilities.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Time of day today, "Yesterday", the weekday within the last week, the date before that. */
@RunWith(RobolectricTestRunner.class)
public class TimestampHelperTest {

    /** 12:30 on the day that many days before today. */
    private static long daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        // 12:30 is kept away from midnight, so the day count never shifts across a date boundary,
        // and it is past noon, so today's text ends in PM.
        day.setTimeInMillis(System.currentTimeMillis());
        day.add(Calendar.DAY_OF_YEAR, -days);
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 30);
        return day.getTimeInMillis();
    }

    private static String weekday(long time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        return day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    }

    @Test
    public void textDependsOnTheDay() {
        // \W accepts any single non-word character before PM, such as a space or the narrow
        // no-break space some locale data uses.
        assertTrue(TimestampHelper.getEventTimestamp(daysAgo(0)).matches("12:30\\WPM"));
        assertEquals("Yesterday", TimestampHelper.getEventTimestamp(daysAgo(1)));
        assertEquals(weekday(daysAgo(2)), TimestampHelper.getEventTimestamp(daysAgo(2)));
        assertEquals(weekday(daysAgo(6)), TimestampHelper.getEventTimestamp(daysAgo(6)));
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(daysAgo(7))),
                TimestampHelper.getEventTimestamp(daysAgo(7)));
    }
}
