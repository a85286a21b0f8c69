/*
 * Exercises the tabbed main screen in both server modes. With chat there are five tabs and without
 * it four; the last tab opens the More overlay instead of a pager page. launch starts the API
 * server in the chosen mode and opens the main activity, and tap clicks a tab and settles. The tab
 * strip, pager and overlay flag are read from TabFragment's static fields. tearDown clears the
 * static starting_screen so that a test which sets it does not affect the next launch.
 */
package com.lanralin.instavoip.android.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.lanralin.instavoip.android.softphone.settings.AboutOpenSource;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.TabFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppHost;

/** The main screen: tab strip, More overlay, About, starting screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivityTabbed activity;

    private void launch(boolean chat) throws Exception {
        AppHost.startServer(chat);
        activity = AppHost.launch().get();
    }

    @After
    public void tearDown() {
        MainActivityTabbed.starting_screen = "";
        AppHost.stop();
    }

    private void tap(int tab) {
        // Clicking the tab's own view takes the same path as a user's tap instead of selecting the
        // tab in code.
        TabFragment.tabLayout.getTabAt(tab).view.performClick();
        AppHost.settle();
    }

    /** Only the selected tab shows a label. */
    private void assertLabels(int selected, String label) {
        TabLayout tabs = TabFragment.tabLayout;
        assertEquals(selected, tabs.getSelectedTabPosition());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            CharSequence text = tabs.getTabAt(i).getText();
            // Unselected tabs may have null or empty text; null counts as empty, so either passes
            // as no label.
            assertEquals(i == selected ? label : "", text == null ? "" : text.toString());
        }
    }

    private String spinnerLabel() {
        Spinner spinner = (Spinner) activity.findViewById(R.id.nav_spinner);
        // Builds the row view for adapter position 0, the entry that carries the current page's
        // name.
        return ((TextView) spinner.getAdapter().getView(0, null, spinner)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void tapsAndSwipesSelectPagesWithChat() throws Exception {
        launch(true);
        assertEquals(5, TabFragment.tabLayout.getTabCount());
        assertLabels(0, "Contacts");
        assertEquals("Contacts", spinnerLabel());
        assertEquals("Dial", ((TextView) activity.findViewById(R.id.fab)).getText().toString());

        tap(1);
        assertEquals(1, TabFragment.viewPager.getCurrentItem());
        assertLabels(1, "Voicemail");
        assertEquals("Voicemail", spinnerLabel());
        // The label entry is hidden from the spinner's list.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.nav_spinner)).getAdapter().getCount());

        tap(2);
        assertLabels(2, "Chat & SMS");
        // On the Chat page the page name moves to the action bar title, and both the spinner and
        // the dial button are hidden.
        assertEquals("Chat & SMS", activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, visibility(R.id.nav_spinner));
        assertEquals(View.GONE, visibility(R.id.fab));

        // A swipe moves the pager; the tab strip follows.
        TabFragment.viewPager.setCurrentItem(3);
        AppHost.settle();
        assertLabels(3, "History");
        // History's spinner reads Call History, unlike its tab label, and the spinner and fab
        // return once the user leaves Chat.
        assertEquals("Call History", spinnerLabel());
        assertEquals(View.VISIBLE, visibility(R.id.nav_spinner));
        assertEquals(View.VISIBLE, visibility(R.id.fab));
    }

    @Test
    public void withoutChatHistoryIsPageTwoAndMoreIsTabThree() throws Exception {
        launch(false);
        assertEquals(4, TabFragment.tabLayout.getTabCount());
        // Without chat the pager has three pages, so History is page 2 and tab 3, More, has no
        // page behind it.
        assertEquals(3, TabFragment.viewPager.getAdapter().getCount());
        tap(2);
        assertEquals(2, TabFragment.viewPager.getCurrentItem());
        assertLabels(2, "History");
        assertNull(activity.findViewById(R.id.chat_and_sms_list));

        tap(3);
        assertEquals(View.VISIBLE, visibility(R.id.more_layout));
        // Opening More shows the overlay, while the pager and the selected tab stay on History.
        assertEquals(2, TabFragment.viewPager.getCurrentItem());
        assertEquals(2, TabFragment.tabLayout.getSelectedTabPosition());
    }

    @Test
    public void moreTogglesOverlayAndReturnsToLastTab() throws Exception {
        launch(true);
        tap(1);
        tap(4);
        assertEquals(View.VISIBLE, visibility(R.id.more_layout));
        // The pager and selected label stay on Voicemail under the overlay; tapping More again
        // hides it and leaves tab 1 selected.
        assertTrue(TabFragment.moreOpen);
        assertEquals(1, TabFragment.viewPager.getCurrentItem());
        assertLabels(1, "Voicemail");

        tap(4);
        assertEquals(View.GONE, visibility(R.id.more_layout));
        assertEquals(false, TabFragment.moreOpen);
        assertEquals(1, TabFragment.tabLayout.getSelectedTabPosition());
    }

    @Test
    public void aboutShowsOpenSourceListAndLicense() throws Exception {
        launch(true);
        tap(4);
        activity.findViewById(R.id.more_about).performClick();
        // About starts a separate activity, which the test builds from the captured intent to
        // check the open-source list and the full license text.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutOpenSource.class.getName(), started.getComponent().getClassName());

        AboutOpenSource about = Robolectric.buildActivity(AboutOpenSource.class, started).setup().get();
        String list = ((TextView) about.findViewById(R.id.about_open_source_list)).getText().toString();
        String license = ((TextView) about.findViewById(R.id.about_open_source_license)).getText().toString();
        assertTrue(list.contains("ORMLite") && list.contains("EventBus"));
        assertTrue(license.contains("Apache License"));
        assertTrue(license.contains("END OF TERMS AND CONDITIONS"));
    }

    @Test
    public void startingScreenOpensCallHistory() throws Exception {
        // call_history selects History in both modes, which is page 3 with chat and page 2
        // without. The stop between the two launches resets the host for the second mode.
        MainActivityTabbed.starting_screen = "call_history";
        launch(true);
        assertEquals(3, TabFragment.viewPager.getCurrentItem());
        assertLabels(3, "History");
        AppHost.stop();

        launch(false);
        assertEquals(2, TabFragment.viewPager.getCurrentItem());
        assertLabels(2, "History");
    }
}
