package com.lanralin.snapmobileandroid.objects;

import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;

import org.json.JSONException;
import org.json.JSONObject;

/** One conversation of the Chat & SMS list: the other party's number and the last message. */
public class ConversationsList {
    private final String number;
    private final String lastMessage;
    private final long lastTimestamp;
    private final boolean lastOutbound;
    private final String lastStatus;

    /** A row of the API server's conversation list (remote, message, timestamp, direction, status). */
    public ConversationsList(JSONObject json) throws JSONException {
        number = json.getString("remote");
        lastMessage = json.getString("message");
        lastTimestamp = json.getLong("timestamp");
        lastOutbound = "out".equals(json.getString("direction"));
        lastStatus = json.getString("status");
    }

    public String getNumber() {
        return number;
    }

    /** The server contact with this number, else the phone contact, else null. */
    public Contact getRelatedContact() {
        Contact contact = ServerContact.getContactForNumber(number);
        if (contact == null) {
            contact = PhoneContact.getContactForNumber(number);
        }
        return contact;
    }

    /** The related contact's name, or the formatted number when no contact has it. */
    public String getContactName() {
        Contact contact = getRelatedContact();
        return contact != null ? contact.getWholeName() : FormatPhoneNumber.format(number);
    }

    /** The related contact's initials; a bare number has none. */
    public String getContactInitials() {
        Contact contact = getRelatedContact();
        return contact != null ? contact.getInitials() : "";
    }

    public String getLastMessage() {
        return lastMessage;
    }

    /** Epoch milliseconds of the last message. */
    public long getLastTimestamp() {
        return lastTimestamp;
    }

    /** "unread" or "read". */
    public String getLastStatus() {
        return lastStatus;
    }

    public boolean lastMessageIsOutbound() {
        return lastOutbound;
    }

    public boolean getChatAvailability() {
        Contact contact = getRelatedContact();
        return contact != null && contact.hasChat();
    }

    /** The related server contact's presence (0 online, 1 offline, 2 busy); -1 hides it. */
    public int getCallAvailability() {
        Contact contact = getRelatedContact();
        return contact instanceof ServerContact ? ((ServerContact) contact).getPresence() : -1;
    }
}
