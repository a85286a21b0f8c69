package com.lanralin.instavoip.android.softphone.service;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;

/** Plays the phone's ringtone while a call comes in. */
public enum DeviceRingtone {
    INSTANCE;

    private Ringtone ringtone;

    public synchronized void startAndroidRingtone(Context context) {
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(context,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            // null when the phone has no ringtone it can play
            if (ringtone != null) {
                ringtone.play();
            }
        }
    }

    public synchronized void stopAndroidRingtone() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }
}
