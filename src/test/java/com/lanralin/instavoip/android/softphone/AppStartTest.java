/*
 * Checks a cold start against a local API server. One contact is seeded on the server started
 * without chat, the main activity is launched, and the test waits for the contact list to load
 * before it checks the tab strip and the first row. tearDown stops the host after each test.
 */
package com.lanralin.instavoip.android.softphone;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import apiserver.ApiServer;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.objects.ServerContact;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppHost;

/** The app starts: the launcher shows its tab strip and the first page's contacts. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void launcherShowsTabsAndContactsFromTheServer() throws Exception {
        ApiServer server = AppHost.startServer(false);
        server.contacts.addContact("example.com", "100", "first_name", "Dana", "last_name", "Diaz",
                "cell_phone", "5550100");

        MainActivityTabbed activity = AppHost.launch().get();
        // Contacts arrive asynchronously, so the list is checked only once the static
        // serverContacts list is non-empty.
        AppHost.waitFor(() -> !ServerContact.serverContacts.isEmpty());

        // Without chat the strip has four tabs, and the first one is labelled Contacts.
        assertEquals(4, TabFragment.tabLayout.getTabCount());
        assertEquals("Contacts", TabFragment.tabLayout.getTabAt(0).getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.contact_list);
        TextView name = (TextView) list.getChildAt(0).findViewById(R.id.contact_item_name);
        // The row shows the seeded first and last names joined by one space.
        assertEquals("Dana Diaz", name.getText().toString());
    }
}
