/*
 * Drives a call through the service's InstavoipManager and the engine's Network helpers. Every
 * CallStatusEvent posted on the default EventBus is recorded as line:status:lines-in-use, with
 * ":message" added when a ShowUIMessageEvent was already sticky. Sticky events are cleared before
 * the service is bound. The test registers as subscriber only after the manager is fetched, so
 * onEvent can count lines. Comparing the whole list checks order as well as content.
 */
package com.lanralin.instavoip.android.softphone.service;

import static org.junit.Assert.assertEquals;

import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent.CallStatus;
import com.lanralin.instavoip.android.softphone.events.ShowUIMessageEvent;
import com.lanralin.snapmobileandroid.R;
import com.unicoi.instavoip.callmgr.Call;
import com.unicoi.instavoip.callmgr.Network;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.AppHost;

/** The line states the call screen relies on. */
@RunWith(RobolectricTestRunner.class)
public class InstavoipManagerTest {
    private final List<String> seen = new ArrayList<>();
    private InstavoipManager mgr;

    /** Each status with the lines in use and whether a message was waiting when it came. */
    public void onEvent(CallStatusEvent e) {
        // Read when the status is delivered, so the suffix shows whether the error message was
        // posted before this status.
        boolean message = EventBus.getDefault().getStickyEvent(ShowUIMessageEvent.class) != null;
        seen.add(e.getLineID() + ":" + e.getCallStatus() + ":" + mgr.linesInUseCount() + (message ? ":message" : ""));
    }

    @Before
    public void setUp() {
        // Sticky messages left by earlier tests would otherwise mark every status with ":message".
        EventBus.getDefault().removeAllStickyEvents();
        AppHost.bindService();
        mgr = IVService.getInstavoipMgr();
        // Registered only after mgr is set, because onEvent dereferences it.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        AppHost.stop();
    }

    @Test
    public void statusFollowsTheCallAndFreesTheLineBeforeHangup() {
        assertEquals(0, mgr.placeCall("201"));
        Network.ringback("201");
        Network.answer("201");
        Network.hangUp("201");
        // HANGUP already reports 0 lines in use, so the line is freed before HANGUP is posted, and
        // IDLE follows.
        assertEquals(Arrays.asList("0:OUTGOING:1", "0:OUTGOING_RINGBACK:1", "0:ACTIVE:1", "0:HANGUP:0", "0:IDLE:0"), seen);
        assertEquals(CallStatus.IDLE, mgr.getLineStatus(-1));
    }

    @Test
    public void failureLeavesTheErrorMessageBeforeFailed() {
        mgr.placeCall("201");
        Network.fail("201", Call.Error.TIMEOUT);
        // With no ringback, FAILED follows OUTGOING directly; the line is already freed and the
        // message already sticky.
        assertEquals(Arrays.asList("0:OUTGOING:1", "0:FAILED:0:message", "0:IDLE:0:message"), seen);
        ShowUIMessageEvent message = EventBus.getDefault().getStickyEvent(ShowUIMessageEvent.class);
        // Title and message both come from string resources, resolved against the app context; the
        // message is the one for TIMEOUT.
        assertEquals(AppHost.app().getString(R.string.call_failed_title), message.getTitle(AppHost.app()));
        assertEquals(AppHost.app().getString(R.string.call_error_timeout), message.getMessage(AppHost.app()));
    }
}
