package com.lanralin.snapmobileandroid.fragments.tabs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.fragments.adapters.ContactAdapter;
import com.lanralin.snapmobileandroid.objects.PhoneContact;
import com.lanralin.snapmobileandroid.objects.ServerContact;

import org.json.JSONArray;

import java.util.Collections;

/**
 * The Contacts tab: the server's contacts or the phone's, as the toolbar spinner picks. A row tap
 * opens the contact's details.
 */
public class ContactFragment extends Fragment implements AdapterView.OnItemClickListener
{
    public static final String TAG = "ContactFragment";

    /** Values match the nav spinner positions (contact_array). */
    public static final int SERVER_CONTACTS = 0;
    public static final int PHONE_CONTACTS = 1;
    /** Static so the chosen list survives view and fragment recreation. */
    public static int viewingWhichContacts = SERVER_CONTACTS;

    public static ContactAdapter serverAdapter;
    public static ContactAdapter phoneAdapter;
    public static AsyncTask<Object, Void, JSONArray> serverContactsTask;

    private static ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The adapters show the shared static lists, so positions in them are positions in
        // ServerContact.serverContacts and PhoneContact.myPhoneContacts (while unfiltered).
        serverAdapter = new ContactAdapter(getActivity(), ServerContact.serverContacts);
        phoneAdapter = new ContactAdapter(getActivity(), PhoneContact.myPhoneContacts);
        PhoneContact.getContacts(getActivity());
        phoneAdapter.notifyDataSetChanged();
        onUpdate(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.main_tabs_menu, menu);
        TabFragment.menu = menu;
        SearchView searchView = (SearchView) menu.findItem(R.id.action_bar_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                filter(newText);
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        listView = (ListView) view.findViewById(R.id.contact_list);
        listView.setOnItemClickListener(this);
        showList();
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The first page is made visible before it is attached, when setUserVisibleHint cannot
        // reach the activity yet.
        if (getUserVisibleHint())
            fragmentVisible();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getActivity() != null)
            fragmentVisible();
    }

    /** Makes the toolbar spinner pick this tab's list. */
    public void fragmentVisible()
    {
        Spinner spinner_nav = (Spinner) getActivity().findViewById(R.id.nav_spinner);
        spinner_nav.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if (viewingWhichContacts == position)
                    return;
                viewingWhichContacts = position;
                if (position == PHONE_CONTACTS)
                {
                    // The address book may have changed since it was last read.
                    PhoneContact.getContacts(getActivity());
                    phoneAdapter.notifyDataSetChanged();
                }
                showList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent){}
        });
        if (viewingWhichContacts != SERVER_CONTACTS)
            spinner_nav.setSelection(viewingWhichContacts);
    }

    private static void showList()
    {
        if (listView != null)
            listView.setAdapter(viewingWhichContacts == PHONE_CONTACTS ? phoneAdapter : serverAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Bundle args = new Bundle();
        args.putInt("Contact Position", position);
        args.putBoolean("serverContact", viewingWhichContacts != PHONE_CONTACTS);
        ((MainActivityTabbed) getActivity()).showContactDetails(args);
    }

    /**
     * reload true: drops the server contacts and reads them again from the first page. false: a
     * page has arrived (GetServerContacts); it is shown, and while every page so far came full
     * (100 each) the next one is read.
     */
    public static void onUpdate(boolean reload)
    {
        if (reload)
        {
            ServerContact.resetServerContacts();
            if (serverAdapter != null)
                serverAdapter.notifyDataSetChanged();
            serverContactsTask = new ServerContact.GetServerContacts().execute();
            return;
        }

        int size = ServerContact.serverContacts.size();
        Collections.sort(ServerContact.serverContacts);
        if (serverAdapter != null)
            serverAdapter.notifyDataSetChanged();
        // Call history entries point into the contact list by position, which has just changed.
        CallHistoryFragment.syncContactNames(true);

        if (size > 0 && size == ServerContact.timesRun * 100)
            serverContactsTask = new ServerContact.GetServerContacts().execute();
    }

    /**
     * Runs AddUpDelServerContact with params (create, delete, or an update as delete then create)
     * and reads the server contacts again once it is done.
     */
    public static void changeServerContact(Object... params)
    {
        new ServerContact.AddUpDelServerContact()
        {
            @Override
            protected void onPostExecute(Void result)
            {
                // An update's create is queued (on the same serial executor) before this runs, so
                // the read comes after it.
                onUpdate(true);
            }
        }.execute(params);
    }

    /** Filters both lists by name or number; an empty query shows everything again. */
    public static void filter(String query)
    {
        if (serverAdapter != null)
            serverAdapter.getFilter().filter(query);
        if (phoneAdapter != null)
            phoneAdapter.getFilter().filter(query);
    }
}
