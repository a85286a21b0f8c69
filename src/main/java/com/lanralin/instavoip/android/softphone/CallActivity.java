/*
 * Runs the call screen: it binds to IVService and shows one fragment per call line, picking an
 * incoming, outgoing or active fragment from that line's CallStatus and hiding the other line's
 * fragment. While the activity is resumed, EventBus delivers call status, foreground line and
 * keypad events to the onEventMainThread handlers. These handlers go through changeStatus and
 * displayFragment, which share one transaction with switchFragment. The static mLastDisplayedLine
 * and mLastCallType record what is on screen, are written to the saved state, and let
 * checkCallState resync after a pause or once the service connects. Finishing waits while a
 * message dialog is open, and the record toggle runs server calls on a worker thread behind a
 * progress dialog.
 */
package com.lanralin.instavoip.android.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lanralin.instavoip.android.softphone.base.ServiceAttachedActivity;
import com.lanralin.instavoip.android.softphone.call.CallActiveFragmentBase;
import com.lanralin.instavoip.android.softphone.dialpad.DialerTextFragment;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent.CallStatus;
import com.lanralin.instavoip.android.softphone.events.ForegroundLineChangeEvent;
import com.lanralin.instavoip.android.softphone.events.ServiceConnectedEvent;
import com.lanralin.instavoip.android.softphone.events.ShowUIMessageEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallHangupUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallKeypadUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallSwitchLinesUIEvent;
import com.lanralin.instavoip.android.softphone.exception.IVServiceNotConnectedException;
import com.lanralin.instavoip.android.softphone.service.DeviceRingtone;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.service.IVService.IVServiceBinder;
import com.lanralin.instavoip.android.softphone.service.MyFirebaseMessagingService;
import com.lanralin.instavoip.android.softphone.service.Notifications;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.instavoip.android.softphone.utils.MessageUtils;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.objects.User;
import com.softphone.call.CallActiveFragment;
import com.softphone.call.IncomingFragment;
import com.softphone.call.OutgoingFragment;
import com.softphone.service.NotificationIntent;
import com.xobee.voice.R;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the incoming, outgoing or active call fragment for each line
 * and switches between the two lines as call states change.
 */
public class CallActivity extends AppCompatActivity implements ServiceConnection,
        ServiceAttachedActivity {
    // This activity can be in incoming mode, outgoing mode, or active mode
    // The line id and call type come from the launch intent or the saved instance state
    public static final String KeyLineID = "com.xobee.voice.CallActivity.key_line_id";

    public static final String KeyCallType = "com.xobee.voice.CallActivity.key_call_type";
    public static final String KeyDisplayInfo = "com.xobee.voice.CallActivity.key_display_info";
    public static final String TAG_LINE_0 = "Line_0_Fragment";
    public static final String TAG_LINE_1 = "Line_1_Fragment";
    private static final String TAG = "CallActivity";
    /**
     * Static, so it is shared by every instance; switchFragment writes it, and it stays -1 until
     * the first switch. checkCallState and onSaveInstanceState read it.
     */
    public static int mLastDisplayedLine = -1;
    /**
     * Written by displayFragment before each switch, and saved as an ordinal next to the line so a
     * recreated activity rebuilds the same fragment type.
     */
    public static CallActivityType mLastCallType = CallActivityType.OUTGOING;
    /**
     * When it is false and a failed or hangup status arrives while the line still shows
     * IncomingFragment, a missed-call notification is posted; changeStatus clears it after every
     * failed or hangup status.
     */
    public static boolean userHangup;
    /**
     * Set to true when back is pressed with an empty back stack, that is, when the user leaves the
     * call screen while the call keeps running.
     */
    public static boolean callBackPressed = false;
    private IVService mIVService;
    private boolean mIsServiceBound;
    /**
     * Set when checkCallState runs before the binder arrives; onServiceConnected reruns the check
     * and then clears it.
     */
    private boolean mCheckCallStateOnServiceConnected = false;
    AudioManager mAudioMgr = null;
    /**
     * Non-null while a message dialog from onEventMainThread(CallStatusEvent) is showing;
     * finish_activity will not finish while it is set.
     */
    AlertDialog mShowingAlertDialog = null;
    /**
     * Remembers that a finish was requested, so the dialog dismiss listener can finish once the
     * dialog closes.
     */
    private boolean mFinished = false;
    /**
     * Shown, not cancelable, while recordCall's worker thread talks to the server, and dismissed
     * on the UI thread when it returns.
     */
    ProgressDialog pd;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "SMA885 - CallActivity OnCreate");

        // The theme is applied before super.onCreate so it takes effect before any view or
        // fragment is created.
        SNAPApplication.setTheme(this);
        super.onCreate(savedInstanceState);
        Window wnd = getWindow();
        // These flags let the call screen show over the lock screen, wake the display and keep it
        // on; onAttachedToWindow sets them again with two layout flags.
        wnd.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );
        // Binding is asynchronous, so mIVService is normally still null during the rest of
        // onCreate, and displayFragment below then passes dualCall as false.
        doBindService();

        mAudioMgr = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        CallActivityType type = CallActivityType.OUTGOING;
        int lineID = -1;

        Bundle extras = getIntent().getExtras();
        if (savedInstanceState == null) {
            if (extras != null) {
                type = CallActivityType.values()[extras.getInt(KeyCallType)];
                lineID = extras.getInt(KeyLineID);
            }
        } else {
            type = CallActivityType.values()[savedInstanceState.getInt(KeyCallType)];
            lineID = savedInstanceState.getInt(KeyLineID);
        }

        // Shows the starting fragment; once the service connects, later status events correct it.
        displayFragment(lineID, type, false);
    }

    /**
     * A back-stack entry, such as the keypad added by presentKeyPad, is popped first and
     * assistTransfer is cleared. Otherwise the main activity is brought forward with
     * REORDER_TO_FRONT and this activity is left running, so the call screen can be reopened.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            Log.d(TAG, "1 assistTransfer = false");

            CallActiveFragmentBase.assistTransfer = false;
            getSupportFragmentManager().popBackStack();
        } else {
            callBackPressed = true;
            Intent intent = new Intent(this, MainActivityTabbed.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    /**
     * Volume keys go to the service's adjustStreamVolume, and returning true consumes the event so
     * the platform's own volume handling does not also run. If the service is not connected, the
     * exception falls through to super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                try {
                    // Volume down silences a ringing incoming call
                    if (IVService.getInstavoipMgr().linesInUseCount() != 0) {
                        if (IVService.getInstavoipMgr().getLineStatus(0) == CallStatus.INCOMING) {
                            DeviceRingtone.INSTANCE.stopAndroidRingtone();
                        } else if (IVService.getInstavoipMgr().linesInUseCount() >= 1) {
                            if (IVService.getInstavoipMgr().getLineStatus(1) == CallStatus.INCOMING) {
                                DeviceRingtone.INSTANCE.stopAndroidRingtone();
                            }
                        }
                    }

                    getService().adjustStreamVolume(
                            AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI);

                    return true;
                } catch (IVServiceNotConnectedException e) {
                    e.printStackTrace();
                }

                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                try {
                    getService().adjustStreamVolume(
                            AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_SHOW_UI);
                    return true;
                } catch (IVServiceNotConnectedException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Passing the same set as both value and mask turns all six flags on. The two layout flags let
     * the window extend over the screen and past its decor limits.
     */
    @Override
    public void onAttachedToWindow() {
        Window wnd = getWindow();
        wnd.setFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );
    }

    /**
     * Unbinds from the service and hands the volume keys back to the ring stream for as long as
     * this activity still has focus.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        doUnbindService();
        setVolumeControlStream(AudioManager.STREAM_RING);
    }


    /**
     * checkCallState runs before registering, because status changes made while paused were not
     * delivered. Registering here and unregistering in onPause keeps one EventBus registration per
     * resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        checkCallState();

        EventBus.getDefault().register(this);

        // One-shot flag: the toast shows once and the flag is cleared before it appears.
        if (AndroidSoftphone.showParticipantListFullMessage) {
            AndroidSoftphone.showParticipantListFullMessage = false;
            String message = getString(R.string.call_failed_too_many_calls);
            Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Persists the static line and type that onCreate reads back through KeyLineID and
     * KeyCallType.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KeyLineID, mLastDisplayedLine);
        outState.putInt(KeyCallType, mLastCallType.ordinal());
    }

    /**
     * Reads the status of the line last shown and passes it to changeStatus, which may show,
     * switch or finish. Without a service, the check is deferred to onServiceConnected.
     */
    public void checkCallState() {
        // Test to see if we can reach running service
        // If we can then display the appropriate fragment

        if (mIVService != null) {
            CallStatus lineStatus = IVService.getInstavoipMgr().getLineStatus(mLastDisplayedLine);
            changeStatus(mLastDisplayedLine, lineStatus);
        } else {
            mCheckCallStateOnServiceConnected = true;
            AppLog.d(TAG, "Service is null while checking call state");
        }
    }

    /**
     * Wraps the switch in its own transaction and commits it at once, for callers that are not
     * already building one.
     */
    private void switchFragment(int newDisplayedLine, boolean remove) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        switchFragment(newDisplayedLine, fragmentTransaction, remove);
        fragmentTransaction.commit();
    }

    /**
     * Hides the fragment tagged for otherLine(newDisplayedLine) and, if remove is set, also
     * removes it. It then shows the fragment tagged for the new line and records that line as
     * displayed. findFragmentByTag does not yet see a fragment added in the same uncommitted
     * transaction, but a newly added fragment is visible without show.
     */
    private void switchFragment(int newDisplayedLine, FragmentTransaction fragmentTransaction, boolean remove) {
        String newFragmentTag = getTagForLine(newDisplayedLine);
        String oldFragmentTag = getTagForLine(AndroidSoftphone.otherLine(newDisplayedLine));

        Fragment oldFragmentToHide = getSupportFragmentManager().findFragmentByTag(oldFragmentTag);
        if (oldFragmentToHide != null) {
            fragmentTransaction.hide(oldFragmentToHide);

            if (remove) {
                fragmentTransaction.remove(oldFragmentToHide);
            }
        }

        Fragment fragmentToShow = getSupportFragmentManager().findFragmentByTag(newFragmentTag);

        if (fragmentToShow != null) {
            fragmentTransaction.show(fragmentToShow);
        }

        mLastDisplayedLine = newDisplayedLine;
    }

    /**
     * Showing adds a DialerTextFragment under the line's own tag on top of the content and puts it
     * on the back stack, so back or a hide request pops it; nothing is added if the line has no
     * fragment. Hiding only pops the back stack, and the empty transaction is still committed.
     */
    private void presentKeyPad(int newDisplayedLine, boolean show) {
        String newFragmentTag = getTagForLine(newDisplayedLine);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (show) {
            Fragment fragmentToShow = getSupportFragmentManager().findFragmentByTag(newFragmentTag);

            if (fragmentToShow != null) {
                Fragment f = DialerTextFragment.newInstance(true, false, -1, newDisplayedLine);
                fragmentTransaction.add(android.R.id.content, f, newFragmentTag);
                fragmentTransaction.addToBackStack(newFragmentTag);
            }
        } else {
            getSupportFragmentManager().popBackStack();
        }

        fragmentTransaction.commit();
    }

    /**
     * Builds a fragment for the line when its tag has none, and replaces the line's fragment when
     * it is of a different type than callType; a matching type is left as it is. replace removes
     * every fragment currently added to the content container, the other line's included, before
     * adding the new one. dualCall is true only when the service is connected and more than one
     * line is in use.
     */
    private void displayFragment(int lineID, CallActivityType callType, boolean addToBackStack) {
        String fragmentTag = getTagForLine(lineID);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        Fragment fragmentToShow = getSupportFragmentManager().findFragmentByTag(fragmentTag);

        boolean dualCall = false;

        if (mIVService != null) {
            dualCall = (IVService.getInstavoipMgr().linesInUseCount() > 1);
        }

        if (fragmentToShow == null) {
            // Create and display the fragment
            switch (callType) {
                case ACTIVE:
                    fragmentToShow = CallActiveFragment.newInstance(lineID);
                    fragmentTransaction.add(android.R.id.content, fragmentToShow, fragmentTag);
                    break;
                case INCOMING:
                    fragmentToShow = IncomingFragment.newInstance(lineID, dualCall);
                    fragmentTransaction.add(android.R.id.content, fragmentToShow, fragmentTag);
                    break;
                case OUTGOING:
                default:
                    fragmentToShow = OutgoingFragment.newInstance(lineID, dualCall);
                    fragmentTransaction.add(android.R.id.content, fragmentToShow, fragmentTag);
                    break;
            }
        } else {
            // A fragment already exists for this line
            // Swap it out if it is of a different type
            switch (callType) {
                case ACTIVE:
                    if (!(fragmentToShow instanceof CallActiveFragment)) {
                        fragmentToShow = CallActiveFragment.newInstance(lineID);
                        fragmentTransaction.replace(android.R.id.content, fragmentToShow, fragmentTag);
                    }
                    break;
                case INCOMING:
                    if (!(fragmentToShow instanceof IncomingFragment)) {
                        fragmentToShow = IncomingFragment.newInstance(lineID, dualCall);
                        fragmentTransaction.replace(android.R.id.content, fragmentToShow, fragmentTag);
                    }
                    break;
                case OUTGOING:
                    if (!(fragmentToShow instanceof OutgoingFragment)) {
                        fragmentToShow = OutgoingFragment.newInstance(lineID, dualCall);
                        fragmentTransaction.replace(android.R.id.content, fragmentToShow, fragmentTag);
                    }
                    break;
                default:
                    // Do nothing
                    break;
            }
        }

        // Recorded before the switch so onSaveInstanceState saves a line and type that match what
        // is shown.
        CallActivity.mLastCallType = callType;

        // Shares this transaction, so the add or replace and the hide and show of the other line
        // commit together.
        switchFragment(lineID, fragmentTransaction, false);

        // Make changes visible
        fragmentTransaction.commit();
    }

    /**
     * When the service is connected, calls resetIVP on it and finishes directly, without the
     * dialog check that finish_activity makes; with no service it does nothing.
     */
    public void endFragmentOnLine(int lineID) {
        if (mIVService != null) {
            mIVService.resetIVP();
            finish();
        }
    }

    //==================================================================================================
    // EVENTS HANDLING
    //==================================================================================================

    public void onEventMainThread(CallKeypadUIEvent keypadEvent) {
        AppLog.d(TAG, "Received keypad event, requested state: " + keypadEvent.getKeypadEnabled());
        presentKeyPad(keypadEvent.getLineID(), keypadEvent.getKeypadEnabled());
    }

    /**
     * @param lineID
     * @param status
     * @return Whether or not activity is being finished
     */
    public boolean changeStatus(int lineID, CallStatus status) {
        boolean finishing = false;

        try {
            getService();

            int currentForegroundLine = IVService.getInstavoipMgr().getForegroundLineID();

            if (status == CallStatus.IDLE) {
                AppLog.d(TAG, "Received call idle status, closing activity");
                getService();
                int linesInUse = IVService.getInstavoipMgr().linesInUseCount();

                if (linesInUse == 0) {
                    AppLog.d(TAG, "lines in use count is 0");
                    finishing = true;
                    finish_activity();
                } else if (linesInUse == 1 && lineID == currentForegroundLine) {
                    AppLog.d(TAG, "lines in use count is 1, and current line is foreground");
                    // Switch lines

                    EventBus.getDefault().post(new CallSwitchLinesUIEvent(AndroidSoftphone.otherLine(currentForegroundLine)));
                } else if (linesInUse == 1) {
                    AppLog.d(TAG, "lines in use count is 1, and current line is not foreground");
                    // Just get rid of call
                    EventBus.getDefault().post(new CallHangupUIEvent(lineID));
                }

            } else if (status == CallStatus.FAILED || status == CallStatus.HANGUP) {
                Log.d(TAG, "SMA-440 - Received call Failed or Hangup notification.");

                // Any failed or hangup status clears the pending push-call flag.
                MyFirebaseMessagingService.incomingPushCall = false;
                String incomingTag = getTagForLine(lineID);
                Fragment f = getSupportFragmentManager().findFragmentByTag(incomingTag);

                // A line still showing IncomingFragment was never answered, so unless the user
                // hung up, the call counts as missed.
                if (f instanceof IncomingFragment && !userHangup) {
                    Log.d(TAG, "SMA-440 MISSED CALL DETECTED");
                    Intent notificationIntent = NotificationIntent.getOngoingNotificationIntent();
                    Notifications.INSTANCE.missedCallNotification(notificationIntent,getApplicationContext());
                }
                userHangup = false;

                AppLog.d(TAG, "Received call hangup or failed event");
                getService();

                int linesInUse = IVService.getInstavoipMgr().linesInUseCount();

                // With one line left and this line in the foreground, the switch is posted only
                // while this line still shows a call fragment. With one line left and this line in
                // the background, the switch happens here with remove set. With none left,
                // Bluetooth is cleaned up, but the activity is not finished in this branch.
                if (linesInUse == 1 && lineID == currentForegroundLine) {
                    // Switch lines only if this line is still showing a call fragment
                    if (f instanceof OutgoingFragment || f instanceof IncomingFragment || f instanceof CallActiveFragment) {
                        AppLog.d(TAG, "hangup detected on active line and one call still active");
                        EventBus.getDefault().post(new CallSwitchLinesUIEvent(AndroidSoftphone.otherLine(currentForegroundLine)));
                    }
                } else if (linesInUse == 1 && lineID != currentForegroundLine) {
                    switchFragment(AndroidSoftphone.otherLine(lineID), true);
                } else if (linesInUse == 0) {
                    IVService.cleanupBluetooth();
                }

            } else if (status == CallStatus.ACTIVE) {
                displayFragment(lineID, CallActivityType.ACTIVE, false);
            } else if (status == CallStatus.OUTGOING_RINGBACK || (status == CallStatus.OUTGOING && lineID == currentForegroundLine)) {
                displayFragment(lineID, CallActivityType.OUTGOING, false);
            } else if (status == CallStatus.INCOMING) {
                displayFragment(lineID, CallActivityType.INCOMING, false);
            }
        } catch (IVServiceNotConnectedException e) {
            // No-op
        }

        return finishing;
    }


    /**
     * When the status change does not finish the activity, a pending sticky ShowUIMessageEvent is
     * taken and removed, so it shows once. The dismiss listener is attached so that a finish
     * requested while the dialog is open completes when it closes.
     */
    public void onEventMainThread(CallStatusEvent event) {

        boolean finishing = changeStatus(event.getLineID(), event.getCallStatus());

        if (!finishing) {
            ShowUIMessageEvent messageEvent = EventBus.getDefault().getStickyEvent(ShowUIMessageEvent.class);
            if (messageEvent != null) {
                // Remove the sticky message
                EventBus.getDefault().removeStickyEvent(ShowUIMessageEvent.class);
                mShowingAlertDialog = MessageUtils.showMessageDialog(this, messageEvent);
                mShowingAlertDialog.setOnDismissListener(alertDismissListener);
            }
        }
    }
    /**
     * Clears the dialog reference before calling finish_activity, which would otherwise refuse
     * again because a dialog is still recorded.
     */
    DialogInterface.OnDismissListener alertDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            mShowingAlertDialog = null;
            if (mFinished) {
                finish_activity();
            }
        }
    };

    /**
     * mFinished is set before the dialog check, so a refused finish is remembered and redone on
     * dismissal. When no dialog is open, it finishes and brings the main activity forward.
     */
    private void finish_activity() {
        mFinished = true;

        if (mShowingAlertDialog == null) {
            AppLog.w(TAG, "calling finish");
            finish();
            Intent intent = new Intent(this, MainActivityTabbed.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else {
            AppLog.w(TAG, "Showing alert dialog when finish_activity was called, can't finish");
        }
    }

    /**
     * Maps the requested line's status to a fragment type; a null status, or one such as HANGUP or
     * FAILED, changes nothing. An idle line with one line in use shows the other line's fragment
     * for its status, or just switches to it with remove set. With zero lines in use the activity
     * finishes.
     */
    public void onEventMainThread(ForegroundLineChangeEvent event) {
        int lineID = event.getLineID();
        // Change to the line asked about, reusing its fragment if it already exists

        try {
            getService();
            CallStatus lineStatus = IVService.getInstavoipMgr().getLineStatus(lineID);
            if (lineStatus != null) {
                if (lineStatus == CallStatus.ACTIVE) {
                    displayFragment(lineID, CallActivityType.ACTIVE, false);
                } else if (lineStatus == CallStatus.OUTGOING_RINGBACK || lineStatus == CallStatus.OUTGOING) {
                    displayFragment(lineID, CallActivityType.OUTGOING, false);
                } else if (lineStatus == CallStatus.INCOMING) {
                    displayFragment(lineID, CallActivityType.INCOMING, false);
                } else if (lineStatus == CallStatus.IDLE) {
                    // The requested line is idle: show the other line if it is in use, otherwise finish
                    getService();
                    int linesInUse = IVService.getInstavoipMgr().linesInUseCount();

                    if (linesInUse == 1) {
                        // Switch here
                        getService();
                        CallStatus otherLineStatus = IVService.getInstavoipMgr().getLineStatus(AndroidSoftphone.otherLine(lineID));

                        if (otherLineStatus != null) {
                            if (otherLineStatus == CallStatus.ACTIVE) {
                                displayFragment(AndroidSoftphone.otherLine(lineID), CallActivityType.ACTIVE, true);
                            } else if (otherLineStatus == CallStatus.OUTGOING_RINGBACK || otherLineStatus == CallStatus.OUTGOING) {
                                displayFragment(AndroidSoftphone.otherLine(lineID), CallActivityType.OUTGOING, true);
                            } else if (otherLineStatus == CallStatus.INCOMING) {
                                displayFragment(AndroidSoftphone.otherLine(lineID), CallActivityType.INCOMING, true);
                            } else {
                                switchFragment(AndroidSoftphone.otherLine(lineID), true);
                            }
                        }

                    } else if (linesInUse == 0) {
                        // Finish
                        finish_activity();
                    }
                }
            }
        } catch (IVServiceNotConnectedException e) {
            AppLog.e(TAG, "Service not connected in CallActivity when attempting to switch lines");
            e.printStackTrace();
        }
    }

    /**
     * The cast assumes a binder returned by IVService itself, that is, a local bind.
     * ServiceConnectedEvent tells other subscribers the service is available, and then any check
     * deferred by checkCallState is run and its flag cleared.
     */
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder ibinder) {
        mIVService = ((IVServiceBinder) ibinder).getService();

        EventBus.getDefault().post(new ServiceConnectedEvent(true));

        if (mCheckCallStateOnServiceConnected) {
            checkCallState();
            mCheckCallStateOnServiceConnected = false;
        }
    }

    /**
     * Once the field is cleared, getService throws until onServiceConnected runs again.
     */
    @Override
    public void onServiceDisconnected(ComponentName className) {
        mIVService = null;
        EventBus.getDefault().post(new ServiceConnectedEvent(false));
    }

    /**
     * Throws rather than returning null, and callers rely on the exception to skip their work
     * while the service is not connected.
     */
    @Override
    public IVService getService() throws IVServiceNotConnectedException {
        if (mIVService != null) {
            return mIVService;
        } else {
            throw new IVServiceNotConnectedException();
        }
    }

    /**
     * BIND_AUTO_CREATE starts IVService if it is not already running; the flag lets
     * doUnbindService unbind only once.
     */
    private void doBindService() {
        Intent intent = new Intent(getApplicationContext(), IVService.class);
        bindService(intent, this, Context.BIND_AUTO_CREATE);
        mIsServiceBound = true;
    }

    private void doUnbindService() {
        if (mIsServiceBound) {
            unbindService(this);
            mIsServiceBound = false;
        }
    }

    /**
     * Takes a View like a click handler and does nothing, as do the two methods that follow.
     */
    public void bluetoothAudioMenu(View v) {
        // No-op
    }

    public void speakerAudioMenu(View v) {
        // No-op
    }

    public void handsetAudioMenu(View v) {
        // No-op
    }

    public void moreRecord(View v) {
        Log.d(TAG, "Clicked RecordCall");
        recordCall();
    }
    /**
     * Dismissing the status popup comes first; if that throws, the activity goes back instead. The
     * target state is the opposite of callRecording, and the progress dialog cannot be cancelled,
     * so the user waits until the worker thread reports back.
     */
    private void recordCall() {
        try {
            CallActiveFragmentBase.changeStatusPopUp.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            onBackPressed();
        }
        final boolean enable = !CallActiveFragmentBase.callRecording;
        String message = getString(R.string.enabling_recording_pd);

        if (!enable) {
            message = getString(R.string.disabling_recording_pd);
        }
        pd = new ProgressDialog(this);
        pd.setMessage(message) ;
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();
        final Activity activity = this;
        Runnable r = new Runnable() {

            // Kept as a field of this Runnable so the UI runnable posted at the end can read it
            // after the loop.
            boolean errored;

            public void run() {

                String usr = User.getExtension();
                String dom = User.getDomain();
                String aor = "sip:" + usr + "m@" + dom;

                // Reads the user's current calls from the server API for this extension and
                // domain; a null result means the read failed.
                JSONArray dialObjects = SNAPApplication.getApiData("call", "read", "user=" + usr + "&domain=" + dom + "&aor=" + aor);

                if (dialObjects != null) {
                    try {

                        for (int i = 0; i < dialObjects.length(); i++) {
                            // Every call returned is toggled with the same action, using its
                            // orig_callid. Example: usr U, dom D and callid C give the parameters
                            // uid=U@D&callid=C.
                            JSONObject call = dialObjects.getJSONObject(i);
                            String action = "record_on";

                            if (!enable) {
                                action = "record_off";
                            }

                            String callId = call.getString("orig_callid");
                            String recordParams = "uid=" + usr + "@" + dom + "&callid=" + callId;
                            if (SNAPApplication.getApiData("call", action, recordParams) == null) {
                                errored = true;
                            }
                            Log.d(TAG, action + " " + callId + " " + recordParams);
                            Log.d(TAG, call.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errored = true;
                    }
                } else {
                    // A failed read, a malformed call entry or a refused toggle marks an error.
                    errored = true;
                }

                // The dialog and views may only be touched on the main thread, so the result is
                // posted back with runOnUiThread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        pd.dismiss();

                        if (!errored) {
                            // Only a toggle the server took changes callRecording, so the icon
                            // and the next toggle follow the server's state.
                            CallActiveFragmentBase.callRecording = enable;
                            if (!CallActiveFragmentBase.callRecording) {
                                // The record icon on the call bar follows the new state: hidden
                                // when recording is off and shown when it is on.
                                findViewById(R.id.callbar_record_image).setVisibility(View.INVISIBLE);
                            } else {
                                findViewById(R.id.callbar_record_image).setVisibility(View.VISIBLE);
                            }
                        } else {

                            Toast toast = Toast.makeText(activity, getString(R.string.error_recording), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                });
            }
        };

        // Network calls run on a plain thread that holds a reference to this activity until it
        // ends.
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * View handler for android:onClick="moreHideCall" on buttons
     *
     * @param view
     */
    public void moreHideCall(View view) {
        // A failure to dismiss the popup is only logged, and the method then behaves like the back
        // key.
        try {
            CallActiveFragmentBase.changeStatusPopUp.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(TAG, "Clicked HideCall");
        onBackPressed();
    }
    private String getTagForLine(int line) {
        String tag = "";
        if(line == 0) {
            tag = TAG_LINE_0;
        } else if (line == 1) {
            tag = TAG_LINE_1;
        }
        return tag;
    }
    /**
     * Ordinals are stored in intent extras and saved state, so reordering these constants changes
     * how stored values decode.
     */
    public enum CallActivityType {
        INCOMING, OUTGOING, ACTIVE
    }
}
