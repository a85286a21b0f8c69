/*
 * Shows the app's call history in one list that can be switched between all, missed, incoming and
 * outgoing calls, backed by static lists on CallHistory and one static adapter per filter. Fetches
 * run through CallHistory.GetCallHistoryTask, started by this fragment. onUpdate then checks how
 * large the shared list has grown, may start more fetches, and moves a static state from START
 * through LOADING to DATA. refreshStateUI turns that state into visibility of the list, empty and
 * loading views. Views, adapters, state and the chosen filter are all static, so static helpers
 * and other instances see the same values.
 */
package com.lanralin.snapmobileandroid.fragments.tabs;

import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.fragments.adapters.CallHistoryAdapter;
import com.lanralin.snapmobileandroid.fragments.tabs.details.CallHistoryDetailsFragment;
import com.lanralin.snapmobileandroid.objects.CallHistory;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.PhoneContact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.utilities.uicomponents.LazyListView;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Acts as the list's endless-scroll listener, as the click listener for row buttons and as the
 * row-tap handler that places a call.
 */
public class CallHistoryFragment extends Fragment implements LazyListView.EndlessListener, View.OnClickListener, AdapterView.OnItemClickListener
{
    public static final String TAG = "CallHistoryFragment";

    private Tracker mTracker;

    /**
     * Static, so it outlives one fragment instance; a recreated fragment that finds it past START
     * does not start the first fetch again.
     */
    private static TabFragment.State currentState = TabFragment.State.START;
    /**
     * Index of the selected filter, matching ALL_CALLS through OUTBOUND_CALLS and the host
     * spinner's positions; public and static so a later onCreateView can restore it.
     */
    public static int viewingWhichHistory = 0;
    /**
     * Only used to build the analytics screen name when the filter changes.
     */
    private String historyPage = "";
    private boolean visibleBeforeAttach;
    /**
     * Counts follow-up fetches started by loadData and onUpdate together; onUpdate stops after 3
     * and loadData after 15, and only resetCallHistory sets it back to zero.
     */
    private int timesUpdated = 0;
    /**
     * Size of the full list taken when loadData runs, so onUpdate can tell whether the last fetch
     * added any entries.
     */
    private int lastSize = 0;

    /**
     * These values double as spinner positions and as the "viewing" argument passed to the details
     * screen.
     */
    public static final int ALL_CALLS = 0;
    public static final int MISSED_CALLS = 1;
    public static final int INCOMING_CALLS = 2;
    public static final int OUTBOUND_CALLS = 3;

    /**
     * Static so static methods such as refreshStateUI can reach them; each onCreateView overwrites
     * them with the newest inflated views.
     */
    private static SwipeRefreshLayout dataParentView;
    private static LazyListView dataView;
    private static View loadingView;
    private static View emptyView;
    private TextView emptyText;

    /**
     * True while a pull-to-refresh is running, so refreshStateUI does not also show the
     * full-screen loading view.
     */
    private static boolean swipeToRefresh = false;

    /**
     * Latest task started; loadData and resetCallHistory check its status to avoid starting a
     * fetch while one is running.
     */
    public static AsyncTask<Object, Void, JSONArray> callHistoryTask;

    /**
     * Rebuilt in every onCreate over the same static lists, so all four always show CallHistory's
     * current data.
     */
    public static CallHistoryAdapter allAdapter;
    public static CallHistoryAdapter missedAdapter;
    public static CallHistoryAdapter incomingAdapter;
    public static CallHistoryAdapter outgoingAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Only the first creation while the state is still START starts the initial fetch and
        // moves to LOADING.
        if (currentState == TabFragment.State.START)
        {
            callHistoryTask = new CallHistory.GetCallHistoryTask().execute(this,"1");
            updateState(TabFragment.State.LOADING);
        }

        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
        historyPage = "All";

        // Built here rather than in onCreateView because onCreateView and the static helpers need
        // them already in place.
        allAdapter = new CallHistoryAdapter(getActivity(), CallHistory.myCallHistories, this);
        missedAdapter = new CallHistoryAdapter(getActivity(), CallHistory.missedHistories, this);
        incomingAdapter = new CallHistoryAdapter(getActivity(), CallHistory.incomingHistories, this);
        outgoingAdapter = new CallHistoryAdapter(getActivity(), CallHistory.outgoingHistories, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_call_history, container, false);

        dataParentView = (SwipeRefreshLayout) view.findViewById(R.id.call_history_data_parent_view);
        dataView = (LazyListView) view.findViewById(R.id.call_history_data_view);
        loadingView = view.findViewById(R.id.call_history_loading_view);
        emptyView = view.findViewById(R.id.call_history_empty_view);
        emptyText = (TextView) view.findViewById(R.id.call_history_empty_text);
        // The empty view's button clears all data and starts again from scratch through
        // resetCallHistory.
        Button emptyRefreshButton = (Button) view.findViewById(R.id.call_history_empty_button);
        emptyRefreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                resetCallHistory();
            }
        });

        dataParentView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Set before the fetch starts so a LOADING state in the meantime keeps the
                // full-screen loading view hidden.
                swipeToRefresh = true;
                refreshCallHistory();
            }
        });

        // The fragment itself becomes the list's endless listener, so the list calls loadData; row
        // taps go to onItemClick.
        dataView.setLoadingView(R.layout.loading_layout);
        dataView.setListener(this);
        dataView.setOnItemClickListener(this);

        // Restore the data view to the activity's last state
        switch (CallHistoryFragment.viewingWhichHistory)
        {
            case ALL_CALLS:
                dataView.setAdapter(allAdapter);
                emptyText.setText(R.string.no_call_history_all_message);
                break;
            case MISSED_CALLS:
                dataView.setAdapter(missedAdapter);
                emptyText.setText(R.string.no_call_history_missed_message);
                break;
            case INCOMING_CALLS:
                dataView.setAdapter(incomingAdapter);
                emptyText.setText(R.string.no_call_history_incoming_message);
                break;
            case OUTBOUND_CALLS:
                dataView.setAdapter(outgoingAdapter);
                emptyText.setText(R.string.no_call_history_outgoing_message);
                break;
            // An unknown saved index falls back to showing all calls.
            default:
                dataView.setAdapter(allAdapter);
                emptyText.setText(R.string.no_call_history_all_message);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.main_tabs_menu, menu);
        // The inflated menu is kept on TabFragment so other code can reach the shared tab menu.
        TabFragment.menu = menu;

        MenuItem searchMenuItem = menu.findItem(R.id.action_bar_search);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = null;

        // Either item may be absent from the inflated menu, so each step is guarded by a null
        // check.
        if (searchMenuItem != null)
        {
            // Search is hidden on this tab, but the listener below is still attached to the view.
            searchMenuItem.setVisible(false);
            searchView = (SearchView) searchMenuItem.getActionView();
        }
        if (searchView != null)
        {
            searchView.setVisibility(View.GONE);

            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

            SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextChange(String newText)
                {
                    // this is your adapter that will be filtered
                    allAdapter.getFilter().filter(newText);
                    // All four adapters get the same text so switching filters keeps the search
                    // applied; the later refreshStateUI checks each adapter's filtered count.
                    missedAdapter.getFilter().filter(newText);
                    incomingAdapter.getFilter().filter(newText);
                    outgoingAdapter.getFilter().filter(newText);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    Log.i(TAG, "onQueryTextSubmit" + query);

                    return true;
                }
            };
            searchView.setOnQueryTextListener(textChangeListener);
        }

        // The add-contact action does not apply to call history, so it is hidden when present.
        MenuItem item = menu.findItem(R.id.action_bar_add_contact);
        if (item != null)
            item.setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void loadData()
    {
        // Snapshot taken before the next fetch; onUpdate compares against it to detect a fetch
        // that added nothing.
        lastSize = CallHistory.myCallHistories.size();
        // A fetch starts only when a task exists and is not running; with no task at all it falls
        // through to the abort log.
        if (callHistoryTask != null &&
                callHistoryTask.getStatus() != AsyncTask.Status.RUNNING)
        {
            // Caps follow-up fetches at 15; for example, with timesUpdated at 14 this starts one
            // more fetch and sets it to 15, and the next call swaps the footer.
            if (timesUpdated < 15)
            {
                timesUpdated++;
                callHistoryTask = new CallHistory.GetCallHistoryTask().execute(this,"0");
                return;
            }
        }
        Log.d(TAG, "Too many tasks in the Call History Fragment. Aborting");
        // The footer is swapped for the finished layout only when the cap is reached, not when a
        // task is just busy.
        if (timesUpdated >= 15)
        {
            Log.e(TAG, "Removing Loading View");
            dataView.removeLoadingView();
            dataView.setLoadingView(R.layout.loading_finished_layout);
        }
    }

    public void onUpdate()
    {
        // Always measured on the full list, whichever filter is shown.
        int currentSize = CallHistory.myCallHistories.size();

        // Any data at all ends the refresh spinner and moves to DATA.
        if (currentSize > 0)
        {
            swipeToRefresh = false;
            if (dataParentView != null)
                dataParentView.setRefreshing(false);
            updateState(TabFragment.State.DATA);
        }

        // Same size as when loadData ran, and not empty: the last fetch added nothing, so the
        // footer is removed and endless fetching is stopped. For example, lastSize 40 and
        // currentSize 40 reaches here; 40 and 60 does not.
        if (lastSize == currentSize && currentSize != 0)
        {
            dataView.removeLoadingView();
            dataView.dontFetchData();
            dataView.smoothScrollBy(-120, 0);    /* It has to be set to a small number or else it will be stuck forever */

            swipeToRefresh = false;
            if (dataParentView != null)
                dataParentView.setRefreshing(false);
            updateState(TabFragment.State.DATA);
        }

        Log.i(TAG, "Times updated: " + timesUpdated + " currentSize: "+ currentSize);
        // Up to three extra fetches fill the first screen while fewer than 50 entries exist. For
        // example, at 20 entries with timesUpdated 0 this fetches and sets it to 1; by
        // timesUpdated 3, or at 50 entries, the else branch runs.
        if (timesUpdated < 3 && currentSize < 50)
        {
            Log.i(TAG, "Times updated <3, fetching call history again.");
            callHistoryTask = new CallHistory.GetCallHistoryTask().execute(this,"0");
            timesUpdated++;
        }
        else
        {
            // Final pass: the refresh ends, the state goes to DATA and the empty view is attached
            // to the list.
            swipeToRefresh = false;
            if (dataParentView != null)
                dataParentView.setRefreshing(false);
            updateState(TabFragment.State.DATA);
            dataView.setEmptyView(emptyView);

            // With no entries at all the footer and endless fetching are stopped so the empty view
            // stays up; failures are only printed.
            if (currentSize == 0)
            {
                try
                {
                    dataView.removeLoadingView();
                    dataView.dontFetchData();
                    dataView.smoothScrollBy(-120, 0);    /* It has to be set to a small number or else it will be stuck forever */
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Newly fetched entries still at index -1 get contact names before the list redraws.
        syncContactNames(false);
    }

    /**
     * Check here whenever something inside the ListView has been clicked.
     * @param v the clicked view
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // The tag carries the row position as a decimal string.
            case R.id.InfoImageButton:
                //A click on the info icon has been made.
                //Check that the user hasn't reached the end of the list that has loading in it.
                if (CallHistory.myCallHistories.size() != Integer.parseInt(v.getTag().toString()))
                {
                    // A position equal to the full list's size is the trailing loading row, so it
                    // opens nothing.
                    int position = Integer.parseInt(v.getTag().toString());

                    CallHistoryDetailsFragment callHistoryDetailsFragment = new CallHistoryDetailsFragment();
                    Bundle args = new Bundle();
                    // The details screen gets the row position and the current filter, so it can
                    // read the entry from the matching list.
                    args.putInt("position", position);
                    args.putInt("viewing", CallHistoryFragment.viewingWhichHistory);
                    callHistoryDetailsFragment.setArguments(args);

                    // Added to the back stack, so Back returns to this list.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.containerView, callHistoryDetailsFragment, "CHDetailsFragment")
                            .addToBackStack(null)
                            .commit();
                }
                break;
        }
    }

    /**
     * This method keeps the contact name with each call history object properly synced up.
     *
     * @param resetArrayPosition whether to re-match entries that already have a contact
     */
    public static void syncContactNames(boolean resetArrayPosition)
    {
        // Runs through every entry in place; each contact list is scanned linearly for each entry.
        ArrayList<CallHistory> callHistories = CallHistory.myCallHistories;
        for (int i = 0; i < callHistories.size(); i++)
        {
            boolean foundCallHistory = false;
            CallHistory callHistory = callHistories.get(i);

            //If the number was found in ServerContact activity then use that,
            // otherwise check the phone contact activity
            if (callHistory.contactArrayPosition == -1 || resetArrayPosition)
            {
                // Server contacts are checked first, and the first match wins; the stored index
                // alone does not say which of the two lists it came from.
                for (int j = 0; j < ServerContact.serverContacts.size(); j++)
                {
                    Contact serverContact = ServerContact.serverContacts.get(j);
                    if (serverContact.compareCallHistory(callHistory))
                    {
                        foundCallHistory = true;
                        callHistory.contactArrayPosition = j;
                        callHistory.name = serverContact.getWholeName();
                        break;
                    }
                }

                //Didn't find it on the server, check Phone Contacts.
                if (!foundCallHistory)
                {
                    // Reached only when no server contact matched; an entry that matches neither
                    // list keeps its previous index and name.
                    for (int j = 0; j < PhoneContact.myPhoneContacts.size(); j++)
                    {
                        Contact phoneContact = PhoneContact.myPhoneContacts.get(j);
                        if (phoneContact.compareCallHistory(callHistory))
                        {
                            callHistory.contactArrayPosition = j;
                            callHistory.name = phoneContact.getWholeName();
                            break;
                        }
                    }
                }
            }
        }
        // Views may not exist yet, since this static method can run before onCreateView.
        if (dataView != null)
            dataView.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The guard uses the full list's size even when a filtered adapter is shown.
        if (CallHistory.myCallHistories.size() > position)
        {
            CallHistoryAdapter selectedAdapter;
            // Picks the adapter the position refers to; the same spinner index decides the empty
            // text.
            switch (viewingWhichHistory)
            {
                case ALL_CALLS:
                    selectedAdapter = allAdapter;
                    emptyText.setText(R.string.no_call_history_all_message);
                    break;
                case MISSED_CALLS:
                    selectedAdapter = missedAdapter;
                    // The missed filter also calls loadData here, which may start another fetch
                    // under the 15-fetch cap.
                    loadData();
                    emptyText.setText(R.string.no_call_history_missed_message);
                    break;
                case INCOMING_CALLS:
                    selectedAdapter = incomingAdapter;
                    emptyText.setText(R.string.no_call_history_incoming_message);
                    break;
                case OUTBOUND_CALLS:
                    selectedAdapter = outgoingAdapter;
                    emptyText.setText(R.string.no_call_history_outgoing_message);
                    break;
                default:
                    selectedAdapter = allAdapter;
                    emptyText.setText(R.string.no_call_history_all_message);
                    break;
            }

            // getItem is called twice, and both calls read the same adapter and position.
            if (selectedAdapter.getItem(position) != null)
            {
                // The host must be MainActivityTabbed, or the cast throws ClassCastException.
                String number = selectedAdapter.getItem(position).number;
                ((MainActivityTabbed) getActivity()).callNumber(number);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        // A hint that arrives before attachment is kept in visibleBeforeAttach for onResume.
        super.setUserVisibleHint(isVisibleToUser);
        // The first page is made visible before it is attached; onResume shows it then.
        visibleBeforeAttach = isVisibleToUser && getActivity() == null;
        if (isVisibleToUser && getActivity() != null)
        {
            //do when fragment display
            fragmentVisible();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Cleared before the call, so later resumes do not run the setup again.
        if (visibleBeforeAttach)
        {
            visibleBeforeAttach = false;
            fragmentVisible();
        }
    }

    public void fragmentVisible()
    {
        // The spinner lives in the host activity; every call installs a new listener that replaces
        // the one before.
        final Spinner spinner_nav = (Spinner) getActivity().findViewById(R.id.nav_spinner);
        spinner_nav.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The early return also catches the callback caused by the restoring setSelection
                // below, since the index already matches.
                if (viewingWhichHistory == position)
                {
                    //return here because the user viewing the same type as before.
                    return;
                }
                // Stored before the switch, so a position beyond OUTBOUND_CALLS changes no adapter
                // and leaves refreshStateUI with no matching case.
                viewingWhichHistory = position;
                switch (position)
                {
                    case ALL_CALLS:
                        dataView.setAdapter(allAdapter);
                        historyPage = "All";
                        Log.i(TAG, "Setting screen name: " + historyPage + " Call History");
                        mTracker.setScreenName(historyPage + " Call History Screen");
                        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                        emptyText.setText(R.string.no_call_history_all_message);
                        break;
                    case MISSED_CALLS:
                        // Missed also calls loadData before switching, which may start another
                        // fetch under the 15-fetch cap.
                        loadData();
                        dataView.setAdapter(missedAdapter);
                        historyPage = "Missed";
                        Log.i(TAG, "Setting screen name: " + historyPage + " Call History");
                        mTracker.setScreenName(historyPage + " Call History Screen");
                        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                        emptyText.setText(R.string.no_call_history_missed_message);
                        break;
                    case INCOMING_CALLS:
                        dataView.setAdapter(incomingAdapter);
                        historyPage = "Incoming";
                        Log.i(TAG, "Setting screen name: " + historyPage + " Call History");
                        mTracker.setScreenName(historyPage + " Call History Screen");
                        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                        emptyText.setText(R.string.no_call_history_incoming_message);
                        break;
                    case OUTBOUND_CALLS:
                        dataView.setAdapter(outgoingAdapter);
                        historyPage = "Outgoing";
                        Log.i(TAG, "Setting screen name: " + historyPage + " Call History");
                        mTracker.setScreenName(historyPage + " Call History Screen");
                        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                        emptyText.setText(R.string.no_call_history_outgoing_message);
                        break;
                }
                // The new filter may have entries where the old one had none, or the reverse.
                refreshStateUI();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent){}

        });
        // Restores the spinner to the saved filter; for ALL_CALLS it is left as is.
        if (viewingWhichHistory != ALL_CALLS)
            spinner_nav.setSelection(viewingWhichHistory);

        // Each time the tab becomes visible a new fetch starts, regardless of any running task or
        // the update counters.
        callHistoryTask = new CallHistory.GetCallHistoryTask().execute(this,"1");

        // Syncs the views with the current state and filter right away, without waiting for the
        // fetch.
        refreshStateUI();
    }

    /**
     * Static entry point so code without this fragment can redraw the list; does nothing before
     * onCreateView and only prints any exception.
     */
    public static void listViewNotifyDataSetChanged()
    {
        try
        {
            if (dataView != null)
                dataView.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Redraws only on a real change; passing the current state again does nothing.
     */
    private static void updateState(TabFragment.State newState)
    {
        if (currentState != newState)
        {
            currentState = newState;
            refreshStateUI();
        }
    }

    /**
     * Holds the rule that at most one of list, empty view and loading view is visible for the
     * current state.
     */
    private static void refreshStateUI()
    {
        // Returns early before onCreateView has run, so state can change with no views yet.
        if (dataView == null || emptyView == null || loadingView == null)
            return;

        switch (currentState)
        {
            case START:
            case LOADING:
                dataParentView.setVisibility(View.GONE);
                dataView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                // During pull-to-refresh the swipe layout's own spinner is relied on instead.
                if (!swipeToRefresh)
                    loadingView.setVisibility(View.VISIBLE);
                break;

            case DATA:
                // In DATA the shown view depends on the selected adapter's count, which reflects
                // any active search filter, not the full list.
                switch (viewingWhichHistory)
                {
                    case ALL_CALLS:
                        // All calls
                        if(allAdapter.getCount() > 0)
                        {
                            dataParentView.setVisibility(View.VISIBLE);
                            dataView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            loadingView.setVisibility(View.GONE);
                        }
                        else
                        {
                            dataParentView.setVisibility(View.GONE);
                            dataView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.GONE);
                        }
                        break;

                    case MISSED_CALLS:
                        if(missedAdapter.getCount() > 0)
                        {
                            dataParentView.setVisibility(View.VISIBLE);
                            dataView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            loadingView.setVisibility(View.GONE);
                        }
                        else
                        {
                            dataParentView.setVisibility(View.GONE);
                            dataView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.GONE);
                        }
                        break;

                    case INCOMING_CALLS:
                        if(incomingAdapter.getCount() > 0)
                        {
                            dataParentView.setVisibility(View.VISIBLE);
                            dataView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            loadingView.setVisibility(View.GONE);
                        }
                        else
                        {
                            dataParentView.setVisibility(View.GONE);
                            dataView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.GONE);
                        }
                        break;

                    case OUTBOUND_CALLS:
                        if(outgoingAdapter.getCount() > 0)
                        {
                            dataParentView.setVisibility(View.VISIBLE);
                            dataView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            loadingView.setVisibility(View.GONE);
                        }
                        else
                        {
                            dataParentView.setVisibility(View.GONE);
                            dataView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.GONE);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Starts a fetch without resetting the counters, the lists or the state; onUpdate later ends
     * the swipe spinner.
     */
    void refreshCallHistory()
    {
        callHistoryTask = new CallHistory.GetCallHistoryTask().execute(this,"1");
    }

    /**
     * Starts from scratch: clears the stored lists and counters, then shows the loading view.
     */
    void resetCallHistory()
    {
        // While a task is running the call is ignored, so repeated taps cannot stack fetches.
        if (callHistoryTask == null || callHistoryTask.getStatus() != AsyncTask.Status.RUNNING)
        {
            timesUpdated = 0;
            lastSize = 0;
            // Runs before the new fetch, so the next onUpdate counts from an empty list.
            CallHistory.resetCallHistories();
            callHistoryTask = new CallHistory.GetCallHistoryTask().execute(this,"0");
            updateState(TabFragment.State.LOADING);
        }
    }
}
