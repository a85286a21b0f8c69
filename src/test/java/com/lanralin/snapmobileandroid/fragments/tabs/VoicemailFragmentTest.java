/*
 * Exercises the Voicemail tab of the main activity against the stub API server: new and saved
 * lists, the text shown for an empty list or an API error, and the save, forward and delete
 * actions from a row's dialog. Each test starts the server itself, seeds voicemails for user 100,
 * then launches and opens the second tab. Helpers read rows through the adapter, switch lists with
 * the spinner, fire a refresh through the swipe layout's listener, and pick dialog actions by
 * label.
 */
package com.lanralin.snapmobileandroid.fragments.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import apiserver.ApiServer;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.TabFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import testsupport.AppHost;

/** The Voicemail tab on the main screen, against the stub API server. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailFragmentTest {
    /**
     * Mailbox owner and domain; voicemails seeded under these are the ones the tab loads.
     */
    private static final String ME = "100", DOMAIN = "example.com";
    private ApiServer server;
    private MainActivityTabbed activity;

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private void openTab() {
        activity = AppHost.launch().get();
        // Tab index 1 is the voicemail tab; settling lets its fragment attach and start loading.
        TabFragment.tabLayout.getTabAt(1).view.performClick();
        AppHost.settle();
    }

    private String text(int list, int position, int view) {
        ListView listView = activity.findViewById(list);
        View row = listView.getAdapter().getView(position, null, listView);
        return ((TextView) row.findViewById(view)).getText().toString();
    }

    /** The message shown in place of the list, or null. */
    private String message() {
        TextView text = activity.findViewById(R.id.voicemail_empty_text);
        // Null while a list is shown, so assertNull means rows are present.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private void showSaved() {
        ((Spinner) activity.findViewById(R.id.nav_spinner)).setSelection(1);
        AppHost.settle();
    }

    /** Pulls the list down, as a swipe ending in a refresh does. */
    private void pull() throws Exception {
        // The refresh listener is a private field, so reflection fetches it and onRefresh is
        // called directly, without a gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.voicemail_refresh))).onRefresh();
        AppHost.settle();
    }

    /** Taps a row of the new list and picks the action. */
    private void act(int position, String action) {
        shadowOf((ListView) activity.findViewById(R.id.voicemail_new_list)).performItemClick(position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Finds the action by its label among the dialog items, so the test does not depend on
        // item order.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(action));
        AppHost.settle();
    }

    @Test
    public void showsNewVoicemailsNewestFirstAndSavedOnesThroughTheSpinner() throws Exception {
        server = AppHost.startServer(false);
        server.contacts.addUser(DOMAIN, "first_name", "Pat", "last_name", "Field", "user", "201");
        // The caller number 201 matches the seeded user's extension, so that user's name replaces
        // the caller name given here.
        server.audio.addVoicemail(DOMAIN, ME, false, "Ext 201", "201", "2024-05-01 09:00:00", 42, "Call me back");
        server.audio.addVoicemail(DOMAIN, ME, false, "Ann", "5550100", "2024-05-02 10:00:00", 7, "");
        server.audio.addVoicemail(DOMAIN, ME, true, "Bob", "5550111", "2024-04-01 08:00:00", 15, "Old news");
        openTab();
        AppHost.waitFor(() -> VoicemailFragment.savedVoicemails.size() == 1);

        assertEquals(2, VoicemailFragment.newVoicemails.size());
        // New voicemails sort newest first, so the later of the two is row 0.
        assertEquals("Ann", text(R.id.voicemail_new_list, 0, R.id.voicemail_caller));
        // The caller is the server contact whose number matches.
        assertEquals("Pat Field", text(R.id.voicemail_new_list, 1, R.id.voicemail_caller));
        assertEquals("2024-05-01 09:00:00", text(R.id.voicemail_new_list, 1, R.id.voicemail_time));
        // Length is shown in seconds with an " s" suffix.
        assertEquals("42 s", text(R.id.voicemail_new_list, 1, R.id.voicemail_length));
        assertEquals("Call me back", text(R.id.voicemail_new_list, 1, R.id.voicemail_transcription));
        assertNull(message());

        showSaved();
        assertEquals(View.GONE, activity.findViewById(R.id.voicemail_new_list).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.voicemail_saved_list).getVisibility());
        assertEquals("Bob", text(R.id.voicemail_saved_list, 0, R.id.voicemail_caller));
    }

    @Test
    public void emptyListsAndAnApiErrorShowTheirMessageAndARefreshFillsTheList() throws Exception {
        server = AppHost.startServer(false);
        openTab();
        assertEquals("No new voicemails", message());
        showSaved();
        assertEquals("No saved voicemails", message());

        // Replacing the audio handler makes every audio request fail with BadRequest, and the
        // refresh then shows the API error string.
        server.register("audio", (action, params) -> {
            throw new ApiServer.BadRequest("unavailable");
        });
        pull();
        assertEquals(activity.getString(R.string.voicemail_api_error), message());

        // Restoring the real handler and seeding a saved message: the next pull clears the error
        // and fills the saved list, which is still selected.
        server.register("audio", server.audio);
        server.audio.addVoicemail(DOMAIN, ME, true, "Bob", "5550111", "2024-04-01 08:00:00", 15, "");
        pull();
        assertNull(message());
        assertEquals("Bob", text(R.id.voicemail_saved_list, 0, R.id.voicemail_caller));
    }

    @Test
    public void saveDeleteAndForwardReachTheServerAndTheListsFollow() throws Exception {
        server = AppHost.startServer(false);
        String ann = server.audio.addVoicemail(DOMAIN, ME, false, "Ann", "5550100", "2024-05-02 10:00:00", 7, "");
        server.audio.addVoicemail(DOMAIN, ME, false, "Bob", "5550111", "2024-05-01 10:00:00", 9, "");
        openTab();
        AppHost.waitFor(() -> VoicemailFragment.newVoicemails.size() == 2);

        // Saving row 0 moves the newer message to the saved list locally at once, and on the
        // server after a wait under the saved index.
        act(0, "Save");
        assertEquals("Bob", text(R.id.voicemail_new_list, 0, R.id.voicemail_caller));
        assertEquals("Ann", VoicemailFragment.savedVoicemails.get(0).fromName);
        AppHost.waitFor(() -> server.audio.indexes(DOMAIN, ME, true).equals(Collections.singletonList(ann)));

        act(0, "Forward");
        // Forward opens a second dialog whose view is a text field for the target extension; the
        // message arrives as a new voicemail for 102, and the local new list keeps its one entry.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("102");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> server.audio.indexes(DOMAIN, "102", false).size() == 1);
        assertEquals(1, VoicemailFragment.newVoicemails.size());

        act(0, "Delete");
        // Deleting the last new message shows the empty text right away, before the server has
        // caught up.
        assertEquals("No new voicemails", message());
        AppHost.waitFor(() -> server.audio.indexes(DOMAIN, ME, false).isEmpty());

        // The message saved earlier is still on the saved list.
        showSaved();
        assertEquals("Ann", text(R.id.voicemail_saved_list, 0, R.id.voicemail_caller));
    }
}
