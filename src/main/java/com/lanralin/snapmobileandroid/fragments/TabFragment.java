/*
 * Builds the main tab strip and its paging view, and keeps them in step with the toolbar spinner,
 * the action bar title and the activity's floating button. The tabs are contacts, voicemail, an
 * optional chat/SMS tab shown only when User.chatEnabled() is true, call history and More, so More
 * sits at index 4 or 3. Swiping the pager runs onPageSelected, which relabels the active tab,
 * loads that page's spinner entries through setupToolbarSpinner and selects the matching tab.
 * Tapping a tab moves the pager, except for More, which toggles a layout in MainActivityTabbed and
 * goes back to the previous tab. The host activity is cast to both MainActivity and
 * MainActivityTabbed, so it must be both.
 */
package com.lanralin.snapmobileandroid.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanralin.instavoip.android.softphone.MainActivity;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.adapters.TabFragmentAdapter;
import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.utilities.uicomponents.CustomViewPager;

public class TabFragment extends Fragment {

    public enum State {
        START,
        LOADING,
        DATA
    }

    /**
     * Static, so other classes reach the strip and pager through the class; each call to
     * onCreateView replaces them with the views of the newest layout.
     */
    public static TabLayout tabLayout;
    public static CustomViewPager viewPager;
    private static final String TAG = "TabFragment";
    /**
     * Set each time setupToolbarSpinner runs, to the spinner found in the activity, not in this
     * fragment's layout.
     */
    Spinner actions;
    /**
     * Only read here: while it is null, the search action view is not collapsed on tab or page
     * changes.
     */
    public static Menu menu;
    public static boolean moreOpen = false;
    /**
     * With chat enabled, reset to false on every page selection and set true only when the
     * chat/SMS page is selected; the branch without chat never changes it.
     */
    public static boolean showingChat = false;

    public void onCreate(Bundle savedInstanceState, String c) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Returning false lets the menu event go on to other handlers instead of consuming it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.tab_layout, null);
        // Assigns the static fields from the new layout, so any previous instance's views stop
        // being reachable through them.
        tabLayout = (TabLayout) v.findViewById(R.id.tabs);
        viewPager = v.findViewById(R.id.viewpager);
        final int tabTextColor = getActivity().getResources().getColor(R.color.secondary);
        tabLayout.setSelectedTabIndicatorColor(tabTextColor);
        // Keeps up to five pages on each side of the current one alive, so switching tabs does not
        // rebuild their fragments.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(new TabFragmentAdapter(getChildFragmentManager()));
        // Clearing first leaves this listener as the only page listener on the pager.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Scrolling from page 4 leaves the tab indicator where it is; otherwise the
                // indicator follows the swipe offset without animation.
                if (position == 4) return;
                tabLayout.setScrollPosition(position, positionOffset, false);
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 4) return;
                viewPager.setPagingEnabled(true);
                Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
                // Every tab label is cleared so that, after the switch below, only the selected
                // tab shows text.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    tab.setText("");
                }
                Spinner spinner = (Spinner) getActivity().findViewById(R.id.nav_spinner);
                // Page indices shift with the chat tab: with chat, 2 is chat/SMS and 3 is history;
                // without it, 2 is history and 3 is More.
                if (User.chatEnabled()) {
                    showingChat = false; // Will only be true on chat/sms tab.
                    switch (position) {
                        case 0:
                            if (spinner != null) spinner.setVisibility(View.VISIBLE);
                            ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
                            ((MainActivityTabbed) getActivity()).changeVisibleFab(true);
                            setupToolbarSpinner(toolbar, R.array.contact_array);
                            tabLayout.getTabAt(position).setText(R.string.title_contacts);
                            break;
                        case 1:
                            if (spinner != null) spinner.setVisibility(View.VISIBLE);
                            ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
                            ((MainActivityTabbed) getActivity()).changeVisibleFab(true);
                            setupToolbarSpinner(toolbar, R.array.voicemail_array);
                            tabLayout.getTabAt(position).setText(R.string.title_voicemail);
                            break;
                        case 2:
                            // The chat/SMS page hides the spinner and the floating button and
                            // shows the action bar title instead.
                            if (spinner != null) spinner.setVisibility(View.GONE);
                            ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
                            ((MainActivity) getActivity()).getSupportActionBar().setTitle("");
                            ((MainActivity) getActivity()).getSupportActionBar().setTitle(User.getChatAndSmsResource());
                            ((MainActivityTabbed) getActivity()).changeVisibleFab(false);
                            showingChat = true;
                            setupToolbarSpinner(toolbar, R.array.chat_and_sms_array);
                            tabLayout.getTabAt(position).setText(User.getChatAndSmsResource());
                            break;
                        case 3:
                            if (spinner != null) spinner.setVisibility(View.VISIBLE);
                            ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
                            ((MainActivityTabbed) getActivity()).changeVisibleFab(true);
                            setupToolbarSpinner(toolbar, R.array.call_history_array);
                            tabLayout.getTabAt(position).setText(R.string.tab_bar_history);
                            break;
                        case 4:
                            if (spinner != null) spinner.setVisibility(View.GONE);
                            ((MainActivityTabbed) getActivity()).changeVisibleFab(true);
                            ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
                            ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_more);
                            setupToolbarSpinner(toolbar, R.array.more_array);
                            tabLayout.getTabAt(position).setText(R.string.title_more);
                            break;
                    }
                    // Keeps the tab strip in step when the page changed by a swipe; the tab
                    // listener then sets the pager to the page it is already on.
                    tabLayout.getTabAt(position).select();
                } else {
                    ((MainActivityTabbed) getActivity()).changeVisibleFab(true);
                    switch (position) {
                        case 0:
                            if (spinner != null) spinner.setVisibility(View.VISIBLE);
                            ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
                            setupToolbarSpinner(toolbar, R.array.contact_array);
                            tabLayout.getTabAt(position).setText(R.string.title_contacts);
                            break;
                        case 1:
                            if (spinner != null) spinner.setVisibility(View.VISIBLE);
                            ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
                            setupToolbarSpinner(toolbar, R.array.voicemail_array);
                            tabLayout.getTabAt(position).setText(R.string.title_voicemail);
                            break;
                        case 2:
                            if (spinner != null) spinner.setVisibility(View.VISIBLE);
                            ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
                            setupToolbarSpinner(toolbar, R.array.call_history_array);
                            tabLayout.getTabAt(position).setText(R.string.tab_bar_history);
                            break;
                        case 3:
                            if (spinner != null) spinner.setVisibility(View.GONE);
                            ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
                            ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_more);
                            setupToolbarSpinner(toolbar, R.array.more_array);
                            tabLayout.getTabAt(position).setText(R.string.title_more);
                            break;
                    }
                    // At position 3 this selects the More tab, so the tab listener reselects the
                    // previous tab and toggles the More layout.
                    tabLayout.getTabAt(position).select();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Tabs are rebuilt on each view creation, so the tab count follows the current
        // User.chatEnabled() value: five with chat, four without.
        tabLayout.removeAllTabs();

        Drawable icon1 = getResources().getDrawable(R.drawable.ic_ns_contacts_orange);
        Drawable icon2 = getResources().getDrawable(R.drawable.ic_ns_voicemail_orange);
        Drawable icon3 = getResources().getDrawable(R.drawable.ic_ns_chat_orange);
        Drawable icon4 = getResources().getDrawable(R.drawable.ic_ns_call_history_orange);
        Drawable icon5 = getResources().getDrawable(R.drawable.ic_ns_more_orange);
        icon1.setColorFilter(getResources().getColor(R.color.secondary), PorterDuff.Mode.SRC_ATOP);
        icon2.setColorFilter(getResources().getColor(R.color.secondary), PorterDuff.Mode.SRC_ATOP);
        icon3.setColorFilter(getResources().getColor(R.color.secondary), PorterDuff.Mode.SRC_ATOP);
        icon4.setColorFilter(getResources().getColor(R.color.secondary), PorterDuff.Mode.SRC_ATOP);
        icon5.setColorFilter(getResources().getColor(R.color.secondary), PorterDuff.Mode.SRC_ATOP);

        //Contacts
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_contact));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_voicemail));
        // Adding the chat tab only when enabled moves history and More up by one, which is why
        // More is checked at index 4 or 3 below.
        if (User.chatEnabled()) tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_chat_and_sms));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_call_history));
        //More
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_more));
        // Page 0 is shown first without a page-selected callback, so its label is set here.
        tabLayout.getTabAt(0).setText(R.string.title_contacts);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Set by onTabUnselected, which the tab layout calls for the outgoing tab before
            // onTabSelected for the new one, so on a More tap it holds the tab to return to.
            int lastTab = 0;

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // More is the last tab: index 4 with the chat tab, 3 without it.
                int moreSelection = (User.chatEnabled()) ? 4 : 3;
                if (tab.getPosition() == moreSelection) {  // More tab - Opens more layout on tap instead of going to the fragment
                    // Selecting the previous tab runs this listener again with a normal tab, which
                    // moves the pager back to that page.
                    TabFragment.tabLayout.getTabAt(lastTab).select();
                    ((MainActivityTabbed) getActivity()).toggleMoreLayout();
                } else {
                    // Any open search view is collapsed before the page changes.
                    if (menu != null && menu.findItem(R.id.action_bar_search) != null)
                        menu.findItem(R.id.action_bar_search).collapseActionView();
                    TabFragment.viewPager.setCurrentItem(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                lastTab = tab.getPosition();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The spinner starts with the contacts entries to match page 0.
        setupToolbarSpinner(toolbar, R.array.contact_array);

        // Only the value call_history changes the start page: index 3 with the chat tab, 2 without
        // it.
        if (!"".equals(MainActivityTabbed.starting_screen) &&
                MainActivityTabbed.starting_screen.equals("call_history")) {
            // This will advance to call history
            if (User.chatEnabled()) viewPager.setCurrentItem(3);
            else viewPager.setCurrentItem(2);
        }

        return v;

    }

    /**
     * Collapses the search view and gives the activity's nav_spinner a new adapter built from the
     * string array arrayId. The activity must contain nav_spinner, since it is used here without a
     * null check.
     */
    public void setupToolbarSpinner(Toolbar toolbar, int arrayId) {

        if (menu != null && menu.findItem(R.id.action_bar_search) != null)
        menu.findItem(R.id.action_bar_search).collapseActionView();

        actions = (Spinner) getActivity().findViewById(R.id.nav_spinner);

        // The last array entry is hidden from the list and shown as the label of the first item
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_toolbar, this.getResources().getStringArray(arrayId)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                // Only the closed spinner's view for the first item is relabelled; the dropdown
                // rows come from getDropDownView, which is not overridden, so they keep their own
                // text.
                if (position == 0) {
                    TextView text = (TextView) v.findViewById(android.R.id.text1);
                    // getItem reads the full array while getCount is one short, so this returns
                    // the hidden last entry: for entries A, B, C, Label, getCount is 3 and the
                    // closed spinner shows Label while A is selected.
                    text.setText(getItem(getCount()));
                }
                return v;
            }

            @Override
            public int getCount() {
                int count = super.getCount();
                // Drops the last entry from the list; an empty array stays at 0 rather than going
                // to -1.
                return count == 0 ? count : count - 1;
            }

        };

        // Dropdown rows use their own layout, separate from spinner_toolbar used for the closed
        // spinner.
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        actions.setAdapter(spinnerArrayAdapter);
    }
}
