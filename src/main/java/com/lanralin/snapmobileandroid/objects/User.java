/*
 * Holds the signed-in user's extension, domain, API host and chat flag in one static instance that
 * the static getters read. load restores a stored copy through PersistenceManager.
 */
package com.lanralin.snapmobileandroid.objects;

import android.content.Context;

import com.lanralin.instavoip.android.softphone.exception.KeyNotFoundException;
import com.lanralin.instavoip.android.softphone.objects.PersistenceManager;
import com.lanralin.instavoip.android.softphone.objects.Persistable;
import com.lanralin.snapmobileandroid.R;

/** The signed-in user, stored through PersistenceManager. */
@Persistable(prefixString = "user")
public class User {
    /**
     * load returns a new object rather than setting this field, so the getters read whatever was
     * last assigned here.
     */
    public static User user = new User();

    public String extension = "";
    public String domain = "";
    /** host[:port] of the API server */
    public String apiHost = "";
    public boolean chat;

    /** The stored user, or a blank one when nobody has signed in. */
    public static User load(Context context) {
        try {
            return PersistenceManager.loadObject(User.class, context);
        } catch (ClassNotFoundException | KeyNotFoundException e) {
            // A missing key or class yields a blank user with empty strings and chat off.
            return new User();
        }
    }

    public String getApiHostName() {
        return apiHost;
    }

    public static String getExtension() {
        return user.extension;
    }

    public static String getDomain() {
        return user.domain;
    }

    public static boolean chatEnabled() {
        return user.chat;
    }

    public static int getChatAndSmsResource() {
        return R.string.title_chat_and_sms;
    }
}
