package com.lanralin.instavoip.android.softphone;

public class AppConstants {
    public static final boolean DEFAULT_USE_INTERNATIOINAL_DIALPAD_BUTTONS = false;
}
