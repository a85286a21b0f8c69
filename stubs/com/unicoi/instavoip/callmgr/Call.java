/*
 * Stand-in for the VoIP engine library's call (a device-like host, not rebuilt here): one call
 * with a remote party, kept in memory by CallManager.
 */
package com.unicoi.instavoip.callmgr;

public class Call {

    public enum Error {
        NONE, NETWORK, MEMORY, PROTOCOL, TIMEOUT, SESSION_CREATE, MEDIA_NEGOTIATION, BAD_REQUEST,
        SERVER_FAILURE, AUTHENTICATION, PEER_REJECTED, PEER_NOT_FOUND, NO_CALL_CONTEXT, NO_ACCOUNT
    }

    public enum State {
        DIALING, RINGBACK, INCOMING, ACTIVE, ENDED
    }

    private final CallManager manager;
    private final String remoteNumber;
    private State state;
    private Error error = Error.NONE;
    /** The DTMF digits the remote party has received. */
    final StringBuilder dtmfReceived = new StringBuilder();

    Call(CallManager manager, String remoteNumber, State state) {
        this.manager = manager;
        this.remoteNumber = remoteNumber;
        this.state = state;
    }

    public String getRemoteNumber() {
        return remoteNumber;
    }

    public State getState() {
        return state;
    }

    /** Why the call ended: NONE unless it failed. */
    public Error getError() {
        return error;
    }

    /** Answers an incoming call. */
    public void answer() {
        state = State.ACTIVE;
    }

    /** Ends the call from this side. */
    public void hangUp() {
        state = State.ENDED;
        manager.remove(this);
    }

    public void sendDtmf(char digit) {
        dtmfReceived.append(digit);
    }

    /** A change coming from the network side, reported to the listener. */
    void change(State newState, Error newError) {
        state = newState;
        error = newError;
        if (newState == State.ENDED) {
            manager.remove(this);
        }
        manager.report(this);
    }
}
