/*
 * Checks MessageUtils dialogs on a plain Robolectric activity. A text dialog can be cancelled by
 * back or by a touch outside, and it closes itself after DialogSelfDismissTimeout. Engine error
 * enum constants map to string resources, and a type with no mapping gives 0.
 */
package com.lanralin.instavoip.android.softphone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.lanralin.snapmobileandroid.R;
import com.unicoi.instavoip.callmgr.Account;
import com.unicoi.instavoip.callmgr.Call;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MessageUtilsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void dialogShowsTextIsCancellableAndClosesAfterFiveSeconds() {
        // Taken before the dialog is shown, so the elapsed time checked below is a lower bound on
        // how long it stayed open.
        long shown = System.currentTimeMillis();
        AlertDialog dialog = MessageUtils.showMessageDialog(activity, "Voicemail", "Mailbox full");
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("Voicemail", shadow.getTitle().toString());
        assertEquals("Mailbox full", shadow.getMessage().toString());
        assertTrue(shadow.isCancelable() && shadow.isCancelableOnTouchOutside());
        assertTrue(dialog.isShowing());

        // Waits for the dialog to close by itself rather than closing it.
        AppHost.waitFor(() -> !dialog.isShowing());
        // An elapsed time of at least the timeout shows the dialog didn't close early.
        assertTrue(System.currentTimeMillis() - shown >= MessageUtils.DialogSelfDismissTimeout);
    }

    @Test
    public void engineErrorsMapToTheirMessages() {
        // This overload takes a title resource plus an error class and constant, and picks the
        // message resource for that constant.
        AlertDialog dialog = MessageUtils.showMessageDialog(activity, R.string.app_name,
                Account.Error.class, Account.Error.REGISTER_FAILURE);
        assertEquals(activity.getString(R.string.account_error_register_failure),
                shadowOf(dialog).getMessage().toString());
        // Closed here, so the self-dismiss timer finds it closed after this test.
        dialog.dismiss();
        assertEquals(R.string.call_error_peer_not_found,
                MessageUtils.getTypedMessageResourceID(Call.Error.class, Call.Error.PEER_NOT_FOUND));
        // String has no mapping, so the lookup gives 0 rather than throwing.
        assertEquals(0, MessageUtils.getTypedMessageResourceID(String.class, "x"));
    }
}
