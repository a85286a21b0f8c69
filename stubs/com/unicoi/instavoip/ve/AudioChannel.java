/*
 * Stand-in for the VoIP engine library's audio channel settings (a device-like host, not rebuilt
 * here): the stand-in plays no audio, it keeps the settings it was started with.
 */
package com.unicoi.instavoip.ve;

public class AudioChannel {

    public enum EchoCanceller {
        NONE, AEC, LEC
    }

    private final EchoCanceller echoCanceller;
    private final int audioSource;
    private final int streamType;
    private final int txAudioGain;
    private final int rxAudioGain;

    /** audioSource is a MediaRecorder.AudioSource value, streamType an AudioManager stream. */
    public AudioChannel(EchoCanceller echoCanceller, int audioSource, int streamType,
                        int txAudioGain, int rxAudioGain) {
        this.echoCanceller = echoCanceller;
        this.audioSource = audioSource;
        this.streamType = streamType;
        this.txAudioGain = txAudioGain;
        this.rxAudioGain = rxAudioGain;
    }

    @Override
    public String toString() {
        return "echo canceller " + echoCanceller + ", source " + audioSource + ", stream " + streamType
                + ", gain tx " + txAudioGain + " rx " + rxAudioGain;
    }
}
