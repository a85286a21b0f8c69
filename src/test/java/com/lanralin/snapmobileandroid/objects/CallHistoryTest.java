/*
 * Checks CallHistory's derived type and duration text, and CallHistoryFragment.syncContactNames,
 * which names calls by matching their numbers against the static server and phone contact lists.
 * The second test fills those static lists itself and clears them when done, since other tests
 * read them.
 */
package com.lanralin.snapmobileandroid.objects;

import static org.junit.Assert.assertEquals;

import com.lanralin.snapmobileandroid.fragments.tabs.CallHistoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the call history: kind and duration text, matching calls to contacts. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {

    @Test
    public void typeFollowsDirectionAndAnswerAndDurationReads() {
        // The third argument is outgoing and the fourth answered, as the expected types show:
        // received 0, outgoing 1, missed 2, unanswered outgoing 3; the last argument is seconds.
        CallHistory[] calls = {new CallHistory("", "5551230001", false, true, 0, 5),
                new CallHistory("Bob", "5551230001", true, true, 0, 65),
                new CallHistory(null, "5551230001", false, false, 0, 0),
                new CallHistory("", "5551230001", true, false, 0, 3725)};
        String[] types = {"Received call", "Outgoing call", "Missed call", "Unanswered outgoing call"};
        // Seconds read as m:ss, with an hours field added from one hour up: 3725 is 1 hour, 2
        // minutes and 5 seconds.
        String[] durations = {"0:05", "1:05", "0:00", "1:02:05"};
        for (int i = 0; i < calls.length; i++) {
            assertEquals(i, calls[i].getType());
            assertEquals(types[i], calls[i].getReadableType());
            assertEquals(durations[i], calls[i].getReadableDuration());
        }
        // Without a caller name the number stands in for it.
        assertEquals("5551230001", calls[2].name);
        assertEquals("Bob", calls[1].name);
    }

    @Test
    public void syncContactNamesPrefersServerContactsAndKeepsMatches() {
        CallHistory.resetCallHistories();
        ServerContact.serverContacts.clear();
        PhoneContact.myPhoneContacts.clear();
        // The dashed cell number here and the bracketed number on the second phone contact both
        // match bare-digit calls, so matching compares digits only.
        ServerContact.serverContacts.add(new ServerContact("Alice", "Smith", "", "555-123-0001", "", "0",
                "200", "", "", "", false, "1", ""));
        PhoneContact.myPhoneContacts.add(new PhoneContact("Phone Alice", "", "", "5551230001", "", "0", "", "", "", "", "", ""));
        PhoneContact.myPhoneContacts.add(new PhoneContact("Bob", "", "", "", "(555) 222-0000", "0", "", "", "", "", "", ""));
        CallHistory alice = new CallHistory("", "5551230001", false, true, 0, 5);
        CallHistory bob = new CallHistory("", "5552220000", false, true, 0, 5);
        CallHistory stranger = new CallHistory("", "5550000000", false, true, 0, 5);
        CallHistory.myCallHistories.add(alice);
        CallHistory.myCallHistories.add(bob);
        CallHistory.myCallHistories.add(stranger);

        // Alice matches both lists and takes the server name; contactArrayPosition is the index in
        // the list that matched (0 in the server list, 1 for Bob in the phone list); no match
        // keeps the number and -1.
        CallHistoryFragment.syncContactNames(false);
        assertEquals("Alice Smith", alice.name);
        assertEquals(0, alice.contactArrayPosition);
        assertEquals("Bob", bob.name);
        assertEquals(1, bob.contactArrayPosition);
        assertEquals("5550000000", stranger.name);
        assertEquals(-1, stranger.contactArrayPosition);

        // A matched call keeps its contact unless matching is asked to start over.
        ServerContact.serverContacts.clear();
        CallHistoryFragment.syncContactNames(false);
        assertEquals("Alice Smith", alice.name);
        // Starting over with the server list empty, Alice falls back to the phone contact at index
        // 0.
        CallHistoryFragment.syncContactNames(true);
        assertEquals("Phone Alice", alice.name);
        assertEquals(0, alice.contactArrayPosition);
        CallHistory.resetCallHistories();
        PhoneContact.myPhoneContacts.clear();
    }
}
