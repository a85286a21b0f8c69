/*
 * Exercises the call history tab of MainActivityTabbed against the stub API server. It covers rows
 * named from contacts or formatted numbers, the spinner's missed, incoming and outgoing filters
 * with their empty texts, refresh by button and by pull, paging as the list reaches its end, and
 * the details screen with its options. The tab keeps its state in statics, so setUp resets the
 * starting screen, the cached histories, the filter index and currentState before each test, and
 * tearDown puts the starting screen back. Each test seeds the server, launches the activity and
 * lets AppHost.settle run pending work before asserting.
 */
package com.lanralin.snapmobileandroid.fragments.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanralin.instavoip.android.softphone.CallActivity;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.details.AddContactFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.details.ContactDetailsFragment;
import com.lanralin.snapmobileandroid.objects.CallHistory;
import com.lanralin.snapmobileandroid.utilities.uicomponents.LazyListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import apiserver.ApiServer;
import testsupport.AppHost;

/** The call history tab and call details, from the main screen against the stub API server. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryFragmentTest {
    private MainActivityTabbed activity;
    private ApiServer server;
    private LazyListView list;

    @Before
    public void setUp() {
        // Makes the launch open directly on the history tab.
        MainActivityTabbed.starting_screen = "call_history";
        CallHistory.resetCallHistories();
        CallHistoryFragment.viewingWhichHistory = 0;
        // Set by reflection because the field can't be reached directly; START returns the tab to
        // how it is in a fresh process.
        ReflectionHelpers.setStaticField(CallHistoryFragment.class, "currentState", TabFragment.State.START);
    }

    @After
    public void tearDown() {
        MainActivityTabbed.starting_screen = "";
        AppHost.stop();
    }

    private void call(String number, boolean outbound, boolean answered, long time) {
        // Every call goes to user 100 at example.com with an empty name and a 30-second duration;
        // time decides the order, newest first.
        server.history.addCall("example.com", "100", number, "", outbound, answered, time, 30);
    }

    /** Alice's received call (newest), a missed unknown number, an outgoing call to Alice, a missed outgoing one. */
    private void start(boolean chat) throws Exception {
        server = AppHost.startServer(chat);
        // Alice's cell number matches two of the calls, so those rows show her name.
        server.contacts.addContact("example.com", "100", "first_name", "Alice", "last_name", "Smith", "cell_phone", "5551230001");
        call("5551230001", false, true, 4000);
        call("5559870002", false, false, 3000);
        call("5551230001", true, true, 2000);
        call("5554440003", true, false, 1000);
        // This call belongs to extension 101, so it must not appear in user 100's list even though
        // it is the newest.
        server.history.addCall("example.com", "101", "5557770000", "", false, true, 5000, 5);
    }

    private void launch() {
        activity = AppHost.launch().get();
        list = activity.findViewById(R.id.call_history_data_view);
        // Settled after launch so the first load has finished before any row is read.
        AppHost.settle();
    }

    private List<String> rowNames() {
        List<String> names = new ArrayList<>();
        // Counts stop before the footer, so a loading footer isn't read as a call.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            // Each row is built from the adapter with no recycled view, so rows off screen are
            // read too.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.call_history_item_name)).getText().toString());
        }
        return names;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.containerView);
    }

    /** Opens the details of a row of the list shown and returns the option rows' titles. */
    private List<String> openDetails(int position) {
        // The info button opens details; clicking the row itself places a call instead, as
        // tappingRowCallsItsNumber shows.
        list.getAdapter().getView(position, null, list).findViewById(R.id.InfoImageButton).performClick();
        AppHost.settle();
        ViewGroup options = activity.findViewById(R.id.OptionsLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < options.getChildCount(); i++) {
            titles.add(((TextView) options.getChildAt(i).findViewById(R.id.call_history_details_item_title)).getText().toString());
        }
        return titles;
    }

    /** Moves the list to its last call and lets the next frame lay it out. */
    private void scrollToBottom() {
        // Selects the last call row, leaving out the footer, so the list reaches its end the way a
        // user scrolling down would.
        list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        AppHost.settle();
    }

    @Test
    public void tabShowsTheUsersCallsWithContactNames() throws Exception {
        start(false);
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_history_data_parent_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.call_history_loading_view).getVisibility());
        // Newest first by time: 4000, 3000, 2000, 1000. Numbers with no contact come out formatted
        // as (555) ddd-dddd.
        assertEquals(Arrays.asList("Alice Smith", "(555) 987-0002", "Alice Smith", "(555) 444-0003"), rowNames());
    }

    @Test
    public void spinnerSwitchesListAndEmptyText() throws Exception {
        start(false);
        launch();
        Spinner spinner = activity.findViewById(R.id.nav_spinner);
        // Spinner position 0 lists all calls, so filter kind k sits at position k + 1: missed,
        // incoming, then outgoing.
        String[] empty = {"No missed calls", "No incoming calls", "No outgoing calls"};
        // Missed holds only the unanswered inbound 5559870002; the unanswered outbound 5554440003
        // is listed under outgoing.
        String[][] rows = {{"(555) 987-0002"}, {"Alice Smith"}, {"Alice Smith", "(555) 444-0003"}};
        for (int kind = 0; kind < 3; kind++) {
            spinner.setSelection(kind + 1);
            AppHost.settle();
            assertEquals(Arrays.asList(rows[kind]), rowNames());
            // Each filter here has rows, yet its own empty text is already set, ready for when
            // that filter is empty.
            assertEquals(empty[kind], text(R.id.call_history_empty_text));
        }
    }

    @Test
    public void refreshButtonAndPullReadTheHistoryAgain() throws Exception {
        // No calls are seeded, so the tab opens on its empty view.
        server = AppHost.startServer(false);
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_history_empty_view).getVisibility());
        assertEquals("No calls yet", text(R.id.call_history_empty_text));

        // Added on the server after launch, so only the refresh can bring it in.
        call("5559870002", false, false, 3000);
        activity.findViewById(R.id.call_history_empty_button).performClick();
        AppHost.settle();
        assertEquals(Arrays.asList("(555) 987-0002"), rowNames());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_history_data_parent_view).getVisibility());

        call("5554440003", true, false, 4000);
        SwipeRefreshLayout pull = activity.findViewById(R.id.call_history_data_parent_view);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        AppHost.settle();
        // Newest first again: time 4000 comes before 3000.
        assertEquals(Arrays.asList("(555) 444-0003", "(555) 987-0002"), rowNames());
    }

    @Test
    public void filterWithCallsShowsThemAfterAnEmptyOne() throws Exception {
        server = AppHost.startServer(false);
        call("5559870002", false, false, 3000);
        // The filter starts at index 2, which has no row for the one missed inbound call, so
        // launch lands on the empty view.
        CallHistoryFragment.viewingWhichHistory = 2;
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_history_empty_view).getVisibility());
        ((Spinner) activity.findViewById(R.id.nav_spinner)).setSelection(0);
        AppHost.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_history_data_parent_view).getVisibility());
    }

    @Test
    public void bottomOfListReadsNextPageUntilOneAddsNothing() throws Exception {
        server = AppHost.startServer(false);
        for (int i = 0; i < 100; i++) {
            // Numbers 5550010000 to 5550010099 with times 0 to 99 make each of the 100 rows
            // distinct.
            call("55500" + (10000 + i), false, true, i);
        }
        launch();
        // The first page holds fewer than all 100 calls, so paging has to happen.
        assertTrue(CallHistory.myCallHistories.size() < 100);
        // At most 10 scrolls; the footer is expected to go once a page adds nothing new.
        for (int i = 0; i < 10 && list.getFooterViewsCount() > 0; i++) {
            scrollToBottom();
        }
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(100, CallHistory.myCallHistories.size());
        // 100 distinct row names mean no page was added twice.
        assertEquals(100, new HashSet<>(rowNames()).size());

        // Time 200 is newer than every loaded call, so it belongs at the top rather than in a next
        // page; with the footer gone, scrolling down loads nothing more.
        call("5551112222", false, true, 200);
        scrollToBottom();
        assertEquals(100, CallHistory.myCallHistories.size());
    }

    @Test
    public void tappingRowCallsItsNumber() throws Exception {
        start(false);
        launch();
        // Position 1 is the missed unknown number's row; the view argument can be null here.
        list.performItemClick(null, 1, 1);
        AppHost.settle();
        assertEquals("5559870002", IVService.getInstavoipMgr().getRemoteNumber(0));
        assertEquals(CallActivity.class.getName(),
                shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailsOfUnknownNumberOfferCallAndAddContact() throws Exception {
        start(false);
        launch();
        // A number with no contact gets only the call and add options, with no chat or contact
        // option.
        assertEquals(Arrays.asList("Call (555) 987-0002", "Add as new contact"), openDetails(1));
        assertEquals("(555) 987-0002", text(R.id.call_history_details_name));
        // With no contact, the name line carries the formatted number and the number line reads
        // Unknown.
        assertEquals("Unknown", text(R.id.call_history_details_number));
        // The 30 seconds given in call() are shown as m:ss.
        assertEquals("0:30", text(R.id.call_history_details_call_duration));
        assertEquals("Missed call", text(R.id.call_history_details_call_type_text));

        ((ViewGroup) activity.findViewById(R.id.OptionsLayout)).getChildAt(1).performClick();
        AppHost.settle();
        assertTrue(shown() instanceof AddContactFragment);
        // The raw digits are passed on for the new contact.
        assertEquals("5559870002", shown().getArguments().getString("number"));
    }

    @Test
    public void detailsOfContactOfferCallChatAndContact() throws Exception {
        // Starting the server with chat on adds the chat option for a contact.
        start(true);
        launch();
        assertEquals(Arrays.asList("Call Alice Smith", "Chat with Alice Smith", "View contact information"), openDetails(0));
        assertEquals("Alice Smith", text(R.id.call_history_details_name));
        assertEquals("(555) 123-0001", text(R.id.call_history_details_number));

        ((ViewGroup) activity.findViewById(R.id.OptionsLayout)).getChildAt(2).performClick();
        AppHost.settle();
        assertTrue(shown() instanceof ContactDetailsFragment);
        // Alice is the only contact, so her position is 0.
        assertEquals(0, shown().getArguments().getInt("Contact Position"));
    }
}
