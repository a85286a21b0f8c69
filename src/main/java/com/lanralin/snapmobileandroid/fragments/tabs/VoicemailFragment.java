package com.lanralin.snapmobileandroid.fragments.tabs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.objects.Voicemail;
import com.lanralin.snapmobileandroid.objects.VoicemailHelper;
import com.lanralin.snapmobileandroid.utilities.uicomponents.LazyListView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * The Voicemail tab: new and saved voicemails (toolbar spinner), read through VoicemailHelper,
 * and each one's actions: save, delete, forward.
 */
public class VoicemailFragment extends Fragment {
    /** Position of "New" in the toolbar spinner (voicemail_array); "Saved" is 1. */
    public static final int NEW_VOICEMAILS = 0;

    public static ArrayList<Voicemail> newVoicemails = new ArrayList<>();
    public static ArrayList<Voicemail> savedVoicemails = new ArrayList<>();

    public static AsyncTask<Object, Void, JSONObject> getNewVoicemailsTask;
    public static AsyncTask<Object, Void, JSONObject> getSavedVoicemailsTask;
    public static AsyncTask<Object, Void, JSONObject> refreshNewVoicemailsTask;
    public static AsyncTask<Object, Void, JSONObject> refreshSavedVoicemailsTask;

    /** Set by VoicemailHelper when the last read failed. */
    public static boolean apiError = false;

    public static int viewingWhich = NEW_VOICEMAILS;
    /** True from the first loads until a read answers: the lists are not known to be empty yet. */
    private static boolean loading = false;

    private static SwipeRefreshLayout refreshView;
    private static LazyListView newListView;
    private static LazyListView savedListView;
    private static TextView emptyText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new tab starts from empty lists and reads the first page of both.
        VoicemailHelper.resetVoicemailHelper();
        viewingWhich = NEW_VOICEMAILS;
        getNewVoicemailsTask = new VoicemailHelper.GetVoicemailTask().execute(this, Voicemail.NEW, "false");
        getSavedVoicemailsTask = new VoicemailHelper.GetVoicemailTask().execute(this, Voicemail.SAVED, "false");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voicemail, container, false);
        refreshView = view.findViewById(R.id.voicemail_refresh);
        newListView = setupList(view.findViewById(R.id.voicemail_new_list), newVoicemails, true);
        savedListView = setupList(view.findViewById(R.id.voicemail_saved_list), savedVoicemails, false);
        emptyText = view.findViewById(R.id.voicemail_empty_text);

        // The lists share one pull-to-refresh: it may start only when the list shown is at its top.
        refreshView.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                return shownList().canScrollVertically(-1);
            }
        });
        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (viewingWhich == NEW_VOICEMAILS)
                    refreshNewVoicemailsTask = new VoicemailHelper.RefreshVoicemailTask().execute(VoicemailFragment.this, Voicemail.NEW);
                else
                    refreshSavedVoicemailsTask = new VoicemailHelper.RefreshVoicemailTask().execute(VoicemailFragment.this, Voicemail.SAVED);
            }
        });
        refreshStateUI();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        refreshView = null;
        newListView = null;
        savedListView = null;
        emptyText = null;
    }

    private LazyListView setupList(LazyListView list, final ArrayList<Voicemail> voicemails, final boolean newList) {
        list.setAdapter(new VoicemailAdapter(getActivity(), voicemails));
        list.setLoadingView(R.layout.loading_layout);
        // The next page, from the start VoicemailHelper keeps for that list. It continues after the
        // last row shown, so an empty list (or one still being read) asks for none.
        list.setListener(new LazyListView.EndlessListener() {
            @Override
            public void loadData() {
                AsyncTask<Object, Void, JSONObject> task = newList ? getNewVoicemailsTask : getSavedVoicemailsTask;
                if (voicemails.isEmpty() || (task != null && task.getStatus() == AsyncTask.Status.RUNNING))
                    return;
                if (newList)
                    getNewVoicemailsTask = new VoicemailHelper.GetVoicemailTask().execute(VoicemailFragment.this, Voicemail.NEW, "true");
                else
                    getSavedVoicemailsTask = new VoicemailHelper.GetVoicemailTask().execute(VoicemailFragment.this, Voicemail.SAVED, "true");
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                showActions((Voicemail) parent.getItemAtPosition(position));
            }
        });
        return list;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The toolbar spinner (voicemail_array) picks the list shown.
            Spinner spinner = getActivity().findViewById(R.id.nav_spinner);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    viewingWhich = position;
                    refreshStateUI();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /** A voicemail's actions: save (new ones only), delete, forward. */
    private void showActions(final Voicemail voicemail) {
        final boolean isNew = Voicemail.NEW.equals(voicemail.type);
        final int[] actions = isNew
                ? new int[]{R.string.voicemail_save, R.string.voicemail_delete, R.string.voicemail_forward}
                : new int[]{R.string.voicemail_delete, R.string.voicemail_forward};
        String[] labels = new String[actions.length];
        for (int i = 0; i < actions.length; i++)
            labels[i] = getString(actions[i]);
        new AlertDialog.Builder(getActivity())
                .setTitle(caller(voicemail))
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (actions[which] == R.string.voicemail_save)
                            save(voicemail);
                        else if (actions[which] == R.string.voicemail_delete)
                            delete(voicemail);
                        else
                            askForward(voicemail);
                    }
                })
                .show();
    }

    /** Moves a new voicemail to the saved ones, on the server and in the lists. */
    private static void save(Voicemail voicemail) {
        new VoicemailHelper.UpdateDeleteVoicemailTask().execute(voicemail, "update", voicemail.type);
        newVoicemails.remove(voicemail);
        voicemail.type = Voicemail.SAVED;
        savedVoicemails.add(voicemail);
        Collections.sort(savedVoicemails);
        onUpdate(true);
    }

    private static void delete(Voicemail voicemail) {
        new VoicemailHelper.UpdateDeleteVoicemailTask().execute(voicemail, "delete", voicemail.type);
        if (Voicemail.NEW.equals(voicemail.type))
            newVoicemails.remove(voicemail);
        else
            savedVoicemails.remove(voicemail);
        onUpdate(true);
    }

    /** Asks for the extension and forwards the voicemail there. */
    private void askForward(final Voicemail voicemail) {
        final EditText extension = new EditText(getActivity());
        extension.setInputType(InputType.TYPE_CLASS_PHONE);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.voicemail_forward_to)
                .setView(extension)
                .setPositiveButton(R.string.voicemail_forward, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new VoicemailHelper.ForwardVoicemailTask().execute(voicemail,
                                extension.getText().toString(), voicemail.type);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Called by VoicemailHelper after a read (and here after a save or delete). listsChanged: the
     * lists may hold other entries now, so both lists redraw their rows.
     */
    public static void onUpdate(boolean listsChanged) {
        loading = false;
        if (listsChanged && newListView != null) {
            newListView.notifyDataSetChanged();
            savedListView.notifyDataSetChanged();
        }
        refreshStateUI();
    }

    /** Called by VoicemailHelper once both lists were emptied: they redraw and wait for a read. */
    public static void onUpdateCleanup() {
        loading = true;
        if (newListView != null) {
            newListView.notifyDataSetChanged();
            savedListView.notifyDataSetChanged();
        }
        refreshStateUI();
    }

    /** A read of new voicemails gave nothing (an empty page or a failure): no further pages. */
    public static void noMoreNewVoicemails() {
        if (newListView != null) {
            newListView.removeLoadingView();
            newListView.dontFetchData();
        }
    }

    /** A read of saved voicemails gave nothing (an empty page or a failure): no further pages. */
    public static void noMoreSavedVoicemails() {
        if (savedListView != null) {
            savedListView.removeLoadingView();
            savedListView.dontFetchData();
        }
    }

    private static LazyListView shownList() {
        return viewingWhich == NEW_VOICEMAILS ? newListView : savedListView;
    }

    /** Shows the chosen list, or its message when it is empty: none there, or the API error. */
    private static void refreshStateUI() {
        if (refreshView == null)
            return;
        boolean showingNew = viewingWhich == NEW_VOICEMAILS;
        newListView.setVisibility(showingNew ? View.VISIBLE : View.GONE);
        savedListView.setVisibility(showingNew ? View.GONE : View.VISIBLE);
        boolean empty = (showingNew ? newVoicemails : savedVoicemails).isEmpty();
        emptyText.setVisibility(empty && !loading ? View.VISIBLE : View.GONE);
        emptyText.setText(apiError ? R.string.voicemail_api_error
                : showingNew ? R.string.voicemail_no_new : R.string.voicemail_no_saved);
        refreshView.setRefreshing(loading);
    }

    private static String caller(Voicemail voicemail) {
        return voicemail.fromName.isEmpty() ? voicemail.fromUser : voicemail.fromName;
    }

    /** Rows: caller, time, length, transcription. */
    private static class VoicemailAdapter extends ArrayAdapter<Voicemail> {
        VoicemailAdapter(Context context, ArrayList<Voicemail> voicemails) {
            super(context, 0, voicemails);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.item_voicemail, parent, false);
            Voicemail voicemail = getItem(position);
            ((TextView) row.findViewById(R.id.voicemail_caller)).setText(caller(voicemail));
            ((TextView) row.findViewById(R.id.voicemail_time)).setText(voicemail.recordTime);
            ((TextView) row.findViewById(R.id.voicemail_length)).setText(
                    getContext().getString(R.string.voicemail_length, voicemail.length));
            TextView transcription = row.findViewById(R.id.voicemail_transcription);
            transcription.setText(voicemail.transcription);
            transcription.setVisibility(voicemail.transcription.isEmpty() ? View.GONE : View.VISIBLE);
            return row;
        }
    }
}
