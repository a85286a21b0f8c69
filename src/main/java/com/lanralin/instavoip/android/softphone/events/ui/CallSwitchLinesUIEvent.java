/*
 * An immutable request naming the line that should become the foreground line.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class CallSwitchLinesUIEvent {
    private final int lineID;

    public CallSwitchLinesUIEvent(int lineID) {
        this.lineID = lineID;
    }

    public int getLineID() {
        return lineID;
    }
}
