/*
 * Drives the Contacts tab of the main activity through Robolectric against a stub API server
 * started for each test, and also checks ContactAdapter and ServerContact sorting, sections,
 * filtering and paging directly. setUp resets the static tab choice and the static server contact
 * list before anything launches, because static fields carry over between tests in one process. A
 * test seeds the server, launches, and waits until the list adapter reports the expected row
 * count. It then reads row views the adapter builds on demand, except where a loaded picture needs
 * the view that is actually attached.
 */
package com.lanralin.snapmobileandroid.fragments.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import apiserver.ApiServer;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.adapters.ContactAdapter;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import testsupport.AppHost;

/** The Contacts tab: server and phone lists, search, add, details, edit, delete, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class ContactFragmentTest {
    /**
     * Stub server for the current test; contacts and avatars must be seeded on it before launch so
     * the first load sees them.
     */
    private ApiServer server;
    private MainActivityTabbed activity;

    @Before
    public void setUp() throws Exception {
        // Forces the tab back to the server list and empties the cached server contacts, so state
        // left by an earlier test cannot leak into this one.
        ContactFragment.viewingWhichContacts = ContactFragment.SERVER_CONTACTS;
        ServerContact.resetServerContacts();
        server = AppHost.startServer(false);
        // Rows load pictures through Picasso, whose provider the app's manifest installs.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * Waits for the adapter to reach exactly the given count, so assertions after launch can
     * assume the first load has finished.
     */
    private void launch(int rows) {
        activity = AppHost.launch().get();
        AppHost.waitFor(() -> list().getAdapter().getCount() == rows);
    }

    private ListView list() {
        return activity.findViewById(R.id.contact_list);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh view with no recycled view, so the row reflects the adapter's current data
     * even when that position has not been laid out.
     */
    private View row(int i) {
        return list().getAdapter().getView(i, null, list());
    }

    /**
     * Seeds one contact owned by user 100 with a cell number, an email and the fav tag; the tag is
     * what places it first under the star.
     */
    private void seedAnn() {
        server.contacts.addContact("example.com", "100", "first_name", "Ann", "last_name", "Lee",
                "cell_phone", "5551234567", "email", "ann@example.com", "tags", "fav");
    }

    @Test
    public void listsServerContactsThenPhoneContacts() throws Exception {
        seedAnn();
        // The avatar server serves a solid color for the seeded email; the pixel check below
        // expects the same value with full alpha.
        server.avatars.add("ann@example.com", 0x00897B);
        // A directory user with presence open and a status message; presence shows the border
        // circle and the message appears after " - ".
        server.contacts.addUser("example.com", "first_name", "Bob", "last_name", "Ray", "user", "101",
                "presence", "open", "message", "Away");
        // Two rows: the seeded contact and the directory user.
        launch(2);
        // The favourite first, under the star; Bob with his presence and status message.
        View ann = row(0);
        assertEquals("Ann Lee", text(ann, R.id.contact_item_name));
        assertEquals("(555) 123-4567", text(ann, R.id.contact_item_number));
        assertEquals(View.VISIBLE, ann.findViewById(R.id.contact_item_sorting_star).getVisibility());
        // Ann's row shows her picture from the avatar server.
        ImageView picture = list().getChildAt(0).findViewById(R.id.contact_item_circle_image);
        AppHost.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(40, 40) == 0xFF00897B);
        View bob = row(1);
        // With no picture the row shows initials built from the first letters of the first and
        // last name.
        assertEquals("BR", text(bob, R.id.contact_item_image_initials));
        assertEquals(" - Away", text(bob, R.id.contact_item_status_message));
        assertEquals(View.VISIBLE, bob.findViewById(R.id.border_circle).getVisibility());

        // The address book (AppHost installs it empty at launch) is read when its list is picked.
        ContentResolver resolver = AppHost.app().getContentResolver();
        ContentValues values = new ContentValues();
        // Each Data row needs the raw contact id; the same values object is reused, so the phone
        // row keeps the name column and only the MIME type and phone fields are added.
        long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values));
        values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, "Carl Home");
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, "5559876543");
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);

        ((Spinner) activity.findViewById(R.id.nav_spinner)).setSelection(ContactFragment.PHONE_CONTACTS);
        // The wait compares the adapter by identity, so it only passes once the list has switched
        // to the static phone adapter.
        AppHost.waitFor(() -> list().getAdapter() == ContactFragment.phoneAdapter);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Carl Home", text(row(0), R.id.contact_item_name));
        // Phone contacts carry no presence, so the border circle stays hidden.
        assertEquals(View.GONE, row(0).findViewById(R.id.border_circle).getVisibility());
    }

    @Test
    public void searchFiltersByNameOrNumberAndClearingShowsAll() {
        seedAnn();
        server.contacts.addContact("example.com", "100", "first_name", "Bob", "last_name", "Ray");
        launch(2);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_bar_search).getActionView();
        // "ray" matches the last name regardless of case; the empty query restores both rows;
        // "5551234" matches only the stored digits, since the formatted "(555) 123-4567" does not
        // contain that string.
        search.setQuery("ray", false);
        AppHost.waitFor(() -> list().getAdapter().getCount() == 1);
        assertEquals("Bob Ray", text(row(0), R.id.contact_item_name));
        search.setQuery("", false);
        AppHost.waitFor(() -> list().getAdapter().getCount() == 2);
        search.setQuery("5551234", false);
        AppHost.waitFor(() -> list().getAdapter().getCount() == 1);
        assertEquals("Ann Lee", text(row(0), R.id.contact_item_name));
    }

    @Test
    public void addCreatesContactOnServerAndListShowsIt() {
        // Nothing is seeded, so the first load must settle at zero rows.
        launch(0);
        // The menu item opens the add form; settling lets the fragment transaction finish before
        // its fields are looked up.
        shadowOf(activity).clickMenuItem(R.id.action_bar_add_contact);
        AppHost.settle();
        ((EditText) activity.findViewById(R.id.add_contact_first_name)).setText("Dan");
        ((EditText) activity.findViewById(R.id.add_contact_last_name)).setText("Vance & Co");
        // '+' goes out as %2B, so the server does not read it as a space.
        ((EditText) activity.findViewById(R.id.add_contact_work)).setText("+15557654321");
        activity.findViewById(R.id.add_contact_save).performClick();
        // After saving, the form is replaced by the list again, so list() can be null for a moment
        // and is checked before its adapter.
        AppHost.waitFor(() -> list() != null && list().getAdapter().getCount() == 1);
        assertEquals("Dan Vance & Co", text(row(0), R.id.contact_item_name));
        // The work field is stored as work_phone with its leading plus intact.
        assertEquals("+15557654321", server.contacts.contactsOf("example.com", "100").get(0).get("work_phone"));

        // "Add as new contact" from call details brings the number.
        android.os.Bundle args = new android.os.Bundle();
        // A position of -1 with a number opens the add form rather than an edit, and the number
        // fills the cell field.
        args.putInt("Contact Position", -1);
        args.putString("number", "5550001111");
        activity.showAddContact(args);
        AppHost.settle();
        assertEquals("5550001111", ((EditText) activity.findViewById(R.id.add_contact_cell)).getText().toString());
    }

    @Test
    public void detailsCallEditAndDelete() {
        seedAnn();
        launch(1);
        // A row click opens the details view inside containerView.
        list().performItemClick(row(0), 0, 0);
        AppHost.settle();
        assertEquals("Ann Lee", text(activity.findViewById(R.id.containerView), R.id.contact_details_name));
        assertEquals("ann@example.com", text(activity.findViewById(R.id.containerView), R.id.contact_details_email));
        View numbers = activity.findViewById(R.id.contact_details_numbers);
        assertEquals("Mobile (555) 123-4567", text(numbers, R.id.call_history_details_item_title));
        // Tapping the number row places a call, and the foreground line's remote number is the raw
        // digits, not the formatted title.
        numbers.findViewById(R.id.call_history_details_item_layout).performClick();
        assertEquals("5551234567", IVService.getInstavoipMgr().getRemoteNumber(IVService.getInstavoipMgr().getForegroundLineID()));

        // Edit opens the add form pre-filled with the contact's fields.
        activity.findViewById(R.id.contact_details_edit).performClick();
        AppHost.settle();
        EditText first = activity.findViewById(R.id.add_contact_first_name);
        assertEquals("Ann", first.getText().toString());
        first.setText("Annie");
        activity.findViewById(R.id.add_contact_save).performClick();
        // The update is a delete and then a create: a new id, the old one gone.
        AppHost.waitFor(() -> list() != null && list().getAdapter().getCount() == 1
                && "Annie Lee".equals(text(row(0), R.id.contact_item_name)));
        // Exactly one record remains on the server, and the tag of the old record carries over to
        // the new one.
        List<Map<String, String>> stored = server.contacts.contactsOf("example.com", "100");
        assertEquals(1, stored.size());
        assertEquals("Annie", stored.get(0).get("first_name"));
        assertEquals("fav", stored.get(0).get("tags"));

        list().performItemClick(row(0), 0, 0);
        AppHost.settle();
        // Delete removes the record on the server, and the list then returns to zero rows.
        activity.findViewById(R.id.contact_details_delete).performClick();
        AppHost.waitFor(() -> list() != null && list().getAdapter().getCount() == 0);
        assertTrue(server.contacts.contactsOf("example.com", "100").isEmpty());
    }

    @Test
    public void resetEmptiesTheShownList() {
        seedAnn();
        launch(1);
        ServerContact.resetServerContacts();
        // The shown list empties at once after the reset, with no wait and no relaunch.
        assertEquals(0, list().getCount());
    }

    @Test
    public void recycledRowGetsNoLatePictureOfItsLastContact() throws Exception {
        server.avatars.add("zed@example.com", 0x00897B);
        ArrayList<Contact> contacts = new ArrayList<>();
        // A contact with only an email set, which is the field the avatar lookup uses.
        contacts.add(new ServerContact("Zed", "", "", "", "", "", "", "zed@example.com", "0", "", false, null, ""));
        contacts.add(contact("Al", "", "0"));
        ContactAdapter adapter = new ContactAdapter(Robolectric.buildActivity(Activity.class).setup().get(), contacts);
        View row = adapter.getView(0, null, null);
        // Reusing row 0's view for a contact without an email must cancel the pending picture
        // load; after settling, the placeholder ColorDrawable must still be there.
        adapter.getView(1, row, null);
        AppHost.settle();
        assertTrue(((ImageView) row.findViewById(R.id.contact_item_circle_image)).getDrawable() instanceof ColorDrawable);
    }

    @Test
    public void pagesOfHundredAreReadAtOffsetsUntilAShortPage() {
        for (int i = 0; i < 150; i++) {
            // Adding 1000 keeps every name four digits long, so name order equals insertion order
            // and the first and last checks stay stable.
            server.contacts.addContact("example.com", "100", "first_name", "C" + (1000 + i), "last_name", "X");
        }
        launch(150);
        // Offsets 0 and 100; the short second page ends the paging.
        assertEquals(2, ServerContact.timesRun);
        assertEquals("C1000 X", ServerContact.serverContacts.get(0).getWholeName());
        assertEquals("C1149 X", ServerContact.serverContacts.get(149).getWholeName());
    }

    /**
     * Sets only first name, presence and star; every other argument is empty, false or null.
     */
    private static ServerContact contact(String first, String presence, String star) {
        return new ServerContact(first, "", "", "", "", presence, "", "", star, "", false, null, "");
    }

    @Test
    public void favouritesThenPresenceThenNameWithSectionLetters() {
        ArrayList<Contact> contacts = new ArrayList<>();
        contacts.add(contact("Carl", "", "0"));
        contacts.add(contact("bob", "open", "0"));
        contacts.add(contact("Zed", "", "1"));
        contacts.add(contact("Al", "", "0"));
        contacts.add(contact("amy", "inactive", "0"));
        java.util.Collections.sort(contacts);
        StringBuilder order = new StringBuilder();
        for (Contact c : contacts) order.append(c.getFirstName()).append(' ');
        // Zed is starred and comes first; amy (inactive) and bob (open) have presence and sort by
        // name regardless of case; Al and Carl have no presence and follow by name.
        assertEquals("Zed amy bob Al Carl ", order.toString());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ContactAdapter adapter = new ContactAdapter(host, contacts);
        adapter.notifyDataSetChanged();
        // Sections come from the non-starred rows (amy, bob, Al, Carl gives A, B, C), and section
        // A starts at position 1, after the starred row.
        assertEquals("[A, B, C]", java.util.Arrays.toString(adapter.getSections()));
        assertEquals(1, adapter.getPositionForSection(0));
        // A letter above the first of its group, none for a favourite or a contact without presence.
        assertEquals("A", text(adapter.getView(1, null, null), R.id.contact_item_sorting_letter));
        // Positions 3 and 4 hold Al and Carl, the contacts without presence.
        assertEquals(View.GONE, adapter.getView(3, null, null).findViewById(R.id.contact_item_sorting_letter).getVisibility());
        assertEquals(View.GONE, adapter.getView(4, null, null).findViewById(R.id.contact_item_sorting_letter).getVisibility());
    }

    @Test
    public void filterNarrowsFromShownRowsAndWidensFromAll() {
        ArrayList<Contact> contacts = new ArrayList<>();
        contacts.add(contact("Ann", "", "0"));
        contacts.add(contact("Anna", "", "0"));
        contacts.add(contact("Bart", "", "0"));
        ContactAdapter adapter = new ContactAdapter(Robolectric.buildActivity(Activity.class).get(), contacts);
        // Each pair is a query and the expected count: "an" gives Ann and Anna; "ba" gives Bart;
        // "anna" gives Anna; "a" gives all three, since Bart contains it; "zz" gives none; the
        // empty query gives all.
        String[][] steps = {{"an", "2"}, {"ba", "1"}, {"anna", "1"}, {"a", "3"}, {"zz", "0"}, {"", "3"}};
        for (String[] step : steps) {
            adapter.getFilter().filter(step[0]);
            // Android filters publish their results asynchronously, so each step waits for the
            // count instead of asserting at once.
            AppHost.waitFor(() -> adapter.getCount() == Integer.parseInt(step[1]));
        }
    }
}
