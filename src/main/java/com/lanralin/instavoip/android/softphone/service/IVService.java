/*
 * When the service is created it loads this device's audio properties, starts the voice engine
 * with them and publishes an InstavoipManager through a static field; destroying the service stops
 * both again. Clients bind through IVServiceBinder to reach the service instance, while code such
 * as the dialpad reaches the manager through getInstavoipMgr without binding. startEngine and
 * stopEngine must pair: stopEngine releases the manager before stopping the engine, and resetIVP
 * runs them in that order.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.devices.DeviceDatabase;
import com.lanralin.instavoip.android.softphone.devices.DevicePropertiesTyped;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.unicoi.instavoip.VoiceEngine;
import com.unicoi.instavoip.ve.AudioChannel;

/**
 * The bound service that runs the VoIP engine with this device's audio properties and owns the
 * InstavoipManager of the two lines.
 */
public class IVService extends Service {
    private static final String TAG = "IVService";

    /**
     * Null before onCreate and after onDestroy, and getInstavoipMgr returns it as it stands.
     */
    private static InstavoipManager instavoipMgr;

    private final IBinder binder = new IVServiceBinder();
    private DevicePropertiesTyped deviceProperties;
    private VoiceEngine engine;

    public class IVServiceBinder extends Binder {
        public IVService getService() {
            return IVService.this;
        }
    }

    public static InstavoipManager getInstavoipMgr() {
        return instavoipMgr;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Properties must be loaded before getDeviceProperties asks for them (see
        // DevicePropertiesNotLoadedException).
        DeviceDatabase database = DeviceDatabase.loadProperties(this);
        deviceProperties = new DevicePropertiesTyped(database.getDeviceProperties());
        deviceProperties.log();
        startEngine();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopEngine();
        super.onDestroy();
    }

    private void startEngine() {
        AudioChannel channel = new AudioChannel(deviceProperties.getEchoCanceller(),
                deviceProperties.getAudioSource(), deviceProperties.getStreamType(),
                deviceProperties.getTxAudioGain(), deviceProperties.getRxAudioGain());
        engine = VoiceEngine.start(deviceProperties.getDriver(), deviceProperties.getSamplingRate(), channel);
        AppLog.i(TAG, "Engine started: " + engine);
        // The manager is built only once the engine exists, because its constructor registers
        // itself as the listener of the engine's call manager.
        instavoipMgr = new InstavoipManager(this, engine.getCallManager());
    }

    private void stopEngine() {
        // Releasing first detaches the old manager from the engine and the EventBus; on a restart
        // the new manager registers again, and without this both managers would receive the UI
        // events.
        instavoipMgr.release();
        instavoipMgr = null;
        engine.stop();
    }

    /** Restarts the engine: every call ends and both lines are idle again. */
    public void resetIVP() {
        stopEngine();
        startEngine();
    }

    /** Raises or lowers the volume of the stream the device properties play calls on. */
    public void adjustStreamVolume(int direction, int flags) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Uses the stream type from the device properties, so the volume change applies to the
        // stream that calls play on.
        audioManager.adjustStreamVolume(deviceProperties.getStreamType(), direction, flags);
    }

    /** Releases the Bluetooth headset's audio link once no call needs it. */
    public static void cleanupBluetooth() {
        AudioManager audioManager = (AudioManager) AndroidSoftphone.androidSoftphone.getSystemService(Context.AUDIO_SERVICE);
        // Only acts while Bluetooth SCO is on; otherwise it leaves the audio routing as it is.
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }
}
