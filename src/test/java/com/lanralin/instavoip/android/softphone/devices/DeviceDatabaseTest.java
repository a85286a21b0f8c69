/*
 * Checks how DeviceDatabase picks audio settings for the device it runs on. Starting the service
 * with a Samsung SM-G900F build is expected to layer manufacturer, product and model entries over
 * InstavoipManager's defaults. The custom_device_properties preference keeps the defaults
 * unchanged, and the DevicePropertiesTyped converters fall back for names they don't match. Before
 * each test the static cached device is cleared and the build values are set; after each test the
 * service started through AppHost is stopped.
 */
package com.lanralin.instavoip.android.softphone.devices;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.service.InstavoipManager;
import com.unicoi.instavoip.VoiceEngine.SamplingRate;
import com.unicoi.instavoip.ve.AudioChannel.EchoCanceller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import testsupport.AppHost;

@RunWith(RobolectricTestRunner.class)
public class DeviceDatabaseTest {

    @Before
    public void forgetCachedDevice() {
        // Cleared so that a device cached by an earlier test can't stand in for this test's
        // lookup.
        DeviceDatabase.currentDevice = null;
        // res/raw/devicedatabase.json: samsung, its model SM-G900F of product klte
        ShadowBuild.setManufacturer("Samsung");
        // The case differs from the entries in the JSON file, so these tests also rely on the
        // lookup ignoring case.
        ShadowBuild.setModel("sm-g900f");
    }

    @After
    public void stopService() {
        AppHost.stop();
    }

    @Test
    public void serviceStartOverlaysManufacturerThenProductThenModelOnTheDefaults() {
        IVService service = AppHost.bindService();
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // The two streams start at different volumes, 3 and 6, so the volume afterwards shows
        // which stream the raise went to.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 6, 0);
        service.adjustStreamVolume(AudioManager.ADJUST_RAISE, 0);

        // Starting the service is what filled this static cache.
        DeviceProperties properties = DeviceDatabase.currentDevice;
        DeviceProperties defaults = InstavoipManager.getDefaults();
        // Values that differ from the defaults come from the overlays; driver and rxAudioGain are
        // expected to stay as in the defaults.
        assertEquals("AEC", properties.echoCanceller);
        assertEquals("ULTRA_WIDEBAND_32_KHZ", properties.samplingRate);
        assertEquals("VOICE_COMMUNICATION", properties.audioSource);
        assertEquals("STREAM_MUSIC", properties.streamType);
        // Gains are held as strings, not numbers.
        assertEquals("2", properties.txAudioGain);
        assertEquals(defaults.driver, properties.driver);
        assertEquals(defaults.rxAudioGain, properties.rxAudioGain);
        // The volume keys raise the product's stream (Robolectric then sets every stream to
        // that stream's volume + 1: 4 from music, 7 from voice call).
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void customDevicePropertiesKeepTheDefaults() {
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
                .putBoolean("custom_device_properties", true).commit();
        // Called directly with the preference set, without starting the service.
        DeviceProperties properties = DeviceDatabase.loadProperties(AppHost.app()).getDeviceProperties();
        // Comparing the Gson JSON checks every serialized field at once, so the test doesn't
        // depend on how DeviceProperties defines equals.
        assertEquals(new Gson().toJson(InstavoipManager.getDefaults()), new Gson().toJson(properties));
    }

    @Test
    public void convertersGiveTheirDefaultForUnknownNames() {
        assertEquals(1, DevicePropertiesTyped.convertDriver("AAUDIO_DRIVER"));
        assertEquals(SamplingRate.WIDEBAND_16_KHZ, DevicePropertiesTyped.convertSamplingRate("11_KHZ"));
        // The lower-case name still maps to CD_AUDIO_48_KHZ, so sampling-rate names are matched
        // without regard to case.
        assertEquals(SamplingRate.CD_AUDIO_48_KHZ, DevicePropertiesTyped.convertSamplingRate("cd_audio_48_khz"));
        assertEquals(EchoCanceller.NONE, DevicePropertiesTyped.convertEchoCanceller("AECM"));
        assertEquals(0, DevicePropertiesTyped.convertAudioSource("UNPROCESSED"));
        // No branch for DTMF in this direction: it becomes STREAM_VOICE_CALL.
        assertEquals(AudioManager.STREAM_VOICE_CALL, DevicePropertiesTyped.convertStreamType("STREAM_DTMF"));
    }
}
