/*
 * Supplies the main screen's pager tabs, and their number depends on whether chat is enabled. With
 * chat, positions 0 to 3 give the contacts, voicemail, chat and call history fragments; without
 * it, 0 to 2 give contacts, voicemail and call history. getItem builds a new fragment for the
 * asked position and getCount reads the same flag, so both agree on the page count. Titles are
 * fixed by position for the first three pages only.
 */
package com.lanralin.snapmobileandroid.fragments.adapters;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lanralin.snapmobileandroid.fragments.tabs.CallHistoryFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.VoicemailFragment;
import com.lanralin.snapmobileandroid.objects.User;

public class TabFragmentAdapter extends FragmentPagerAdapter {
    /**
     * The page count with chat. With chat disabled only positions 0 to 2 map to tabs, so there is
     * one page fewer.
     */
    public static int int_items = 4 ;

    public TabFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // The flag is read on every call, the same way getCount reads it, so the position mapping
        // matches the page count.
        if (User.chatEnabled()) {
            switch (position) {
                case 0:
                    return new ContactFragment();
                case 1:
                    return new VoicemailFragment();
                case 2:
                    return new ChatAndSMSFragment();
                case 3:
                    return new CallHistoryFragment();
            }
        } else {
            switch (position) {
                case 0:
                    return new ContactFragment();
                case 1:
                    return new VoicemailFragment();
                case 2:
                    return new CallHistoryFragment();
            }
        }
        // Reached only for a position this mapping lacks; it logs and returns an empty Fragment
        // rather than null.
        Log.wtf("TabFragmentAdapter","Returning undefined fragment!");
        return new Fragment();
    }

    @Override
    public int getCount() {
        // Gives 4 pages with chat and 3 without.
        return User.chatEnabled() ? int_items : int_items - 1;
    }
    @Override
    public CharSequence getPageTitle(int position) {
        // Titles depend on position only: with chat, position 2 is the chat page, without it the
        // call history page, and position 3 gets a null title.
        switch (position){
            case 0 :
                return "Contacts";
            case 1 :
                return "Dialer";
            case 2 :
                return "Inbox";
        }
        return null;
    }
}
