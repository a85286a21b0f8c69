package com.lanralin.instavoip.android.softphone.devices;

/** The audio settings of a device as named strings (see DevicePropertiesTyped for the names). */
public class DeviceProperties {
    public String driver;
    public String samplingRate;
    public String echoCanceller;
    public String audioSource;
    public String streamType;
    public String txAudioGain;
    public String rxAudioGain;

    /** Takes over every field that is set (non-null) in the given properties. */
    public void overlay(DeviceProperties properties) {
        if (properties.driver != null) {
            driver = properties.driver;
        }
        if (properties.samplingRate != null) {
            samplingRate = properties.samplingRate;
        }
        if (properties.echoCanceller != null) {
            echoCanceller = properties.echoCanceller;
        }
        if (properties.audioSource != null) {
            audioSource = properties.audioSource;
        }
        if (properties.streamType != null) {
            streamType = properties.streamType;
        }
        if (properties.txAudioGain != null) {
            txAudioGain = properties.txAudioGain;
        }
        if (properties.rxAudioGain != null) {
            rxAudioGain = properties.rxAudioGain;
        }
    }
}
