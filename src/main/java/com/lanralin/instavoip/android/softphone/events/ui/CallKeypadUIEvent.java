package com.lanralin.instavoip.android.softphone.events.ui;

/** Opens (true) or closes (false) the keypad over a line's call screen. */
public class CallKeypadUIEvent {
    private final int lineID;
    private final boolean keypadEnabled;

    public CallKeypadUIEvent(int lineID, boolean keypadEnabled) {
        this.lineID = lineID;
        this.keypadEnabled = keypadEnabled;
    }

    public int getLineID() {
        return lineID;
    }

    public boolean getKeypadEnabled() {
        return keypadEnabled;
    }
}
