package com.lanralin.instavoip.android.softphone;

public class AppConstants {
    public static final boolean DEFAULT_USE_INTERNATIOINAL_DIALPAD_BUTTONS = false;
    /** Where contact pictures come from (setting avatar_url): the md5 of an email follows it. */
    public static final String DEFAULT_AVATAR_URL = "https://www.gravatar.com/avatar/";
}
