/*
 * Exercises the Chat & SMS tab. It covers list rows for a contact and for a bare number, opening a
 * conversation, sending a message and seeing it lead the list, and reaching a conversation through
 * the chat option in the call history details. start seeds the stub server with one user, three
 * messages and one call, and marks extension 101 available. tearDown clears the static contact
 * state that would otherwise carry into later tests. Tabs are picked by index on the static
 * TabFragment.tabLayout, and AppHost.waitFor holds each check until the loaded rows are there.
 */
package com.lanralin.snapmobileandroid.fragments.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apiserver.ApiServer;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.objects.CallHistory;
import com.lanralin.snapmobileandroid.objects.ServerContact;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import testsupport.AppHost;

/** The Chat & SMS tab and a conversation, on the main screen with the stub API server. */
@RunWith(RobolectricTestRunner.class)
public class ChatAndSMSFragmentTest {
    private static final String DOMAIN = "example.com";
    private MainActivityTabbed activity;

    /**
     * Signs in; Ann Lee (extension 101, online, chat) called and wrote last, 555-123-4567 got a
     * reply.
     */
    private void start(boolean chat) throws Exception {
        ApiServer server = AppHost.startServer(chat);
        // 101 set to true shows Ann as available; tearDown sets the map back to null.
        ServerContact.availableContacts = Collections.singletonMap("101", true);
        server.contacts.addUser(DOMAIN, "first_name", "Ann", "last_name", "Lee", "user", "101", "presence", "open");
        long now = System.currentTimeMillis();
        // The last argument marks a sent message: "On my way" is the reply, so the number's newest
        // message went out, while Ann's newest, "See you", came in.
        server.messages.addMessage(DOMAIN, "100", "5551234567", "Are you coming?", now - 300000, false);
        server.messages.addMessage(DOMAIN, "100", "5551234567", "On my way", now - 120000, true);
        server.messages.addMessage(DOMAIN, "100", "101", "See you", now - 60000, false);
        // Call history takes times in seconds and messages take milliseconds, hence now / 1000.
        server.history.addCall(DOMAIN, "100", "101", "Ann Lee", false, true, now / 1000 - 600, 60);
        activity = AppHost.launch().get();
    }

    @After
    public void tearDown() {
        AppHost.stop();
        ServerContact.availableContacts = null;
        ServerContact.serverContacts.clear();
    }

    private RecyclerView openChatTab(int rows) {
        // Index 2 is the Chat & SMS tab.
        TabFragment.tabLayout.getTabAt(2).view.performClick();
        AppHost.settle();
        RecyclerView list = activity.findViewById(R.id.chat_and_sms_list);
        // Waits for exactly rows children, since the list fills only after the messages are
        // loaded.
        AppHost.waitFor(() -> list.getChildCount() == rows);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean bold(View row) {
        Typeface face = ((TextView) row.findViewById(R.id.chat_and_sms_last_message)).getTypeface();
        // A null typeface counts as not bold.
        return face != null && face.getStyle() == Typeface.BOLD;
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    private static void assertArrow(View row, int color) {
        ImageView arrow = row.findViewById(R.id.chat_and_sms_last_message_image);
        // Compares the filters by color and mode; the arrow color is what tells a received message
        // from a sent one.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), arrow.getColorFilter());
    }

    @Test
    public void tabListsConversationsWithTheirContacts() throws Exception {
        start(true);
        // Two conversations: Ann by her extension, and the bare number.
        RecyclerView list = openChatTab(2);

        View ann = list.getChildAt(0);
        assertEquals("Ann Lee", text(ann, R.id.chat_and_sms_contact_name));
        // Initials are taken from the first and last name.
        assertEquals("AL", text(ann, R.id.contact_item_image_initials));
        assertEquals("See you", text(ann, R.id.chat_and_sms_last_message));
        // Ann's newest message came in and is shown bold; the number's newest went out and isn't.
        assertTrue(bold(ann));
        // Blue arrow for a received last message, green for the sent one in the row below.
        assertArrow(ann, Color.argb(255, 0, 0, 200));
        // Only the h:mm shape is checked, because the exact text depends on when the test runs.
        assertTrue(text(ann, R.id.chat_and_sms_timestamp).matches(".*\\d:\\d\\d.*"));
        assertEquals(View.VISIBLE, visibility(ann, R.id.chat_and_sms_chat_availability));
        assertEquals(View.VISIBLE, visibility(ann, R.id.chat_and_sms_call_availability));
        ImageView callCircle = ann.findViewById(R.id.border_circle);
        // Opaque green border for extension 101, which is marked available.
        assertEquals(0xFF00AA00, ((ColorDrawable) callCircle.getDrawable()).getColor());

        View number = list.getChildAt(1);
        assertEquals("(555) 123-4567", text(number, R.id.chat_and_sms_contact_name));
        assertEquals("On my way", text(number, R.id.chat_and_sms_last_message));
        assertFalse(bold(number));
        assertArrow(number, Color.argb(255, 0, 200, 0));
        // With no contact, both availability icons are INVISIBLE rather than GONE, so they still
        // take up their space.
        assertEquals(View.INVISIBLE, visibility(number, R.id.chat_and_sms_chat_availability));
        assertEquals(View.INVISIBLE, visibility(number, R.id.chat_and_sms_call_availability));
    }

    @Test
    public void tappedConversationShowsMessagesAndSendsOne() throws Exception {
        start(true);
        // Row 1 is the bare number's conversation.
        openChatTab(2).getChildAt(1).performClick();
        AppHost.settle();
        ListView messages = activity.findViewById(R.id.conversation_messages);
        AppHost.waitFor(() -> messages.getCount() == 2);
        assertEquals("(555) 123-4567", activity.getSupportActionBar().getTitle().toString());
        // Messages run oldest first, each item a JSONObject with a message key.
        assertEquals("Are you coming?", ((JSONObject) messages.getItemAtPosition(0)).getString("message"));
        assertEquals("On my way", ((JSONObject) messages.getItemAtPosition(1)).getString("message"));

        EditText input = activity.findViewById(R.id.conversation_input);
        // The & and % in the text check that it comes back unchanged after sending.
        input.setText("Be there at 5 & bring 10% off");
        activity.findViewById(R.id.conversation_send).performClick();
        AppHost.waitFor(() -> messages.getCount() == 3);
        // The input is cleared after sending.
        assertEquals("", input.getText().toString());

        activity.onBackPressed();
        AppHost.settle();
        RecyclerView list = activity.findViewById(R.id.chat_and_sms_list);
        // Back on the list, the number's conversation must move first, with the sent text as its
        // last message.
        AppHost.waitFor(() -> list.getChildCount() == 2 && "Be there at 5 & bring 10% off".equals(
                text(list.getChildAt(0), R.id.chat_and_sms_last_message)));
        assertEquals("(555) 123-4567", text(list.getChildAt(0), R.id.chat_and_sms_contact_name));
        // Green again, because the newest message is the one just sent.
        assertArrow(list.getChildAt(0), Color.argb(255, 0, 200, 0));
    }

    @Test
    public void chatWithInCallDetailsOpensTheConversation() throws Exception {
        // The history tab keeps its state in statics: start it afresh, as a new process would.
        CallHistory.resetCallHistories();
        CallHistoryFragment.viewingWhichHistory = 0;
        ReflectionHelpers.setStaticField(CallHistoryFragment.class, "currentState", TabFragment.State.START);
        start(true);
        // Index 3 is the call history tab; it is opened after start, so Ann's call is there to
        // load.
        TabFragment.tabLayout.getTabAt(3).view.performClick();
        // The info button exists only once the history list has a row.
        AppHost.waitFor(() -> activity.findViewById(R.id.InfoImageButton) != null);
        activity.findViewById(R.id.InfoImageButton).performClick();
        AppHost.settle();
        // The second option, after the call option, is the chat one, since chat is on.
        View chatWith = ((ViewGroup) activity.findViewById(R.id.OptionsLayout)).getChildAt(1);
        assertEquals("Chat with Ann Lee", text(chatWith, R.id.call_history_details_item_title));
        chatWith.findViewById(R.id.call_history_details_item_layout).performClick();
        AppHost.settle();
        ListView messages = activity.findViewById(R.id.conversation_messages);
        AppHost.waitFor(() -> messages.getCount() == 1);
        // Only Ann's single message: the conversation for extension 101.
        assertEquals("See you", ((JSONObject) messages.getItemAtPosition(0)).getString("message"));
        assertEquals("Ann Lee", activity.getSupportActionBar().getTitle().toString());
    }
}
