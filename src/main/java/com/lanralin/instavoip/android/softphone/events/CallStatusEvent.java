/*
 * An immutable event that pairs a line number with the status that line just moved to.
 * InstavoipManager posts one from setStatus on each change.
 */
package com.lanralin.instavoip.android.softphone.events;

/** Posted on every change of a line's call status. */
public class CallStatusEvent {

    /**
     * Lines end through HANGUP or FAILED and then IDLE, so subscribers see both steps.
     */
    public enum CallStatus {
        IDLE, INCOMING, OUTGOING, OUTGOING_RINGBACK, ACTIVE, FAILED, HANGUP
    }

    private final int lineID;
    private final CallStatus callStatus;

    public CallStatusEvent(int lineID, CallStatus callStatus) {
        this.lineID = lineID;
        this.callStatus = callStatus;
    }

    public int getLineID() {
        return lineID;
    }

    public CallStatus getCallStatus() {
        return callStatus;
    }
}
