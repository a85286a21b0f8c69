/*
 * An immutable request naming the line whose call should be ended.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class CallHangupUIEvent {
    private final int lineID;

    public CallHangupUIEvent(int lineID) {
        this.lineID = lineID;
    }

    public int getLineID() {
        return lineID;
    }
}
