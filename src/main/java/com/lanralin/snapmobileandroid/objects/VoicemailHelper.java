/*
 * Voicemail state and background jobs for a voicemail list screen: static counters and paging
 * offsets, plus AsyncTasks that read, re-read, forward, update or delete voicemails through
 * SNAPApplication.getApiData. Each task builds a query string from the User's domain and
 * extension, runs the request in doInBackground and, for the read tasks, turns each JSON entry
 * into a Voicemail in onPostExecute on the UI thread. State is shared with VoicemailFragment: its
 * new and saved lists, its apiError flag and its running-task fields, which the reset methods
 * cancel before clearing the lists. A full GetVoicemailTask read must come before a refresh read,
 * because refresh paging continues from the offset the full read leaves behind.
 */
package com.lanralin.snapmobileandroid.objects;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.tabs.VoicemailFragment;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;
import com.lanralin.snapmobileandroid.utilities.MutableInteger;

import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class VoicemailHelper {
    private final static String TAG = "VoicemailHelper";
    public static int numSaved = 0;
    public static int numNew = 0;
    public static int statusLineGet;
    public static int statusLineDelete;
    /**
     * Set true when a GetVoicemailTask starts its background work and back to false once its
     * onPostExecute has sorted the lists.
     */
    public static boolean isGetting;
    /**
     * Paging offsets for the next refresh read of the new and saved lists. A full read sets the
     * matching one to 0, and onPostExecute moves it forward after each page.
     */
    static int newStart;
    static int savedStart;


    /**
     * Cancels all four voicemail tasks with interruption, so a cancelled task's onPostExecute does
     * not run and cannot refill the lists after they are cleared. The paging offsets are left
     * alone; the next full read sets them back to 0.
     */
    public static void resetVoicemailHelper(){
        //cancel any tasks running
        if (VoicemailFragment.getNewVoicemailsTask != null)
            VoicemailFragment.getNewVoicemailsTask.cancel(true);

        if (VoicemailFragment.getSavedVoicemailsTask != null)
            VoicemailFragment.getSavedVoicemailsTask.cancel(true);

        if (VoicemailFragment.refreshNewVoicemailsTask != null)
            VoicemailFragment.refreshNewVoicemailsTask.cancel(true);

        if (VoicemailFragment.refreshSavedVoicemailsTask != null)
            VoicemailFragment.refreshSavedVoicemailsTask.cancel(true);
        //reset voicemail variables/collections
        VoicemailFragment.newVoicemails.clear();
        VoicemailFragment.savedVoicemails.clear();
        numSaved = 0;
        numNew = 0;

        VoicemailFragment.onUpdateCleanup();
    }

    /**
     * Same pattern as resetVoicemailHelper, but only for the new list: its two tasks are
     * cancelled, then numNew and the list are cleared before onUpdate(true) redraws.
     */
    public static void resetNewVoicemail(){
        if (VoicemailFragment.getNewVoicemailsTask != null)
            VoicemailFragment.getNewVoicemailsTask.cancel(true);

        if (VoicemailFragment.refreshNewVoicemailsTask != null)
            VoicemailFragment.refreshNewVoicemailsTask.cancel(true);

        numNew = 0;
        VoicemailFragment.newVoicemails.clear();
        VoicemailFragment.onUpdate(true);



    }

    /**
     * Mirror of resetNewVoicemail for the saved list; it also calls onUpdate(true), the same
     * argument the new-list reset uses.
     */
    public static void resetSavedVoicemail(){
        if (VoicemailFragment.getSavedVoicemailsTask != null)
            VoicemailFragment.getSavedVoicemailsTask.cancel(true);

        if (VoicemailFragment.refreshSavedVoicemailsTask != null)
            VoicemailFragment.refreshSavedVoicemailsTask.cancel(true);
        numSaved = 0;
        VoicemailFragment.savedVoicemails.clear();
        VoicemailFragment.onUpdate(true);
    }


    /**
     * Reads a page of voicemails from the API in the background and adds them
     * to the voicemail lists on the UI thread.
     */
    public static class GetVoicemailTask extends AsyncTask<Object, Void, JSONObject> {

        /**
         * Set in doInBackground and read again in onPostExecute, so a task instance carries its
         * own type and refresh mode between the two threads.
         */
        boolean newVoicemail;
        boolean isRefresh;
        String type;

        @Override
        protected JSONObject doInBackground(Object... params) throws InvalidParameterException {
            VoicemailFragment.apiError = false;
            isGetting = true;
            // Expects params[1] to be the API type string, such as "vmail/new", and params[2] to
            // be "true" or "false" for refresh mode. Any other text in params[2] counts as a full
            // read.
            type = (String) params[1];
            newVoicemail = type.equals("vmail/new");
            JSONObject voicemail = null;
            StringBuilder sb = new StringBuilder();
            isRefresh = ((String) params[2]).contentEquals("true");
            sb.append("object=audio");
            sb.append("&action=read");
            sb.append("&format=json");
            sb.append("&type=" + type);
            sb.append("&domain=" + User.getDomain());
            sb.append("&user=" + User.getExtension());

            // A refresh read asks for 20 entries starting at the stored offset. A full read always
            // starts from the top with a limit of 30 and resets that list's offset to 0.
            if (isRefresh) {
                if (newVoicemail) {
                    sb.append("&start=" + Integer.toString(newStart));
                } else {
                    sb.append("&start=" + Integer.toString(savedStart));
                }
                sb.append("&limit=" + 20);
            } else {
                if (newVoicemail)
                    newStart = 0;
                else
                    savedStart = 0;
                sb.append("&limit=" + 30);
            }

            try {
                MutableInteger responseStatus = new MutableInteger(-1);
                String data = SNAPApplication.getApiData(User.user.getApiHostName(), sb.toString(), responseStatus);
                // A "400" reply sets apiError, and then new JSONObject("400") throws a
                // JSONException, so null is returned and onPostExecute goes down its "no
                // voicemails" path.
                if (data.equals("400"))
                    VoicemailFragment.apiError = true;
                voicemail = new JSONObject(data);
            } catch (JSONException e) {
                Log.e(TAG, "No data read in getVoicemail task.");
            } catch (Exception e) {
                Log.e(TAG, "No data read in getVoicemail task.");
                e.printStackTrace();
                // This also catches a null reply, because data.equals throws before any parsing.
                VoicemailFragment.apiError = true;
            }

            return voicemail;
        }

        /**
         * Adds the parsed voicemails to the lists and advances the paging start.
         */
        @Override
        protected void onPostExecute(JSONObject voicemailData) {
            boolean newData = false;
            try {
                Iterator<String> iterator = voicemailData.keys();

                while (iterator.hasNext()) {

                    // newData is cleared at the top of every pass. After the loop it is therefore
                    // true only when the last key processed produced a Voicemail without hitting
                    // the break.
                    newData = false;
                    try {
                        String index = iterator.next();
                        // On a refresh, an empty target list makes the get(size()-1) below throw.
                        // The inner catch skips that entry and the loop moves on to the next key.
                        JSONObject next = voicemailData.getJSONObject(index);
                        // stop once the last already loaded voicemail is reached
                        if (isRefresh && index.contentEquals(newVoicemail
                                ? VoicemailFragment.newVoicemails.get(VoicemailFragment.newVoicemails.size()-1).index
                                : VoicemailFragment.savedVoicemails.get(VoicemailFragment.savedVoicemails.size()-1).index))
                            break;
                        String contactName = "";
                        String fromName = "";
                        String recordTime = "";
                        String transcription = "";
                        if (next.has("FromName"))
                            contactName = next.getString("FromName");
                        if (next.has("FromUser"))
                            fromName = next.getString("FromUser");
                        if (next.has("RecordTime"))
                            recordTime = next.getString("RecordTime");
                        if (next.has("transcription"))
                            transcription = next.getString("transcription");
                        // The sender number is stripped of formatting and matched against server
                        // contacts. The first contact that has that number replaces the FromName
                        // text with its whole name.
                        if (ServerContact.serverContacts != null) {
                            String number = FormatPhoneNumber.removeFormat(fromName);
                            for (Contact serverContact : ServerContact.serverContacts) {
                                if (serverContact.hasNumber(number)) {
                                    contactName = serverContact.getWholeName();
                                    break;
                                }
                            }
                        }

                        // getString throws a JSONException when "length" or "remotepath" is
                        // missing, so that entry is skipped and newData stays false for this pass.
                        new Voicemail(contactName, recordTime, next.getString("length"),
                                next.getString("remotepath"), fromName, transcription, type, index, isRefresh);

                        newData = true;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Moves the offset past the page just read, plus one. For example, a full read
                // leaves start at 0 + 30 + 1 = 31, and a refresh that adds data moves it to 31 +
                // 20 + 1 = 52. A refresh whose last pass added nothing leaves the offset
                // unchanged.
                if (isRefresh && newData) {
                    if (newVoicemail)
                        newStart += 20 + 1;
                    else
                        savedStart += 20 + 1;
                } else if (!isRefresh){
                    if (newVoicemail)
                        newStart += 30 + 1;
                    else
                        savedStart += 30 + 1;
                }
            }catch (NullPointerException e) {
                // Reached mainly when voicemailData is null, because keys() throws. The fragment
                // is then told that no more voicemails exist for this task's type.
                Log.i(TAG, "The object is null, do whatever to display 'no voicemails'");
                if (newVoicemail)
                    VoicemailFragment.noMoreNewVoicemails();
                else
                    VoicemailFragment.noMoreSavedVoicemails();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both lists are sorted on every path, including after an error, before the fragment
            // is refreshed.
            Collections.sort(VoicemailFragment.newVoicemails);
            Collections.sort(VoicemailFragment.savedVoicemails);

            isGetting = false;
            // For the two known types, one of these calls receives true and the other false.
            VoicemailFragment.onUpdate(type.contentEquals("vmail/new"));
            VoicemailFragment.onUpdate(type.contentEquals("vmail/saved"));

        }
    }

    /**
     * Re-reads a whole voicemail type with no start or limit and adds only entries not already
     * shown in that type's list. It leaves the paging offsets and isGetting untouched.
     */
    public static class RefreshVoicemailTask extends AsyncTask<Object, Void, JSONObject> {
        String type;
        boolean newVoicemail;

        @Override
        protected JSONObject doInBackground(Object... params)
                throws InvalidParameterException {
            JSONObject voicemail = null;
            VoicemailFragment.apiError = false;
            type = (String) params[1];
            newVoicemail = type.equals("vmail/new");
            StringBuilder sb = new StringBuilder();

            sb.append("object=audio");
            sb.append("&action=read");
            sb.append("&format=json");
            sb.append("&type=" + type);
            sb.append("&domain=" + User.getDomain());
            sb.append("&user=" + User.getExtension());

            try {
                MutableInteger responseStatus = new MutableInteger(-1);
                String data = SNAPApplication.getApiData(User.user.getApiHostName(), sb.toString(), responseStatus);
                // As in GetVoicemailTask, a "400" reply or a failed call leaves the result null.
                // Here every exception is only printed, and apiError is not set for a null reply.
                if (data.equals("400"))
                    VoicemailFragment.apiError = true;
                voicemail = new JSONObject(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return voicemail;
        }

        /**
         * Adds voicemails that are not yet in the lists.
         */
        @Override
        protected void onPostExecute(JSONObject voicemailData) {
            // With no data, the fragment is refreshed without sorting. The argument is true only
            // for the new type.
            if (voicemailData == null) {
                VoicemailFragment.onUpdate(type.contentEquals("vmail/new"));
                return;
            }
            try {
                Iterator<String> iterator = voicemailData.keys();

                while (iterator.hasNext()) {
                    boolean contains = false;
                    try {
                        String index = iterator.next();
                        JSONObject next = voicemailData.getJSONObject(index);

                        String contactName = "";
                        String fromName = "";
                        String recordTime = "";
                        String transcription = "";
                        if (next.has("FromName"))
                            contactName = next.getString("FromName");
                        if (next.has("FromUser"))
                            fromName = next.getString("FromUser");
                        if (next.has("RecordTime"))
                            recordTime = next.getString("RecordTime");
                        if (next.has("transcription"))
                            transcription = next.getString("transcription");

                        // An entry counts as present when its RecordTime and FromName match a
                        // listed voicemail's recordTime and fromName. The server-contact name
                        // lookup used by GetVoicemailTask is not applied, so the raw FromName is
                        // compared.
                        if (type.contentEquals("vmail/new")) {
                            for (Voicemail voicemail : VoicemailFragment.newVoicemails) {
                                if (recordTime.equals(voicemail.recordTime) && contactName.equals(voicemail.fromName)) {
                                    contains = true;
                                    break;
                                }
                            }
                        } else {
                            for (Voicemail voicemail : VoicemailFragment.savedVoicemails) {
                                if (recordTime.equals(voicemail.recordTime) && contactName.equals(voicemail.fromName)) {
                                    contains = true;
                                    break;
                                }
                            }
                        }

                        // Unseen entries are always created in refresh mode, so they are treated
                        // the same as entries added by a refresh page read.
                        if (!contains) {
                            new Voicemail(contactName, recordTime, next.getString("length"),
                                    next.getString("remotepath"), fromName, transcription, type, index, true);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only the list for this task's type is sorted and redrawn.
            if (newVoicemail) {
                Collections.sort(VoicemailFragment.newVoicemails);
                VoicemailFragment.onUpdate(type.contentEquals("vmail/new"));
            } else {
                Collections.sort(VoicemailFragment.savedVoicemails);
                VoicemailFragment.onUpdate(type.contentEquals("vmail/saved"));
            }
        }
    }

    /**
     * Sends a forward request for one voicemail. params[0] is the Voicemail, params[1] the forward
     * target and params[2] its type text. Nothing runs on the UI thread afterwards.
     */
    public static class ForwardVoicemailTask extends AsyncTask<Object, Void, Void> {

        String forwardTo = "";
        String type = "vmail/";
        String newVoicemail = "";
        Voicemail voicemail;

        @Override
        protected Void doInBackground(Object... params)
                throws InvalidParameterException {
            voicemail = (Voicemail) params[0];
            forwardTo = (String) params[1];
            newVoicemail = (String) params[2];
            StringBuilder sb = new StringBuilder();

            sb.append("format=json");
            sb.append("&object=audio");
            sb.append("&action=update");
            sb.append("&owner_domain=" + User.getDomain());
            sb.append("&index=" + voicemail.index);
            sb.append("&owner=" + User.getExtension());

            // Both "new" and "vmail/new" map to type vmail/new. Anything else becomes vmail/save,
            // not vmail/saved as used by the read tasks.
            if (newVoicemail.equals("new") || newVoicemail.equals("vmail/new"))
                sb.append("&type=" + type + "new");
            else
                sb.append("&type=" + type + "save");

            // forwardTo is URL encoded, so a '+' or '&' in it stays in the field.
            sb.append("&forward=" + Uri.encode(forwardTo));

            try {
                MutableInteger responseStatus = new MutableInteger(-1);
                // The reply and responseStatus are ignored, so a forward the server refuses looks
                // the same as one that succeeded.
                SNAPApplication.getApiData(User.user.getApiHostName(), sb.toString(), responseStatus);

            } catch (Exception e) {
                // A failed request prints the app's localized forward-error text to standard
                // error. No exception reaches the caller.
                System.err.println(AndroidSoftphone.androidSoftphone.getApplicationContext().getString(R.string.general_exception_forward_voicemail));
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Sends one update or delete-style request for a single voicemail. The action and type text
     * from params[1] and params[2] go into the query without any checks.
     */
    public static class UpdateDeleteVoicemailTask extends AsyncTask<Object, Void, Void> {

        Voicemail voicemail;
        String action;
        String type;

        @Override
        protected Void doInBackground(Object... params)
                throws InvalidParameterException {
            voicemail = (Voicemail) params[0];
            action = (String) params[1];
            type = (String) params[2];
            StringBuilder sb = new StringBuilder();

            sb.append("object=audio");
            // Unlike the other requests, this query adds no format parameter.
            sb.append("&action=" + action);
            sb.append("&type=" + type);
            sb.append("&owner_domain=" + User.getDomain());
            sb.append("&owner=" + User.getExtension());
            sb.append("&index=" + voicemail.index);

            try {
                MutableInteger responseStatus = new MutableInteger(-1);
                // As with forwarding, the reply is discarded and failures are only printed, so
                // callers get no signal whether the change was applied.
                SNAPApplication.getApiData(User.user.getApiHostName(), sb.toString(), responseStatus);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
