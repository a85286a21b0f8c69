/*
 * Stand-in for the VoIP engine library's call manager (a device-like host, not rebuilt here):
 * holds the live calls in memory and reports what the network side does to them.
 */
package com.unicoi.instavoip.callmgr;

import java.util.ArrayList;
import java.util.List;

public class CallManager {

    /** Told of every change the network side makes to a call, on the thread that made it. */
    public interface Listener {
        void onCallStateChanged(Call call);
    }

    private final List<Call> calls = new ArrayList<>();
    private Listener listener;

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Starts dialing the number; the call is DIALING until the network side answers. */
    public synchronized Call dial(String number) {
        Call call = new Call(this, number, Call.State.DIALING);
        calls.add(call);
        return call;
    }

    synchronized Call add(String remoteNumber, Call.State state) {
        Call call = new Call(this, remoteNumber, state);
        calls.add(call);
        return call;
    }

    /** The live call with that remote party. */
    synchronized Call find(String remoteNumber) {
        for (Call call : calls) {
            if (call.getRemoteNumber().equals(remoteNumber)) {
                return call;
            }
        }
        throw new IllegalArgumentException("no call with " + remoteNumber);
    }

    synchronized void remove(Call call) {
        calls.remove(call);
    }

    /** Forgets every call (the engine is stopping). */
    public synchronized void dropAll() {
        calls.clear();
    }

    void report(Call call) {
        Listener l;
        synchronized (this) {
            l = listener;
        }
        if (l != null) {
            l.onCallStateChanged(call);
        }
    }
}
