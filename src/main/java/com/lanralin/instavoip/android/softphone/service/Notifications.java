/*
 * A single enum instance posts the missed-call notification. On Android O and later it first
 * creates the notification channel that the builder names.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.xobee.voice.R;

/** Posts the app's notifications. */
public enum Notifications {
    INSTANCE;

    private static final String MISSED_CALL_CHANNEL = "missed_calls";
    /**
     * Every missed call uses this one id, so a new notification replaces the previous one instead
     * of stacking.
     */
    private static final int MISSED_CALL_ID = 1;

    /** Tells the user a call was missed; tapping it starts the intent. */
    public void missedCallNotification(Intent intent, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(MISSED_CALL_CHANNEL,
                    context.getString(R.string.missed_call_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // FLAG_IMMUTABLE exists only from API 23; on older versions no flag is passed.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MISSED_CALL_CHANNEL)
                .setSmallIcon(R.drawable.ic_call_missed_black_24dp)
                .setContentTitle(context.getString(R.string.missed_call_title))
                .setContentText(context.getString(R.string.missed_call_text))
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, flags))
                .setAutoCancel(true);
        // Auto-cancel makes the notification disappear once it is tapped.
        manager.notify(MISSED_CALL_ID, builder.build());
    }
}
