/*
 * Shows one conversation with a phone number and sends new messages to it through the API server's
 * message object. A factory stores the number and name as arguments; onCreate reads the number and
 * sets the toolbar title. onCreateView binds the shared messages list to a MessageAdapter and
 * starts a read. Each MessageTask may send first, then reads the whole conversation, and on the
 * main thread replaces the list's contents and refreshes the adapter.
 */
package com.lanralin.snapmobileandroid.fragments.tabs.details;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.ConversationsList;
import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.utilities.helpers.TimestampHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One conversation: its messages as the API server holds them, oldest first, and a field to send
 * a new one to the same number.
 */
public class ConversationFragment extends Fragment {
    private static final String TAG = "ConversationFragment";
    private static final String ARG_NUMBER = "number";
    private static final String ARG_NAME = "name";

    /**
     * Set in onCreate from the arguments and used by every request, so a fragment must come from
     * forContact or forConversation.
     */
    private String number;
    /**
     * The adapter is built on this same list, so MessageTask only edits the list and notifies the
     * adapter.
     */
    private final List<JSONObject> messages = new ArrayList<>();
    private MessageAdapter adapter;
    private EditText input;

    /** The conversation with the contact, at its first available number. */
    public static ConversationFragment forContact(Contact contact) {
        // The extension wins over work, cell and home; a contact with no number gives an empty
        // remote.
        return newInstance(contact.getFirstAvailableNumber(), contact.getWholeName());
    }

    /** The conversation a row of the Chat & SMS list stands for. */
    public static ConversationFragment forConversation(ConversationsList item) {
        return newInstance(item.getNumber(), item.getContactName());
    }

    /**
     * The framework keeps a fragment's arguments, so number and name survive the fragment being
     * recreated.
     */
    private static ConversationFragment newInstance(String number, String name) {
        ConversationFragment fragment = new ConversationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NUMBER, number);
        args.putString(ARG_NAME, name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        number = getArguments().getString(ARG_NUMBER);
        // Some tabs hide the toolbar title; the conversation shows whom it is with.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The host must be an AppCompatActivity whose support action bar is set.
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getArguments().getString(ARG_NAME));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation, container, false);
        // The messages list outlives the view, so a recreated view shows what was read before
        // until the new read returns.
        adapter = new MessageAdapter(getActivity(), messages);
        ((ListView) view.findViewById(R.id.conversation_messages)).setAdapter(adapter);
        input = view.findViewById(R.id.conversation_input);
        view.findViewById(R.id.conversation_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text goes as typed, empty included; tasks share AsyncTask's default serial
                // executor, so sends and reads finish in the order they start.
                new MessageTask().execute("create", input.getText().toString());
            }
        });
        // Every time the view is created, the conversation is read again.
        new MessageTask().execute("conversation");
        return view;
    }

    /**
     * params: "conversation" reads the messages; "create" and the text sends it, then reads them
     * again. Either way the messages read are shown.
     */
    private class MessageTask extends AsyncTask<String, Void, JSONArray> {
        /**
         * Set on the worker thread in doInBackground and read in onPostExecute, which AsyncTask
         * runs after it on the main thread.
         */
        private boolean sending;

        @Override
        protected JSONArray doInBackground(String... params) {
            // Only the number and the message are URL-encoded; domain and extension go in as
            // stored.
            String base = "domain=" + User.getDomain() + "&user=" + User.getExtension()
                    + "&remote=" + encode(number);
            sending = params[0].equals("create");
            // A null answer to create returns null before any read, so onPostExecute keeps the
            // typed text.
            if (sending && SNAPApplication.getApiData("message", "create",
                    base + "&message=" + encode(params[1])) == null) {
                return null;
            }
            return SNAPApplication.getApiData("message", "conversation", base);
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            // A failed send keeps the typed text, and a failed read the messages shown before.
            if (result == null) {
                AppLog.w(TAG, "Message request failed for " + number);
                return;
            }
            // The text is cleared only when both the send and the read after it returned data.
            if (sending) {
                input.setText("");
            }
            // The read replaces all shown messages; a bad entry stops the loop and leaves those
            // before it, and the adapter is still notified.
            messages.clear();
            try {
                for (int i = 0; i < result.length(); i++) {
                    messages.add(result.getJSONObject(i));
                }
            } catch (JSONException e) {
                AppLog.e(TAG, "Unreadable message", e);
            }
            adapter.notifyDataSetChanged();
        }
    }

    private static String encode(String value) {
        try {
            // Java always supports UTF-8, so the catch is not reached in practice; for example "a
            // b&c" becomes "a+b%26c".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rows of item_message: sent messages on the right, received ones on the left. */
    private static class MessageAdapter extends ArrayAdapter<JSONObject> {
        MessageAdapter(Context context, List<JSONObject> messages) {
            super(context, R.layout.item_message, messages);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // A recycled row is reused as is; gravity, text, colour and time are all set below, so
            // nothing from its last message stays.
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.item_message, parent, false);
            }
            JSONObject message = getItem(position);
            // Only "out" is outbound; any other or missing direction shows as received, on the
            // left.
            boolean outbound = "out".equals(message.optString("direction"));
            ((LinearLayout) row).setGravity(outbound ? Gravity.END : Gravity.START);
            TextView text = row.findViewById(R.id.message_text);
            text.setText(message.optString("message"));
            text.setBackgroundResource(outbound ? R.color.chat_outbound : R.color.chat_inbound);
            ((TextView) row.findViewById(R.id.message_time))
                    .setText(TimestampHelper.getEventTimestamp(message.optLong("timestamp")));
            return row;
        }
    }
}
