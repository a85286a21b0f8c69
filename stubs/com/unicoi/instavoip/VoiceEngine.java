/*
 * Stand-in for the VoIP engine library (a device-like host, not rebuilt here): it keeps its calls
 * in memory; callmgr.Network is its network side, which plays the remote parties.
 */
package com.unicoi.instavoip;

import com.unicoi.instavoip.callmgr.CallManager;
import com.unicoi.instavoip.ve.AudioChannel;

public class VoiceEngine {

    public enum SamplingRate {
        NARROWBAND_8_KHZ, WIDEBAND_16_KHZ, ULTRA_WIDEBAND_32_KHZ, CD_AUDIO_48_KHZ
    }

    private static VoiceEngine running;

    private final int driver;
    private final SamplingRate samplingRate;
    private final AudioChannel audioChannel;
    private final CallManager callManager = new CallManager();

    private VoiceEngine(int driver, SamplingRate samplingRate, AudioChannel audioChannel) {
        this.driver = driver;
        this.samplingRate = samplingRate;
        this.audioChannel = audioChannel;
    }

    /** Starts the engine with the audio driver (0 JNI, 1 OpenSL), rate and channel; one runs at a time. */
    public static synchronized VoiceEngine start(int driver, SamplingRate samplingRate, AudioChannel audioChannel) {
        if (running != null) {
            running.stop();
        }
        running = new VoiceEngine(driver, samplingRate, audioChannel);
        return running;
    }

    /** The running engine, or null when none is started. */
    public static synchronized VoiceEngine running() {
        return running;
    }

    /** Ends every call without reporting it, and stops the engine. */
    public synchronized void stop() {
        callManager.dropAll();
        if (running == this) {
            running = null;
        }
    }

    public CallManager getCallManager() {
        return callManager;
    }

    @Override
    public String toString() {
        return "driver " + driver + ", " + samplingRate + ", " + audioChannel;
    }
}
