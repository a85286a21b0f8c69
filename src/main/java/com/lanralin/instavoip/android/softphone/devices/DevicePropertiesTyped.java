/*
 * Turns a set of string-valued device audio settings into the typed values that the voice engine
 * and the Android audio classes take, and turns them back into strings for logging. The
 * constructor runs each string field of a DeviceProperties through the matching String-to-typed
 * convert method and parses the two gains as integers. toString, and so log, goes the other way
 * through the typed-to-String overloads. Names that match no branch get a per-setting default
 * instead of an error, but a null string makes the String overloads throw NullPointerException.
 */
package com.lanralin.instavoip.android.softphone.devices;

import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.unicoi.instavoip.VoiceEngine;
import com.unicoi.instavoip.VoiceEngine.SamplingRate;
import com.unicoi.instavoip.ve.AudioChannel;
import com.unicoi.instavoip.ve.AudioChannel.EchoCanceller;

public class DevicePropertiesTyped {

	/**
	 * Holds 0 for the JNI driver or 1 for the OpenSL driver, as set by convertDriver(String).
	 */
	private int driver;
	private VoiceEngine.SamplingRate samplingRate;
	private AudioChannel.EchoCanceller echoCanceller;
	private int audioSource;
	private int streamType;
	private int txAudioGain;
	private int rxAudioGain;

	/**
	 * These names are what DeviceProperties carries and what toString prints. The String-to-typed
	 * converters match them without regard to case, so "mic" selects the same source as "MIC".
	 */
	public static final String
		AudioDriver_JNI_DRIVER = "JNI_DRIVER",
		AudioDriver_OPENSL_DRIVER = "OPENSL_DRIVER",
		EchoCanceller_NONE = "NONE",
		EchoCanceller_AEC = "AEC",
		EchoCanceller_LEC = "LEC",
		SamplingRate_NARROWBAND_8_KHZ = "NARROWBAND_8_KHZ",
		SamplingRate_WIDEBAND_16_KHZ = "WIDEBAND_16_KHZ",
		SamplingRate_ULTRA_WIDEBAND_32_KHZ = "ULTRA_WIDEBAND_32_KHZ",
		SamplingRate_CD_AUDIO_48_KHZ = "CD_AUDIO_48_KHZ",
		AudioSource_DEFAULT = "DEFAULT",
		AudioSource_MIC = "MIC",
		AudioSource_VOICE_UPLINK = "VOICE_UPLINK",
		AudioSource_VOICE_DOWNLINK = "VOICE_DOWNLINK",
		AudioSource_VOICE_CALL = "VOICE_CALL",
		AudioSource_CAMCORDER = "CAMCORDER",
		AudioSource_VOICE_RECOGNITION = "VOICE_RECOGNITION",
		AudioSource_VOICE_COMMUNICATION = "VOICE_COMMUNICATION",
		StreamType_STREAM_MUSIC = "STREAM_MUSIC",
		StreamType_STREAM_BLUETOOTH_SCO = "STREAM_BLUETOOTH_SCO",
		StreamType_STREAM_RING = "STREAM_RING",
		StreamType_STREAM_SYSTEM = "STREAM_SYSTEM",
		StreamType_STREAM_ALARM = "STREAM_ALARM",
		StreamType_STREAM_NOTIFICATION = "STREAM_NOTIFICATION",
		StreamType_STREAM_SYSTEM_ENFORCED = "STREAM_SYSTEM_ENFORCED",
		StreamType_STREAM_DTMF = "STREAM_DTMF",
		StreamType_STREAM_TTS = "STREAM_TTS",
		StreamType_STREAM_VOICE_CALL = "STREAM_VOICE_CALL";
	
	private final static String TAG = "DevicePropertiesTyped";

	/**
	 * Writes a header line and then the multi-line toString output at info level.
	 */
	public void log()
	{
		AppLog.i(TAG, "Using device properties:");
		AppLog.i(TAG, toString());
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		// convertDriver(int) returns an empty string and logs a warning for any value other than 0
		// or 1, so such a driver prints as "  driver: ".
		builder.append("  driver: " + convertDriver(driver));
		builder.append("\n");

		// The enum converters switch on their argument, which throws NullPointerException for
		// null, so these two fields are checked first.
		if (samplingRate != null) {
			builder.append("  samplingRate: " + convertSamplingRate(samplingRate));
			builder.append("\n");
		}
		if (echoCanceller != null) {
			builder.append("  echoCanceller: " + convertEchoCanceller(echoCanceller));
			builder.append("\n");
		}
		builder.append("  audioSource: " + convertAudioSource(audioSource));
		builder.append("\n");
		builder.append("  streamType: " + convertStreamType(streamType));
		builder.append("\n");

		builder.append("  txAudioGain: " + txAudioGain);
		builder.append("\n");

		builder.append("  rxAudioGain: " + rxAudioGain);
		return builder.toString();
	}

	/**
	 * Each setting falls back on its own default when the name is not recognised: driver 1,
	 * WIDEBAND_16_KHZ, echo canceller NONE, audio source DEFAULT, and STREAM_VOICE_CALL. A null
	 * field throws NullPointerException.
	 */
	public DevicePropertiesTyped(DeviceProperties properties) {
		this.driver = convertDriver(properties.driver);
		this.samplingRate = convertSamplingRate(properties.samplingRate);
		this.echoCanceller = convertEchoCanceller(properties.echoCanceller);
		this.audioSource = convertAudioSource(properties.audioSource);
		this.streamType = convertStreamType(properties.streamType);
		// Integer.valueOf throws NumberFormatException for a gain that is not a decimal integer,
		// for example "6dB", while "-3" gives -3.
		this.txAudioGain = Integer.valueOf(properties.txAudioGain);
		this.rxAudioGain = Integer.valueOf(properties.rxAudioGain);
	}
	
	public static int convertAudioSource(String audioSource)
	{
		// Unmatched names, including "DEFAULT", stay MediaRecorder.AudioSource.DEFAULT.
		int val = MediaRecorder.AudioSource.DEFAULT;
		
		if( audioSource.equalsIgnoreCase(AudioSource_MIC) )
		{
			val = MediaRecorder.AudioSource.MIC;
		}
		else if( audioSource.equalsIgnoreCase(AudioSource_VOICE_UPLINK) )
		{
			val = MediaRecorder.AudioSource.VOICE_UPLINK;
		}
		else if( audioSource.equalsIgnoreCase(AudioSource_VOICE_DOWNLINK) )
		{
			val = MediaRecorder.AudioSource.VOICE_DOWNLINK;
		}
		else if( audioSource.equalsIgnoreCase(AudioSource_VOICE_CALL) )
		{
			val = MediaRecorder.AudioSource.VOICE_CALL;
		}
		else if( audioSource.equalsIgnoreCase(AudioSource_CAMCORDER) )
		{
			val = MediaRecorder.AudioSource.CAMCORDER;
		}
		else if( audioSource.equalsIgnoreCase(AudioSource_VOICE_RECOGNITION) )
		{
			val = MediaRecorder.AudioSource.VOICE_RECOGNITION;
		}
		else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && audioSource.equalsIgnoreCase(AudioSource_VOICE_COMMUNICATION) ) {
			val = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		}
		return val;
	}
	
	public static String convertDriver(int driver)
	{
		String d = "";

		// This is the reverse of convertDriver(String) for the two driver codes. The result feeds
		// only the log text built by toString.
		if( driver == 0 )
		{
			d = AudioDriver_JNI_DRIVER;
		}
		else if ( driver == 1 )
		{
			d = AudioDriver_OPENSL_DRIVER;
		}
		else
		{
				AppLog.w(TAG, "Unknown driver value in convertDriver: " + driver);
		}
		return d;
	}

	/**
	 * JNI_DRIVER is tested first and any other name, for example "ALSA", keeps the OpenSL value 1.
	 * The OPENSL_DRIVER branch does not change the result.
	 */
	public static int convertDriver(String driver)
	{
		// 0 = JNI driver, 1 = OpenSL driver (default)
		int d = 1;

		if( driver.equalsIgnoreCase(AudioDriver_JNI_DRIVER) )
		{
			d = 0;
		}
		else if ( driver.equalsIgnoreCase(AudioDriver_OPENSL_DRIVER) )
		{
			d = 1;
		}

		return d;
	}

	public static String convertEchoCanceller(EchoCanceller ec)
	{
		String e = "";
		// Every EchoCanceller case that is listed assigns a name. Any other constant would leave
		// the empty string.
		switch( ec )
		{
			case AEC:
				e = EchoCanceller_AEC;
				break;
			case LEC:
				e = EchoCanceller_LEC;
				break;
			case NONE:
				e = EchoCanceller_NONE;
				break;
		}
		return e;
	}
	
	/**
	 * A compareToIgnoreCase result of 0 means the same as equalsIgnoreCase. An unknown name such
	 * as "SPEEX" returns NONE, the same result as "NONE" itself.
	 */
	public static EchoCanceller convertEchoCanceller(String ec)
	{
		EchoCanceller e = EchoCanceller.NONE;
		
		if( ec.compareToIgnoreCase(EchoCanceller_NONE) == 0 )
		{
			e = EchoCanceller.NONE;
		}
		else if( ec.compareToIgnoreCase(EchoCanceller_AEC) == 0 )
		{
			e = EchoCanceller.AEC;
		}
		else if( ec.compareToIgnoreCase(EchoCanceller_LEC) == 0 )
		{
			e = EchoCanceller.LEC;
		}

		return e;
	}
	
	public static String convertSamplingRate(SamplingRate sr)
	{
		String rs = "";
		switch( sr )
		{
			case CD_AUDIO_48_KHZ:
				rs = SamplingRate_CD_AUDIO_48_KHZ;
				break;
			case NARROWBAND_8_KHZ:
				rs = SamplingRate_NARROWBAND_8_KHZ;
				break;
			case ULTRA_WIDEBAND_32_KHZ:
				rs = SamplingRate_ULTRA_WIDEBAND_32_KHZ;
				break;
			case WIDEBAND_16_KHZ:
				rs = SamplingRate_WIDEBAND_16_KHZ;
				break;
		}
		return rs;
	}	

	/**
	 * Both the initial value and the final else give WIDEBAND_16_KHZ. That makes 16 kHz the result
	 * for an unknown name such as "44KHZ" as well as for "WIDEBAND_16_KHZ".
	 */
	public static SamplingRate convertSamplingRate(String sr)
	{
		SamplingRate d = SamplingRate.WIDEBAND_16_KHZ;
		
		if( sr.compareToIgnoreCase(SamplingRate_NARROWBAND_8_KHZ) == 0 )
		{
			d = SamplingRate.NARROWBAND_8_KHZ;
		}
		else if( sr.compareToIgnoreCase(SamplingRate_ULTRA_WIDEBAND_32_KHZ) == 0 )
		{
			d = SamplingRate.ULTRA_WIDEBAND_32_KHZ;
		}
		else if( sr.compareToIgnoreCase(SamplingRate_CD_AUDIO_48_KHZ) == 0 )
		{
			d = SamplingRate.CD_AUDIO_48_KHZ;
		}
		else if( sr.compareToIgnoreCase(SamplingRate_WIDEBAND_16_KHZ) == 0 )
		{
			d = SamplingRate.WIDEBAND_16_KHZ;
		}
		else 
		{
			d = SamplingRate.WIDEBAND_16_KHZ;
		}
		
		return d;
	}

	/**
	 * This overload has a branch for STREAM_DTMF, but convertStreamType(String) does not. Because
	 * of that, the string "STREAM_DTMF" converts to STREAM_VOICE_CALL rather than back to the DTMF
	 * stream.
	 */
	public static String convertStreamType(int streamType)
	{
		// An unmatched value is logged but still reported as STREAM_VOICE_CALL.
		String st = StreamType_STREAM_VOICE_CALL;

		if( streamType == AudioManager.STREAM_VOICE_CALL )
		{
			st = StreamType_STREAM_VOICE_CALL;
		}
		else if( streamType == AudioManager.STREAM_SYSTEM )
		{
			st = StreamType_STREAM_SYSTEM;
		}
		else if( streamType == AudioManager.STREAM_RING )
		{
			st = StreamType_STREAM_RING;
		}
		else if( streamType == AudioManager.STREAM_MUSIC )
		{
			st = StreamType_STREAM_MUSIC;
		}
		else if( streamType == AudioManager.STREAM_ALARM )
		{
			st = StreamType_STREAM_ALARM;
		}
		else if( streamType == AudioManager.STREAM_NOTIFICATION )
		{
			st = StreamType_STREAM_NOTIFICATION;
		}
		else if( streamType == AudioManager.STREAM_DTMF)
		{
			st = StreamType_STREAM_DTMF;
		}
		else
		{
			AppLog.e(TAG, "Unknown stream type detected during conversion: " + streamType);
		}

		return st;
	}

	/**
	 * Six names are recognised. STREAM_DTMF, STREAM_TTS, STREAM_BLUETOOTH_SCO and
	 * STREAM_SYSTEM_ENFORCED, along with any unknown name, fall through to STREAM_VOICE_CALL and
	 * log an error.
	 */
	public static int convertStreamType(String streamType)
	{
		int st = AudioManager.STREAM_VOICE_CALL;

		if( streamType.equalsIgnoreCase(StreamType_STREAM_VOICE_CALL) )
		{
			st = AudioManager.STREAM_VOICE_CALL;
		}
		else if( streamType.equalsIgnoreCase(StreamType_STREAM_SYSTEM) )
		{
			st = AudioManager.STREAM_SYSTEM;
		}
		else if( streamType.equalsIgnoreCase(StreamType_STREAM_RING) )
		{
			st = AudioManager.STREAM_RING;
		}
		else if( streamType.equalsIgnoreCase(StreamType_STREAM_MUSIC) )
		{
			st = AudioManager.STREAM_MUSIC;
		}
		else if( streamType.equalsIgnoreCase(StreamType_STREAM_ALARM) )
		{
			st = AudioManager.STREAM_ALARM;
		}
		else if( streamType.equalsIgnoreCase(StreamType_STREAM_NOTIFICATION) )
		{
			st = AudioManager.STREAM_NOTIFICATION;
		}
		else
		{
			/*
			 * the default was pre initialized to STREAM_VOICE_CALL, so just
			 * log an error
			 */
			AppLog.e(TAG, "Unknown or unsupported streamType detected during conversion: " + streamType);
		}

		return st;
	}
	
	/**
	 * The getters return the values converted once in the constructor. No method in this class
	 * changes them afterwards.
	 */
	public int getDriver() {
		return driver;
	}

	public SamplingRate getSamplingRate() {
		return samplingRate;
	}

	public EchoCanceller getEchoCanceller() {
		return echoCanceller;
	}

	public int getAudioSource() {
		return audioSource;
	}

	public int getStreamType() {
		return streamType;
	}

	public int getTxAudioGain() {
		return txAudioGain;
	}

	public int getRxAudioGain() {
		return rxAudioGain;
	}
	
	/**
	 * An unmatched value returns an empty string without logging, unlike convertStreamType(int).
	 * VOICE_COMMUNICATION is compared here with no SDK check, although convertAudioSource(String)
	 * only produces it on API 11 and later.
	 */
	public static String convertAudioSource(int audioSource)
	{
		String source = "";
		
		if( audioSource == MediaRecorder.AudioSource.DEFAULT )
		{
			source = AudioSource_DEFAULT;
		}
		else if( audioSource == MediaRecorder.AudioSource.MIC )
		{
			source = AudioSource_MIC;
		}
		else if ( audioSource == MediaRecorder.AudioSource.VOICE_UPLINK )
		{
			source = AudioSource_VOICE_UPLINK;
		}
		else if ( audioSource == MediaRecorder.AudioSource.VOICE_DOWNLINK )
		{
			source = AudioSource_VOICE_DOWNLINK;
		}
		else if ( audioSource == MediaRecorder.AudioSource.VOICE_CALL )
		{
			source = AudioSource_VOICE_CALL;
		}
		else if ( audioSource == MediaRecorder.AudioSource.CAMCORDER )
		{
			source = AudioSource_CAMCORDER;
		}
		else if ( audioSource == MediaRecorder.AudioSource.VOICE_RECOGNITION )
		{
			source = AudioSource_VOICE_RECOGNITION;
		}
		else if ( audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION )
		{
			source = AudioSource_VOICE_COMMUNICATION;
		}
		
		return source;
	}
	
	
}
