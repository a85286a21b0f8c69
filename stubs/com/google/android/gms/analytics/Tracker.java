/*
 * Stand-in for the analytics service's Tracker (not served by a public registry).
 * It sends nothing anywhere: it records the screen name of each hit it is sent.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    private String screenName;
    /** The screen names of the hits sent, oldest first. */
    public final List<String> sentScreens = new ArrayList<>();

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        sentScreens.add(screenName);
    }
}
