package com.lanralin.instavoip.android.softphone.service;

/**
 * Push messages are not part of this build; only the flag the call screen clears is kept: whether
 * the current incoming call was announced by a push message.
 */
public class MyFirebaseMessagingService {
    public static boolean incomingPushCall = false;
}
