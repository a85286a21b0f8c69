/*
 * Builds ConversationsList items from minimal message JSON and checks which contact each one
 * resolves to, and its call and chat availability. The static contact lists and the
 * availableContacts map are set inside each test and reset in tearDown, because these lookups read
 * them directly.
 */
package com.lanralin.snapmobileandroid.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Which contact a conversation belongs to, and the availability shown for it. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsListTest {

    @After
    public void tearDown() {
        ServerContact.serverContacts.clear();
        PhoneContact.myPhoneContacts.clear();
        ServerContact.availableContacts = null;
    }

    /**
     * Only the remote number varies; the other fields are fixed filler.
     */
    private static ConversationsList with(String number) throws Exception {
        return new ConversationsList(new JSONObject().put("remote", number).put("message", "hi")
                .put("timestamp", 0L).put("direction", "in").put("status", "unread"));
    }

    private static ServerContact server(String extension, String cell, String presence) {
        return new ServerContact("Ann", "Lee", "", cell, "", presence, extension, "", "", "", false, "1", "");
    }

    @Test
    public void serverContactComesBeforePhoneContactThenTheNumberAlone() throws Exception {
        PhoneContact bob = new PhoneContact("Bob", "", "", "555-123-4567", "", "0", "", "", "", "", "", "");
        PhoneContact.myPhoneContacts.add(bob);
        // The bracketed remote finds the dashed phone number, so formatting is ignored when
        // matching.
        assertSame(bob, with("(555) 123-4567").getRelatedContact());
        ServerContact ann = server("101", "5551234567", "open");
        ServerContact.serverContacts.add(ann);
        // Once a server contact has the same number, it is chosen over the phone contact.
        assertSame(ann, with("5551234567").getRelatedContact());
        // A remote equal to an extension also finds the server contact.
        assertEquals("Ann Lee", with("101").getContactName());

        ConversationsList stranger = with("5559876543");
        assertNull(stranger.getRelatedContact());
        // An unmatched number is formatted for display and yields empty initials.
        assertEquals("(555) 987-6543", stranger.getContactName());
        assertEquals("", stranger.getContactInitials());
    }

    @Test
    public void callAvailabilityIsServerPresenceAndChatIsTheContacts() throws Exception {
        // Only extension 101, the first contact added in the loop, is listed as available.
        ServerContact.availableContacts = Collections.singletonMap("101", true);
        String[] presences = {"open", "inactive", "busy", ""};
        for (int i = 0; i < presences.length; i++) {
            ServerContact.serverContacts.add(server("10" + (i + 1), "", presences[i]));
            ConversationsList item = with("10" + (i + 1));
            // Trace: open gives 0, inactive 1, busy 2 and an empty presence -1; chat is true only
            // for the first, which is both open and listed as available.
            assertEquals(i < 3 ? i : -1, item.getCallAvailability());
            assertEquals(i == 0, item.getChatAvailability());
        }
        PhoneContact.myPhoneContacts.add(new PhoneContact("Bob", "", "", "5551234567", "", "0", "", "", "", "", "", ""));
        // Phone contacts and unknown numbers carry no presence, so call availability is -1 and
        // chat is false.
        assertEquals(-1, with("5551234567").getCallAvailability());
        assertFalse(with("5551234567").getChatAvailability());
        assertEquals(-1, with("5550000000").getCallAvailability());
    }
}
