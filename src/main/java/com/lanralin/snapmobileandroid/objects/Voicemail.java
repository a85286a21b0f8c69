package com.lanralin.snapmobileandroid.objects;

import com.lanralin.snapmobileandroid.fragments.tabs.VoicemailFragment;

import java.util.ArrayList;

/** One voicemail read from the API; creating it files it in VoicemailFragment's list of its type. */
public class Voicemail implements Comparable<Voicemail> {
    public static final String NEW = "vmail/new";
    public static final String SAVED = "vmail/saved";

    /** The caller's name as VoicemailHelper passes it (FromName, or the matching contact's name). */
    public String fromName;
    /** The caller's number (FromUser). */
    public String fromUser;
    public String recordTime;
    /** Seconds. */
    public String length;
    public String transcription;
    /** The list it is in: vmail/new or vmail/saved. */
    public String type;
    /** The server's key for it, sent back to update, delete or forward it. */
    public String index;

    public Voicemail(String fromName, String recordTime, String length, String remotePath, String fromUser,
                     String transcription, String type, String index, boolean isRefresh) {
        this.fromName = fromName;
        this.recordTime = recordTime;
        this.length = length;
        this.fromUser = fromUser;
        this.transcription = transcription;
        this.type = type;
        this.index = index;

        ArrayList<Voicemail> list = NEW.equals(type) ? VoicemailFragment.newVoicemails : VoicemailFragment.savedVoicemails;
        // Entries a refresh brings go on top; a first load keeps the server's order.
        if (isRefresh)
            list.add(0, this);
        else
            list.add(this);
    }

    /** Newest first: RecordTime ("yyyy-MM-dd HH:mm:ss") sorts as text. */
    @Override
    public int compareTo(Voicemail other) {
        return other.recordTime.compareTo(recordTime);
    }
}
