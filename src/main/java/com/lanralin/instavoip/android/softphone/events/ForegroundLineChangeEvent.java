package com.lanralin.instavoip.android.softphone.events;

/** Posted when another line becomes the foreground line. */
public class ForegroundLineChangeEvent {
    private final int lineID;

    public ForegroundLineChangeEvent(int lineID) {
        this.lineID = lineID;
    }

    public int getLineID() {
        return lineID;
    }
}
