package com.lanralin.instavoip.android.softphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.lanralin.instavoip.android.softphone.dialpad.DialerTextFragment;
import com.lanralin.instavoip.android.softphone.exception.IVServiceNotConnectedException;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.settings.AboutOpenSource;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.details.AddContactFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.details.ContactDetailsFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.details.ConversationFragment;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.ConversationsList;

/**
 * The launcher: the toolbar with its spinner, the tab strip (TabFragment), the dial button and the
 * More overlay. The screens opened from the tabs replace the tab strip and go on the back stack.
 */
public class MainActivityTabbed extends MainActivity implements
        ChatAndSMSFragment.OnChatAndSMSFragmentInteraction {
    private static final String TAG = "MainActivityTabbed";
    /** "call_history" makes TabFragment open on the call history page. */
    public static String starting_screen = "";

    private ExtendedFloatingActionButton fab;
    private View moreLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tabbed);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The first page (contacts) shows the spinner instead of a title; TabFragment switches
        // the title on for the pages that have one.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        fab = (ExtendedFloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(DialerTextFragment.newInstance(false, false, -1, -1));
            }
        });

        moreLayout = findViewById(R.id.more_layout);
        findViewById(R.id.more_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivityTabbed.this, AboutOpenSource.class));
            }
        });

        // A recreated activity gets its TabFragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.containerView, new TabFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_bar_add_contact) {
            showAddContact(new Bundle());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void changeVisibleFab(boolean visible) {
        fab.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Opens the More overlay, or closes it when it is open. */
    public void toggleMoreLayout() {
        TabFragment.moreOpen = moreLayout.getVisibility() != View.VISIBLE;
        moreLayout.setVisibility(TabFragment.moreOpen ? View.VISIBLE : View.GONE);
    }

    /** Places a call to the number through the engine; CallActivity then shows it. */
    public void callNumber(String number) {
        try {
            getService();
            IVService.getInstavoipMgr().placeCall(number);
        } catch (IVServiceNotConnectedException e) {
            AppLog.e(TAG, "Service not connected, cannot call " + number);
        }
    }

    public void showAddContact(Bundle args) {
        Fragment fragment = new AddContactFragment();
        fragment.setArguments(args);
        showFragment(fragment);
    }

    public void showContactDetails(Bundle args) {
        Fragment fragment = new ContactDetailsFragment();
        fragment.setArguments(args);
        showFragment(fragment);
    }

    public void showChat(Contact contact) {
        showFragment(ConversationFragment.forContact(contact));
    }

    @Override
    public void onChatAndSMSFragmentInteraction(ConversationsList item) {
        showFragment(ConversationFragment.forConversation(item));
    }

    /** Shows the screen in place of the tab strip; Back returns to the tabs. */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.containerView, fragment)
                .addToBackStack(null)
                .commit();
    }
}
