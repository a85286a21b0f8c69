/*
 * Stand-in for the phone system's voicemail store (object=audio of the HTTP API): each
 * user@domain has a new and a saved folder, kept in memory; read, update (save, forward) and
 * delete work on them.
 */
package apiserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioApi implements ApiServer.ApiObject {

    /** Folders a read names: vmail/new and vmail/saved; updates name the saved one vmail/save. */
    private static final String NEW = "vmail/new";

    /** A page without start/limit: the newest ones. */
    private static final int DEFAULT_LIMIT = 30;

    private static class Message {
        String index;
        String fromName;
        String fromUser;
        String recordTime;
        String length;
        String transcription;
        String remotePath;
    }

    private static class Mailbox {
        int nextIndex = 1;
        final List<Message> fresh = new ArrayList<>();
        final List<Message> saved = new ArrayList<>();
    }

    private final Map<String, Mailbox> mailboxes = new HashMap<>();

    /**
     * Leaves a voicemail in user@domain's new (or saved) folder, as the phone system does when a
     * caller records one. recordTime is "yyyy-MM-dd HH:mm:ss", length in seconds. Returns its index.
     */
    public synchronized String addVoicemail(String domain, String user, boolean saved, String fromName,
                                            String fromUser, String recordTime, int length, String transcription) {
        Message message = new Message();
        message.fromName = fromName;
        message.fromUser = fromUser;
        message.recordTime = recordTime;
        message.length = Integer.toString(length);
        message.transcription = transcription;
        return file(user, domain, saved, message).index;
    }

    /** The indexes in user@domain's folder, newest first. */
    public synchronized List<String> indexes(String domain, String user, boolean saved) {
        List<String> indexes = new ArrayList<>();
        for (Message message : sorted(folder(mailbox(user, domain), saved))) {
            indexes.add(message.index);
        }
        return indexes;
    }

    @Override
    public synchronized String handle(String action, Map<String, String> params) throws ApiServer.BadRequest {
        switch (action) {
            case "read":
                return read(params);
            case "update":
                return update(params);
            case "delete":
                return delete(params);
            default:
                throw new ApiServer.BadRequest("unknown audio action " + action);
        }
    }

    /**
     * The entries from position start through start + limit of the folder, newest first, as an
     * object keyed by index. A page with nothing in it is an empty array.
     */
    private String read(Map<String, String> params) throws ApiServer.BadRequest {
        Mailbox mailbox = mailbox(ApiServer.required(params, "user"), ApiServer.required(params, "domain"));
        List<Message> messages = sorted(folder(mailbox, isSaved(ApiServer.required(params, "type"))));
        int start = number(params, "start", 0);
        int limit = number(params, "limit", DEFAULT_LIMIT);
        JSONObject page = new JSONObject();
        try {
            for (int i = start; i <= start + limit && i < messages.size(); i++) {
                Message message = messages.get(i);
                JSONObject entry = new JSONObject();
                entry.put("FromName", message.fromName);
                entry.put("FromUser", message.fromUser);
                entry.put("RecordTime", message.recordTime);
                entry.put("length", message.length);
                entry.put("remotepath", message.remotePath);
                entry.put("transcription", message.transcription);
                page.put(message.index, entry);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return page.length() == 0 ? "[]" : page.toString();
    }

    /**
     * Moves the owner's voicemail (index, in the folder type names) to the saved folder, or with
     * forward, puts a copy among the new voicemails of that extension of the owner's domain.
     */
    private String update(Map<String, String> params) throws ApiServer.BadRequest {
        String domain = ApiServer.required(params, "owner_domain");
        Mailbox mailbox = mailbox(ApiServer.required(params, "owner"), domain);
        List<Message> from = folder(mailbox, isSaved(ApiServer.required(params, "type")));
        Message message = find(from, ApiServer.required(params, "index"));
        String forward = params.get("forward");
        if (forward != null) {
            if (forward.isEmpty()) {
                throw new ApiServer.BadRequest("no extension to forward to");
            }
            Message copy = new Message();
            copy.fromName = message.fromName;
            copy.fromUser = message.fromUser;
            copy.recordTime = message.recordTime;
            copy.length = message.length;
            copy.transcription = message.transcription;
            file(forward, domain, false, copy);
        } else {
            from.remove(message);
            mailbox.saved.add(message);
        }
        return "{}";
    }

    private String delete(Map<String, String> params) throws ApiServer.BadRequest {
        Mailbox mailbox = mailbox(ApiServer.required(params, "owner"), ApiServer.required(params, "owner_domain"));
        List<Message> from = folder(mailbox, isSaved(ApiServer.required(params, "type")));
        from.remove(find(from, ApiServer.required(params, "index")));
        return "{}";
    }

    private Message file(String user, String domain, boolean saved, Message message) {
        Mailbox mailbox = mailbox(user, domain);
        message.index = Integer.toString(mailbox.nextIndex++);
        message.remotePath = "vmail/" + domain + "/" + user + "/" + message.index + ".wav";
        folder(mailbox, saved).add(message);
        return message;
    }

    private Mailbox mailbox(String user, String domain) {
        String key = user + "@" + domain;
        Mailbox mailbox = mailboxes.get(key);
        if (mailbox == null) {
            mailbox = new Mailbox();
            mailboxes.put(key, mailbox);
        }
        return mailbox;
    }

    private static List<Message> folder(Mailbox mailbox, boolean saved) {
        return saved ? mailbox.saved : mailbox.fresh;
    }

    private static boolean isSaved(String type) throws ApiServer.BadRequest {
        if (type.equals(NEW)) {
            return false;
        }
        if (type.equals("vmail/saved") || type.equals("vmail/save")) {
            return true;
        }
        throw new ApiServer.BadRequest("unknown voicemail type " + type);
    }

    private static List<Message> sorted(List<Message> messages) {
        List<Message> copy = new ArrayList<>(messages);
        copy.sort((a, b) -> b.recordTime.compareTo(a.recordTime));
        return copy;
    }

    private static Message find(List<Message> messages, String index) throws ApiServer.BadRequest {
        for (Message message : messages) {
            if (message.index.equals(index)) {
                return message;
            }
        }
        throw new ApiServer.BadRequest("no voicemail " + index);
    }

    private static int number(Map<String, String> params, String name, int absent) throws ApiServer.BadRequest {
        String value = params.get(name);
        if (value == null) {
            return absent;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ApiServer.BadRequest("bad " + name);
        }
    }
}
