/*
 * Shows the user's conversations in a RecyclerView. Each time the view is created, a background
 * read of the message API for the user's domain and extension starts. Its result replaces the
 * contents of one list that the fragment shares with its adapter. The hosting activity is cast to
 * the tap listener when the fragment attaches, and that listener is handed to the adapter to
 * report row taps.
 */
package com.lanralin.snapmobileandroid.fragments.tabs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.adapters.MyChatAndSMSRecyclerViewAdapter;
import com.lanralin.snapmobileandroid.objects.ConversationsList;
import com.lanralin.snapmobileandroid.objects.User;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The Chat & SMS tab: the user's conversations as the API server lists them, newest first. They
 * are read again each time the view is created, e.g. when coming back from a conversation.
 */
public class ChatAndSMSFragment extends Fragment {
    private static final String TAG = "ChatAndSMSFragment";

    /** Told which conversation was tapped; the hosting activity opens it. */
    public interface OnChatAndSMSFragmentInteraction {
        void onChatAndSMSFragmentInteraction(ConversationsList item);
    }

    /**
     * The adapter is built on this same list object, so filling it in onPostExecute and calling
     * notifyDataSetChanged is how new rows reach the screen.
     */
    private final List<ConversationsList> conversations = new ArrayList<>();
    private OnChatAndSMSFragmentInteraction mListener;
    private MyChatAndSMSRecyclerViewAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement OnChatAndSMSFragmentInteraction, or this cast throws
        // ClassCastException during attach.
        mListener = (OnChatAndSMSFragmentInteraction) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_and_sms, container, false);
        RecyclerView list = view.findViewById(R.id.chat_and_sms_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // onAttach has already run by now, so the listener passed here is the host activity.
        adapter = new MyChatAndSMSRecyclerViewAdapter(conversations, mListener);
        list.setAdapter(adapter);
        // Each new view starts a fresh read, and rows from an earlier read stay in the list until
        // it answers.
        new GetConversationsTask().execute();
        return view;
    }

    /** Reads the conversation list from the API server and shows it. */
    private class GetConversationsTask extends AsyncTask<Void, Void, JSONArray> {
        @Override
        protected JSONArray doInBackground(Void... params) {
            // With domain "office" and extension "101" the query is "domain=office&user=101"; the
            // values are joined as they are, without encoding.
            return SNAPApplication.getApiData("message", "read",
                    "domain=" + User.getDomain() + "&user=" + User.getExtension());
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            // A failed read keeps the conversations shown before.
            if (result == null) {
                AppLog.w(TAG, "Conversations could not be read");
                return;
            }
            // Clearing first makes the result replace the old rows rather than add to them.
            conversations.clear();
            try {
                for (int i = 0; i < result.length(); i++) {
                    conversations.add(new ConversationsList(result.getJSONObject(i)));
                }
            } catch (JSONException e) {
                // An unreadable entry ends the loop: the entries before it stay and the rest are
                // dropped. With five entries and index 2 unreadable, rows 0 and 1 show, and the
                // list is still redrawn below.
                AppLog.e(TAG, "Unreadable conversation", e);
            }
            adapter.notifyDataSetChanged();
        }
    }
}
