package com.lanralin.instavoip.android.softphone.events;

import android.app.AlertDialog;
import android.content.Context;

/** A message for the user, posted sticky until a screen shows it. Title and message are string ids. */
public class ShowUIMessageEvent {
    private final int title;
    private final int message;

    public ShowUIMessageEvent(int title, int message) {
        this.title = title;
        this.message = message;
    }

    public void populateBuilder(AlertDialog.Builder builder) {
        builder.setTitle(title);
        builder.setMessage(message);
    }

    public String getTitle(Context context) {
        return context.getString(title);
    }

    public String getMessage(Context context) {
        return context.getString(message);
    }
}
