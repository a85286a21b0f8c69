/*
 * Checks PersistenceManager keeping annotated objects in the default SharedPreferences. A single
 * User is saved, loaded and deleted. Account instances with allowMultiple sit in numbered slots
 * found by name without regard to case. A Persistable name gives the key under which the unnamed
 * instance is stored. Each nested model holds only a host string, so what sits under each key is
 * easy to tell apart. assertMissing checks the KeyNotFoundException message, which shows exactly
 * which key was looked up.
 */
package com.lanralin.instavoip.android.softphone.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lanralin.instavoip.android.softphone.exception.KeyNotFoundException;
import com.lanralin.snapmobileandroid.objects.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistenceManagerTest {

    /**
     * Prefix acct gives keys such as acct.2.name, as asserted below.
     */
    @Persistable(prefixString = "acct", allowMultiple = true)
    public static class Account {
        public String host;
    }

    /**
     * With name set, the unnamed instance is stored under srv.sip.
     */
    @Persistable(prefixString = "srv", allowMultiple = true, name = "sip")
    public static class Server {
        public String host;
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void userIsSavedLoadedAndDeleted() throws Exception {
        User user = new User();
        user.extension = "200";
        // Read back through User's own load helper, which is expected to see what saveObject
        // wrote.
        PersistenceManager.saveObject(User.class, user, context);
        assertEquals("200", User.load(context).extension);
        // Loading User as a list is expected to give null, not a one-element list.
        assertNull(PersistenceManager.loadAllObjects(User.class, context));

        PersistenceManager.deleteObject(User.class, context);
        // After deletion, the lone User is looked up with no name under the key user.
        assertMissing(User.class, null, "user");
    }

    @Test
    public void namesKeepTheirSlotIgnoringCase() throws Exception {
        save("Home", "a.example.com");
        save("Work", "b.example.com");
        // HOME matches Home regardless of case, so it overwrites Home's slot instead of taking
        // slot 3, and Work stays in slot 2.
        save("HOME", "c.example.com");
        assertEquals("Work", PreferenceManager.getDefaultSharedPreferences(context).getString("acct.2.name", null));
        assertEquals("c.example.com", PersistenceManager.loadObject(Account.class, context, "home").host);
        assertEquals("b.example.com", PersistenceManager.loadObject(Account.class, context, "work").host);
        // Two entries after three saves, since HOME reused Home's slot.
        assertEquals(2, PersistenceManager.loadAllObjects(Account.class, context).size());

        PersistenceManager.deleteObject(Account.class, context, "Home");
        // A name not stored resolves to the next free slot, which holds nothing.
        assertMissing(Account.class, "Home", "acct.3.data");
    }

    @Test
    public void annotationNameHoldsNamedInstancesAndTheUnnamedOne() throws Exception {
        Server server = new Server();
        server.host = "a.example.com";
        PersistenceManager.saveObject(Server.class, server, context, "Main");
        // One named instance so far; the unnamed save that follows is kept apart from the named
        // ones, under srv.sip.
        assertEquals(1, PersistenceManager.loadAllObjects(Server.class, context).size());
        PersistenceManager.saveObject(Server.class, server, context);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).contains("srv.sip"));
        // Loading with no name reads that srv.sip entry.
        assertEquals("a.example.com", PersistenceManager.loadObject(Server.class, context).host);
    }

    private void save(String name, String host) throws Exception {
        Account account = new Account();
        account.host = host;
        PersistenceManager.saveObject(Account.class, account, context, name);
    }

    /**
     * name may be null for a type stored as a single instance; key is the one the exception
     * message must name.
     */
    private void assertMissing(Class<?> model, String name, String key) throws Exception {
        try {
            PersistenceManager.loadObject(model, context, name);
            // Reaching this line means the load returned instead of throwing.
            fail("loaded a deleted object");
        } catch (KeyNotFoundException e) {
            assertEquals("No value stored for key " + key, e.getMessage());
        }
    }
}
