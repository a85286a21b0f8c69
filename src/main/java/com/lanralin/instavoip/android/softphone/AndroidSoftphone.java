package com.lanralin.instavoip.android.softphone;

import android.app.Application;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.Tracker;

/**
 * Application base of the softphone: holds the running instance and the stored settings.
 */
public class AndroidSoftphone extends Application {

    public static AndroidSoftphone androidSoftphone;
    /**
     * Set when a call could not be placed because both lines are busy; CallActivity shows the
     * message once and clears it.
     */
    public static boolean showParticipantListFullMessage = false;

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        androidSoftphone = this;
    }

    /** The line that is not the given one: 0 for 1, 1 for 0. */
    public static int otherLine(int line) {
        return line == 0 ? 1 : 0;
    }

    /** Whether the user stored device properties of their own in the settings. */
    public static boolean haveCustomDeviceProperties() {
        return getBooleanProperty("custom_device_properties", false);
    }

    /** A stored boolean setting, or the default when it is not set. */
    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(androidSoftphone).getBoolean(key, defaultValue);
    }

    /** A stored text setting, or the default when it is not set. */
    public static String getStringProperty(String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(androidSoftphone).getString(key, defaultValue);
    }

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
