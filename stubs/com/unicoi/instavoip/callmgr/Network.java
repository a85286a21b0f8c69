/*
 * Stand-in for the network side of the VoIP engine library (a device-like host, not rebuilt
 * here): plays the remote parties of the running engine's calls, found by their numbers.
 */
package com.unicoi.instavoip.callmgr;

import com.unicoi.instavoip.VoiceEngine;

public class Network {

    private Network() {
    }

    private static CallManager calls() {
        return VoiceEngine.running().getCallManager();
    }

    /** The dialed party's phone rings. */
    public static void ringback(String number) {
        calls().find(number).change(Call.State.RINGBACK, Call.Error.NONE);
    }

    /** The dialed party answers. */
    public static void answer(String number) {
        calls().find(number).change(Call.State.ACTIVE, Call.Error.NONE);
    }

    /** The remote party hangs up. */
    public static void hangUp(String number) {
        calls().find(number).change(Call.State.ENDED, Call.Error.NONE);
    }

    /** The call ends with the error. */
    public static void fail(String number, Call.Error error) {
        calls().find(number).change(Call.State.ENDED, error);
    }

    /** The number calls in. */
    public static void callIn(String fromNumber) {
        CallManager manager = calls();
        manager.report(manager.add(fromNumber, Call.State.INCOMING));
    }

    /** The DTMF digits the remote party of the live call has received. */
    public static String dtmfReceived(String number) {
        return calls().find(number).dtmfReceived.toString();
    }
}
