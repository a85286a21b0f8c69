/*
 * Drives whole call scenarios through the real activities under Robolectric, with Network calls
 * scripting the remote party's ringing, answer, hang-up and failure. setUp resets static call
 * state, starts the server without chat and launches the main screen. Each activity controller is
 * kept in opened so that tearDown can pause, stop and destroy it before stopping the host. Started
 * activities do not run by themselves: callScreen takes the next started intent and builds the
 * CallActivity from it. AppHost.settle follows each action so that queued work finishes before the
 * assertions.
 */
package com.lanralin.instavoip.android.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanralin.instavoip.android.softphone.call.CallActiveFragmentBase;
import com.lanralin.instavoip.android.softphone.dialpad.DialerTextFragment;
import com.lanralin.instavoip.android.softphone.dialpad.DialpadButton;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent.CallStatus;
import com.lanralin.instavoip.android.softphone.service.DeviceRingtone;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.service.InstavoipManager;
import com.lanralin.snapmobileandroid.R;
import com.softphone.call.CallActiveFragment;
import com.softphone.call.IncomingFragment;
import com.softphone.call.OutgoingFragment;
import com.unicoi.instavoip.callmgr.Call;
import com.unicoi.instavoip.callmgr.Network;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import testsupport.AppHost;

/** Calls from the main screen and from the network: dial, ring, answer, hang up, two lines, keypad, record, hide. */
@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private MainActivityTabbed main;
    private InstavoipManager mgr;

    @Before
    public void setUp() throws Exception {
        // These fields are static and outlive a single test in the same process, so each is reset
        // before launch; otherwise a line, hang-up flag or recording state from the previous test
        // would carry over.
        CallActivity.mLastDisplayedLine = -1;
        CallActivity.userHangup = false;
        CallActiveFragmentBase.callRecording = false;
        // Sticky events stay on the default bus and would be handed to new subscribers when they
        // register.
        EventBus.getDefault().removeAllStickyEvents();
        AppHost.startServer(false);
        opened.add(AppHost.launch());
        main = (MainActivityTabbed) opened.get(0).get();
        mgr = IVService.getInstavoipMgr();
    }

    @After
    public void tearDown() {
        // Every activity opened during the test, call screens included, is taken through pause,
        // stop and destroy before the host stops.
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        AppHost.stop();
    }

    /** The CallActivity the app asked for, started as Android would. */
    private CallActivity callScreen() {
        // getNextStartedActivity removes the intent from the app's queue, so each call here
        // consumes exactly one start; the assertion fails if something other than CallActivity was
        // started next.
        Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the line fragments exist by the time this
        // returns.
        ActivityController<CallActivity> c = Robolectric.buildActivity(CallActivity.class, intent).setup();
        opened.add(c);
        AppHost.settle();
        return c.get();
    }

    private Fragment line(CallActivity a, int line) {
        // Fragments are looked up by the line's tag, so a replacement under the same tag, such as
        // the keypad over an active call, is found too.
        return a.getSupportFragmentManager().findFragmentByTag(line == 0 ? CallActivity.TAG_LINE_0 : CallActivity.TAG_LINE_1);
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        AppHost.settle();
    }

    private CallActivity activeCall(String number) {
        // Places the call from the main screen, opens the call screen it starts, then has the
        // remote side answer, which leaves the line active.
        main.callNumber(number);
        CallActivity a = callScreen();
        Network.answer(number);
        AppHost.settle();
        return a;
    }

    private boolean mainStarted() {
        // This also consumes the next started intent, and it is true only if that intent targets
        // the main activity.
        Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
        return next.getComponent().getClassName().equals(MainActivityTabbed.class.getName());
    }

    private AudioManager audio() {
        return (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void dialRingbackAnswerHangUp() {
        // Tapping the fab opens the dialpad and hides the fab. Keys 2, 0 and 1 then build the
        // number 201 that the outgoing screen shows.
        click(main.getWindow().getDecorView(), R.id.fab);
        View dialer = main.findViewById(R.id.dialer_digits).getRootView();
        assertEquals(View.GONE, main.findViewById(R.id.fab).getVisibility());
        assertEquals("Call", text(dialer.findViewById(R.id.dialer_call_button), R.id.dialpad_button_text_large));
        for (int key : new int[]{R.id.dialpad_key_2, R.id.dialpad_key_0, R.id.dialpad_key_1}) {
            click(dialer, key);
        }
        click(dialer, R.id.dialer_call_button);

        CallActivity a = callScreen();
        Fragment f = line(a, 0);
        assertTrue(f instanceof OutgoingFragment);
        assertEquals("201", text(f.getView(), R.id.call_remote_party));
        Network.ringback("201");
        // No settle comes between ringback and this check, so the status event has to reach the
        // OutgoingFragment before Network.ringback returns.
        assertEquals(a.getString(R.string.call_status_ringing), text(f.getView(), R.id.call_status));
        Network.answer("201");
        AppHost.settle();
        // The fragment is fetched again because answering replaces the OutgoingFragment with a
        // CallActiveFragment under the same tag.
        f = line(a, 0);
        assertTrue(f instanceof CallActiveFragment);

        click(f.getView(), R.id.call_hangup_button);
        assertEquals(CallStatus.IDLE, mgr.getLineStatus(0));
        assertTrue(a.isFinishing());
        assertTrue(mainStarted());
    }

    @Test
    public void internationalDialpadShowsAdditionalText() {
        // The preference is written before the fab is tapped, so the dialpad is built with the
        // international setting.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("use_international_dialpad", true).commit();
        click(main.getWindow().getDecorView(), R.id.fab);
        assertEquals("+", text(main.findViewById(R.id.dialpad_key_0), R.id.dialpad_button_text_additional));
    }

    @Test
    public void keyImageWithoutScaleKeepsItsSize() {
        // The attribute set names a text button with a compound image and gives no scale, so the
        // image on the large text should keep the resource's intrinsic height.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.dpButtonType, "text")
                .addAttribute(R.attr.dpCompoundImage, "@drawable/ic_call_black_24dp").build();
        TextView key = new DialpadButton(main, attrs).findViewById(R.id.dialpad_button_text_large);
        assertEquals(main.getDrawable(R.drawable.ic_call_black_24dp).getIntrinsicHeight(),
                key.getCompoundDrawables()[0].getIntrinsicHeight());
    }

    @Test
    public void incomingCallRingsAndAnswers() {
        Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // MediaInfo(1000, 0) gives the default ringtone a 1000 ms duration and no preparation
        // delay, so the shadow player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.app(), tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        audio().setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Network.callIn("300");
        CallActivity a = callScreen();
        assertTrue(line(a, 0) instanceof IncomingFragment);
        // The playing Ringtone is read from DeviceRingtone's private ringtone field, because the
        // test has no other handle on it.
        Ringtone ringing = ReflectionHelpers.getField(DeviceRingtone.INSTANCE, "ringtone");
        assertTrue(ringing.isPlaying());
        // A volume key while ringing is consumed and silences the ringtone without answering; only
        // the answer button then makes the line active.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        assertFalse(ringing.isPlaying());
        click(line(a, 0).getView(), R.id.call_answer_button);
        assertTrue(line(a, 0) instanceof CallActiveFragment);
        assertEquals(CallStatus.ACTIVE, mgr.getLineStatus(0));
    }

    @Test
    public void missedOnlyWhenTheCallerHangsUpFirst() {
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Network.callIn("300");
        CallActivity a = callScreen();
        click(line(a, 0).getView(), R.id.call_decline_button);
        // Declining is the user's own choice, so no notification is posted. When the caller hangs
        // up first, exactly one notification appears, titled as a missed call.
        assertEquals(0, shadowOf(nm).size());
        assertTrue(a.isFinishing());

        Network.callIn("301");
        a = callScreen();
        Network.hangUp("301");
        AppHost.settle();
        assertEquals(1, shadowOf(nm).size());
        assertEquals(a.getString(R.string.missed_call_title),
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
    }

    @Test
    public void twoLinesSwitchAndTooManyCalls() {
        CallActivity a = activeCall("201");
        click(a.getWindow().getDecorView(), R.id.call_more_button);
        click(CallActiveFragmentBase.changeStatusPopUp.getContentView(), R.id.call_more_hide);
        assertTrue(mainStarted());
        assertEquals(CallStatus.ACTIVE, mgr.getLineStatus(0));

        CallActivity b = activeCall("202");
        assertEquals(1, mgr.getForegroundLineID());
        View switchLine = line(b, 1).getView().findViewById(R.id.call_switch_line_button);
        assertEquals(View.VISIBLE, switchLine.getVisibility());
        switchLine.performClick();
        AppHost.settle();
        assertEquals(0, mgr.getForegroundLineID());
        assertTrue(line(b, 0) instanceof CallActiveFragment);
        assertEquals(View.VISIBLE, line(b, 0).getView().getVisibility());

        // With both lines busy placeCall returns -1. The app still starts a CallActivity, built
        // here, which shows the too-many-calls toast.
        assertEquals(-1, mgr.placeCall("203"));
        callScreen();
        assertEquals(b.getString(R.string.call_failed_too_many_calls), ShadowToast.getTextOfLatestToast());

        Network.hangUp("201");
        AppHost.settle();
        assertEquals(1, mgr.getForegroundLineID());
        assertEquals(View.VISIBLE, line(b, 1).getView().getVisibility());
        assertEquals("202", text(line(b, 1).getView(), R.id.call_remote_party));
        assertFalse(b.isFinishing());
    }

    @Test
    public void keypadSendsDtmfAndBackClosesIt() {
        CallActivity a = activeCall("201");
        click(line(a, 0).getView(), R.id.call_keypad_button);
        Fragment keypad = line(a, 0);
        assertTrue(keypad instanceof DialerTextFragment);
        click(keypad.getView(), R.id.dialpad_key_5);
        click(keypad.getView(), R.id.dialpad_key_pound);
        assertEquals("5#", Network.dtmfReceived("201"));
        a.onBackPressed();
        AppHost.settle();
        assertTrue(line(a, 0) instanceof CallActiveFragment);
    }

    @Test
    public void recordTogglesServerAndIcon() {
        // A call is registered on the server so the toggle has something to change. The loop turns
        // recording on, then off, each time waiting for the icon because the server round trip is
        // asynchronous, then checking the server's flag.
        apiserver.CallApi.ActiveCall call = AppHost.server.calls.addCall("example.com", "100", "c1");
        CallActivity a = activeCall("201");
        View icon = a.findViewById(R.id.callbar_record_image);
        for (boolean on : new boolean[]{true, false}) {
            click(a.getWindow().getDecorView(), R.id.call_more_button);
            click(CallActiveFragmentBase.changeStatusPopUp.getContentView(), R.id.call_more_record);
            AppHost.waitFor(() -> icon.getVisibility() == (on ? View.VISIBLE : View.INVISIBLE));
            assertEquals(on, call.recording);
        }
        AppHost.server.stop();
        // With the server stopped, moreRecord is called directly with a null view and has to show
        // the recording error toast.
        a.moreRecord(null);
        AppHost.waitFor(() -> a.getString(R.string.error_recording).equals(ShadowToast.getTextOfLatestToast()));
        // The refused toggle leaves the state as the server has it.
        assertFalse(CallActiveFragmentBase.callRecording);
    }

    @Test
    public void volumeKeysChangeTheCallVolume() {
        CallActivity a = activeCall("201");
        // Starting from 3 on the voice-call stream, up then down gives 4 and then 3, and both keys
        // are consumed by the call screen.
        audio().setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertEquals(4, audio().getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        assertEquals(3, audio().getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void failedCallShowsErrorThenCloses() {
        main.callNumber("404");
        CallActivity a = callScreen();
        // PEER_NOT_FOUND shows an alert with the matching message. The screen is still open right
        // after and later closes on its own, which waitFor polls for.
        Network.fail("404", Call.Error.PEER_NOT_FOUND);
        AppHost.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(a.getString(R.string.call_error_peer_not_found), shadowOf(dialog).getMessage().toString());
        assertFalse(a.isFinishing());
        AppHost.waitFor(a::isFinishing);
    }
}
