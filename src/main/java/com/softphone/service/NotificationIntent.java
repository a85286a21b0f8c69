package com.softphone.service;

import android.content.Intent;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;

/** The intents the app's notifications start. */
public class NotificationIntent {

    /** Brings the app's main screen back to the front. */
    public static Intent getOngoingNotificationIntent() {
        Intent intent = new Intent(AndroidSoftphone.androidSoftphone, MainActivityTabbed.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }
}
