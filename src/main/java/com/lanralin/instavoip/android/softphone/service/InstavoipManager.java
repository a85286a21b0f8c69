/*
 * Tracks two lines, each with its engine Call and a CallStatus, plus which line is in the
 * foreground. Outgoing calls start in placeCall, incoming calls and later state changes arrive
 * from the engine through onCallStateChanged, and UI requests arrive as EventBus events on the
 * main thread. Every status change goes through setStatus, which stores the status and posts a
 * CallStatusEvent. A line counts as free once its status is IDLE, HANGUP or FAILED, and endCall
 * always leaves it IDLE. The manager registers with the engine and the bus when it is built, and
 * release must be called to detach it.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.content.Context;
import android.content.Intent;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.CallActivity;
import com.lanralin.instavoip.android.softphone.CallActivity.CallActivityType;
import com.lanralin.instavoip.android.softphone.devices.DeviceProperties;
import com.lanralin.instavoip.android.softphone.devices.DevicePropertiesTyped;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent.CallStatus;
import com.lanralin.instavoip.android.softphone.events.ForegroundLineChangeEvent;
import com.lanralin.instavoip.android.softphone.events.ShowUIMessageEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallHangupUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallSwitchLinesUIEvent;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.instavoip.android.softphone.utils.MessageUtils;
import com.lanralin.snapmobileandroid.BuildConfig;
import com.unicoi.instavoip.callmgr.Call;
import com.unicoi.instavoip.callmgr.CallManager;
import com.xobee.voice.R;

import de.greenrobot.event.EventBus;

/**
 * The two lines (0 and 1): places, answers and ends their calls through the engine, and posts a
 * CallStatusEvent on every change of a line.
 */
public class InstavoipManager implements CallManager.Listener {
    private static final String TAG = "InstavoipManager";
    private static final int LINE_COUNT = 2;

    private final Context context;
    private final CallManager callManager;
    /**
     * calls[i] is null whenever line i holds no call; endCall clears it.
     */
    private final Call[] calls = new Call[LINE_COUNT];
    /**
     * Both lines start IDLE, and the literal must have LINE_COUNT entries.
     */
    private final CallStatus[] statuses = {CallStatus.IDLE, CallStatus.IDLE};
    /**
     * The line the UI treats as current. It is set when a call is placed, when one rings in or is
     * answered, and on a switch request.
     */
    private int foregroundLine = 0;

    InstavoipManager(Context context, CallManager callManager) {
        this.context = context;
        this.callManager = callManager;
        // Registering with the engine and the bus here is why release has to be called before the
        // manager is dropped.
        callManager.setListener(this);
        EventBus.getDefault().register(this);
    }

    /** Stops listening to the engine and the UI. */
    void release() {
        callManager.setListener(null);
        EventBus.getDefault().unregister(this);
    }

    /** The audio properties used unless the device database says otherwise. */
    public static DeviceProperties getDefaults() {
        DeviceProperties defaults = new DeviceProperties();
        defaults.driver = DevicePropertiesTyped.AudioDriver_OPENSL_DRIVER;
        defaults.samplingRate = DevicePropertiesTyped.SamplingRate_WIDEBAND_16_KHZ;
        defaults.echoCanceller = BuildConfig.DEFAULT_ECHO_CANCEL
                ? DevicePropertiesTyped.EchoCanceller_AEC : DevicePropertiesTyped.EchoCanceller_NONE;
        defaults.audioSource = DevicePropertiesTyped.AudioSource_VOICE_COMMUNICATION;
        defaults.streamType = DevicePropertiesTyped.StreamType_STREAM_VOICE_CALL;
        defaults.txAudioGain = "0";
        defaults.rxAudioGain = "0";
        return defaults;
    }

    /**
     * Counts the lines whose status is not IDLE, HANGUP or FAILED, so the result is 0, 1 or 2.
     */
    public int linesInUseCount() {
        int count = 0;
        for (CallStatus status : statuses) {
            if (inUse(status)) {
                count++;
            }
        }
        return count;
    }

    /** The status of the line; IDLE for a line that does not exist. */
    public CallStatus getLineStatus(int lineID) {
        if (lineID < 0 || lineID >= LINE_COUNT) {
            return CallStatus.IDLE;
        }
        return statuses[lineID];
    }

    public int getForegroundLineID() {
        return foregroundLine;
    }

    /** The number of the line's remote party, null when the line has no call. */
    public String getRemoteNumber(int lineID) {
        // Unlike getLineStatus, there is no range check here, so lineID must be 0 or 1.
        Call call = calls[lineID];
        return call == null ? null : call.getRemoteNumber();
    }

    /**
     * Dials the number on a free line and shows it; returns the line, or -1 when both lines are
     * busy (the call screen then tells the user).
     */
    public int placeCall(String number) {
        int line = freeLine();
        // If both lines are busy, the flag is set and the foreground line's call screen opens
        // instead, with a type that matches that line's status. For example, an ACTIVE line opens
        // the ACTIVE screen.
        if (line == -1) {
            AppLog.w(TAG, "Both lines busy, not calling " + number);
            AndroidSoftphone.showParticipantListFullMessage = true;
            startCallActivity(foregroundLine, activityType(statuses[foregroundLine]));
            return -1;
        }
        // The call is stored before setStatus posts its event, so subscribers that ask
        // getRemoteNumber for this line find the call.
        calls[line] = callManager.dial(number);
        foregroundLine = line;
        setStatus(line, CallStatus.OUTGOING);
        startCallActivity(line, CallActivityType.OUTGOING);
        return line;
    }

    public void answerCall(int lineID) {
        // Precondition: the line holds a call, which is the case while its status is INCOMING.
        calls[lineID].answer();
        DeviceRingtone.INSTANCE.stopAndroidRingtone();
        foregroundLine = lineID;
        setStatus(lineID, CallStatus.ACTIVE);
    }

    /** Ends the line's call, if it has one. */
    public void hangupCall(int lineID) {
        Call call = calls[lineID];
        if (call != null) {
            // The line is freed here with no error, without waiting for the engine to report the
            // end.
            call.hangUp();
            endCall(lineID, Call.Error.NONE);
        }
    }

    public void sendDtmf(int lineID, char digit) {
        // Precondition: the line holds a call.
        calls[lineID].sendDtmf(digit);
    }

    @Override
    public void onCallStateChanged(Call call) {
        // The line the call already occupies, or -1 for a call that is not stored yet, which is
        // the INCOMING case.
        int line = lineOf(call);
        switch (call.getState()) {
            case INCOMING:
                // An incoming call takes the first free line. With both lines in use it is hung
                // up, and no status or ringtone changes.
                line = freeLine();
                if (line == -1) {
                    AppLog.w(TAG, "Both lines busy, rejecting the call from " + call.getRemoteNumber());
                    call.hangUp();
                    return;
                }
                calls[line] = call;
                foregroundLine = line;
                setStatus(line, CallStatus.INCOMING);
                // The ringtone keeps playing until answerCall runs, or until endCall sees the line
                // still INCOMING.
                DeviceRingtone.INSTANCE.startAndroidRingtone(context);
                startCallActivity(line, CallActivityType.INCOMING);
                break;
            case RINGBACK:
                setStatus(line, CallStatus.OUTGOING_RINGBACK);
                break;
            case ACTIVE:
                setStatus(line, CallStatus.ACTIVE);
                break;
            case ENDED:
                // The call's error decides whether the line goes through HANGUP or FAILED.
                endCall(line, call.getError());
                break;
            default:
                break;
        }
    }

    /**
     * EventBus calls onEventMainThread methods on the main thread, and this ends the line's call
     * exactly as hangupCall does.
     */
    public void onEventMainThread(CallHangupUIEvent event) {
        hangupCall(event.getLineID());
    }

    /**
     * Only moves the foreground line and announces the change; no status changes.
     */
    public void onEventMainThread(CallSwitchLinesUIEvent event) {
        foregroundLine = event.getLineID();
        EventBus.getDefault().post(new ForegroundLineChangeEvent(foregroundLine));
    }

    /** Frees the line: HANGUP, or FAILED after a sticky message naming the error, then IDLE. */
    private void endCall(int line, Call.Error error) {
        // The ringtone is stopped only for a call that was still ringing.
        if (statuses[line] == CallStatus.INCOMING) {
            DeviceRingtone.INSTANCE.stopAndroidRingtone();
        }
        calls[line] = null;
        if (error == Call.Error.NONE) {
            setStatus(line, CallStatus.HANGUP);
        } else {
            // Posted sticky before FAILED is set, so a screen that opens later can still show the
            // failure.
            EventBus.getDefault().postSticky(new ShowUIMessageEvent(R.string.call_failed_title,
                    MessageUtils.getTypedMessageResourceID(Call.Error.class, error)));
            setStatus(line, CallStatus.FAILED);
        }
        setStatus(line, CallStatus.IDLE);
    }

    private void setStatus(int line, CallStatus status) {
        AppLog.d(TAG, "Line " + line + ": " + status);
        statuses[line] = status;
        EventBus.getDefault().post(new CallStatusEvent(line, status));
    }

    private int freeLine() {
        for (int line = 0; line < LINE_COUNT; line++) {
            if (!inUse(statuses[line])) {
                return line;
            }
        }
        return -1;
    }

    private int lineOf(Call call) {
        for (int line = 0; line < LINE_COUNT; line++) {
            // Matches by identity, so only the exact Call object stored for a line is found.
            if (calls[line] == call) {
                return line;
            }
        }
        return -1;
    }

    private static boolean inUse(CallStatus status) {
        return status != CallStatus.IDLE && status != CallStatus.HANGUP && status != CallStatus.FAILED;
    }

    /**
     * OUTGOING covers OUTGOING_RINGBACK and every other status that is neither INCOMING nor
     * ACTIVE.
     */
    private static CallActivityType activityType(CallStatus status) {
        if (status == CallStatus.INCOMING) {
            return CallActivityType.INCOMING;
        } else if (status == CallStatus.ACTIVE) {
            return CallActivityType.ACTIVE;
        }
        return CallActivityType.OUTGOING;
    }

    private void startCallActivity(int line, CallActivityType type) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra(CallActivity.KeyLineID, line);
        intent.putExtra(CallActivity.KeyCallType, type.ordinal());
        // NEW_TASK is required because the context here is the service and not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
