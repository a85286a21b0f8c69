package com.lanralin.snapmobileandroid.objects;

import android.os.AsyncTask;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.tabs.CallHistoryFragment;
import com.lanralin.snapmobileandroid.utilities.MutableInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One call of the user's history as the API server records it, and the lists the history tab
 * shows: every call, and the calls of each kind.
 */
public class CallHistory {
    private static final String TAG = "CallHistory";

    /** Calls read per request. */
    private static final int PAGE_SIZE = 20;

    public static ArrayList<CallHistory> myCallHistories = new ArrayList<>();
    public static ArrayList<CallHistory> missedHistories = new ArrayList<>();
    public static ArrayList<CallHistory> incomingHistories = new ArrayList<>();
    public static ArrayList<CallHistory> outgoingHistories = new ArrayList<>();

    /** How many calls of the server's history have been read: where the next page starts. */
    private static volatile int readCount = 0;

    /** The caller's name, or the number when the server knows no name. */
    public String name;
    public String number;
    /** Index of the matching contact (see CallHistoryFragment.syncContactNames), -1 for none. */
    public int contactArrayPosition = -1;
    private final boolean outbound;
    private final boolean answered;
    /** Start of the call, seconds since the epoch. */
    private final long time;
    /** Seconds. */
    private final int duration;

    public CallHistory(String name, String number, boolean outbound, boolean answered, long time, int duration) {
        this.number = number;
        this.name = (name == null || name.isEmpty()) ? number : name;
        this.outbound = outbound;
        this.answered = answered;
        this.time = time;
        this.duration = duration;
    }

    public static void resetCallHistories() {
        clearLists();
        readCount = 0;
    }

    private static void clearLists() {
        myCallHistories.clear();
        missedHistories.clear();
        incomingHistories.clear();
        outgoingHistories.clear();
    }

    public String getNumber() {
        return number;
    }

    /** 0 received, 1 made, 2 missed, 3 missed outgoing (not answered by the other side). */
    public int getType() {
        if (outbound) {
            return answered ? 1 : 3;
        }
        return answered ? 0 : 2;
    }

    /** "m:ss", or "h:mm:ss" from one hour on. */
    public String getReadableDuration() {
        int hours = duration / 3600;
        int minutes = duration / 60 % 60;
        int seconds = duration % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    public String getReadableTime() {
        return new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault()).format(new Date(time * 1000));
    }

    public String getReadableType() {
        int[] types = {R.string.call_type_received, R.string.call_type_made,
                R.string.call_type_missed, R.string.call_type_missed_outgoing};
        return AndroidSoftphone.androidSoftphone.getString(types[getType()]);
    }

    /** Adds the call to the list of every call and to the list of its kind. */
    private static void add(CallHistory call) {
        myCallHistories.add(call);
        switch (call.getType()) {
            case 0:
                incomingHistories.add(call);
                break;
            case 2:
                missedHistories.add(call);
                break;
            default:
                outgoingHistories.add(call);
                break;
        }
    }

    /**
     * Reads a page of the history and adds it to the lists, then calls the fragment's onUpdate.
     * params: [0] the CallHistoryFragment, [1] "1" to read from the start (the page replaces the
     * lists) or "0" for the page after the calls read so far. Tasks read one at a time and post
     * their pages in that order, so where the next page starts is counted as each page is read.
     */
    public static class GetCallHistoryTask extends AsyncTask<Object, Void, JSONArray> {
        private CallHistoryFragment fragment;
        private boolean fromStart;

        @Override
        protected JSONArray doInBackground(Object... params) {
            fragment = (CallHistoryFragment) params[0];
            fromStart = "1".equals(params[1]);
            return read(fromStart ? 0 : readCount);
        }

        private JSONArray read(int start) {
            String request = "object=cdr&action=read&format=json"
                    + "&user=" + User.getExtension()
                    + "&domain=" + User.getDomain()
                    + "&start=" + start + "&limit=" + PAGE_SIZE;
            MutableInteger responseCode = new MutableInteger(-1);
            String result = SNAPApplication.getApiData(User.user.getApiHostName(), request, responseCode);
            if (result == null || responseCode.value / 100 != 2) {
                return null;
            }
            try {
                JSONArray page = new JSONArray(result);
                readCount = start + page.length();
                return page;
            } catch (JSONException e) {
                AppLog.e(TAG, "Unreadable call history: " + result, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            // A failed read changes nothing; the fragment still settles its views.
            if (result != null) {
                if (fromStart) {
                    clearLists();
                }
                try {
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject call = result.getJSONObject(i);
                        add(new CallHistory(call.optString("name"), call.getString("number"),
                                "outbound".equals(call.getString("direction")),
                                call.getBoolean("answered"), call.getLong("time"), call.getInt("duration")));
                    }
                } catch (JSONException e) {
                    AppLog.e(TAG, "Bad call history entry", e);
                }
            }
            fragment.onUpdate();
        }
    }
}
