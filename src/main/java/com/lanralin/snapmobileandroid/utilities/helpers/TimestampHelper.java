package com.lanralin.snapmobileandroid.utilities.helpers;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.snapmobileandroid.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Short text for when an event happened, as lists show it. */
public class TimestampHelper {

    /**
     * time (epoch milliseconds) as the time of day when it is today, "Yesterday", the weekday
     * name within the last week, and the date before that.
     */
    public static String getEventTimestamp(long time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        startOfDay(day);
        Calendar today = Calendar.getInstance();
        // The clock the rest of the app reads, which a test host may replace.
        today.setTimeInMillis(System.currentTimeMillis());
        startOfDay(today);

        Date date = new Date(time);
        if (!day.before(today)) {
            return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
        }
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (!day.before(today)) {
            return AndroidSoftphone.androidSoftphone.getString(R.string.chat_yesterday);
        }
        today.add(Calendar.DAY_OF_YEAR, -5);
        if (!day.before(today)) {
            return new SimpleDateFormat("EEEE").format(date);
        }
        return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }

    private static void startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
