/*
 * Stand-in for the API server's chat and SMS messages (object=message): keeps each user's
 * messages in memory, answers the conversation list and a conversation's messages, and stores
 * the messages the app sends.
 */
package apiserver;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageApi implements ApiServer.ApiObject {

    /** One stored message; remote is the other party's number. */
    private static class Message {
        final String remote;
        final String text;
        final long timestamp;
        final boolean outbound;
        boolean unread;

        Message(String remote, String text, long timestamp, boolean outbound) {
            this.remote = remote;
            this.text = text;
            this.timestamp = timestamp;
            this.outbound = outbound;
            // Only a received message waits to be read.
            this.unread = !outbound;
        }

        Map<String, Object> toJson() {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("remote", remote);
            json.put("message", text);
            json.put("timestamp", timestamp);
            json.put("direction", outbound ? "out" : "in");
            json.put("status", unread ? "unread" : "read");
            return json;
        }
    }

    /** "user@domain" to that user's messages in the order they were stored. */
    private final Map<String, List<Message>> messages = new HashMap<>();

    /**
     * Stores a message between user@domain and remote (time in epoch milliseconds), as if it had
     * been sent (outbound) or received; a received one is unread.
     */
    public synchronized void addMessage(String domain, String user, String remote, String text,
                                        long timestamp, boolean outbound) {
        mailbox(domain, user).add(new Message(remote, text, timestamp, outbound));
    }

    /**
     * read: the last message of each conversation, newest first. conversation: the messages with
     * remote, oldest first; received ones become read. create: sends message to remote now.
     */
    @Override
    public synchronized String handle(String action, Map<String, String> params) throws ApiServer.BadRequest {
        List<Message> mailbox = mailbox(ApiServer.required(params, "domain"), ApiServer.required(params, "user"));
        List<Map<String, Object>> result = new ArrayList<>();
        switch (action) {
            case "read": {
                Map<String, Message> last = new HashMap<>();
                for (Message message : mailbox) {
                    Message previous = last.get(message.remote);
                    if (previous == null || message.timestamp >= previous.timestamp) {
                        last.put(message.remote, message);
                    }
                }
                List<Message> conversations = new ArrayList<>(last.values());
                conversations.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));
                for (Message message : conversations) {
                    result.add(message.toJson());
                }
                break;
            }
            case "conversation": {
                String remote = ApiServer.required(params, "remote");
                List<Message> conversation = new ArrayList<>();
                for (Message message : mailbox) {
                    if (message.remote.equals(remote)) {
                        conversation.add(message);
                    }
                }
                conversation.sort((a, b) -> Long.compare(a.timestamp, b.timestamp));
                for (Message message : conversation) {
                    message.unread = false;
                    result.add(message.toJson());
                }
                break;
            }
            case "create": {
                String remote = ApiServer.required(params, "remote");
                String text = ApiServer.required(params, "message");
                if (remote.isEmpty() || text.isEmpty()) {
                    throw new ApiServer.BadRequest("empty remote or message");
                }
                Message message = new Message(remote, text, System.currentTimeMillis(), true);
                mailbox.add(message);
                result.add(message.toJson());
                break;
            }
            default:
                throw new ApiServer.BadRequest("unknown message action " + action);
        }
        return new Gson().toJson(result);
    }

    private List<Message> mailbox(String domain, String user) {
        String key = user + "@" + domain;
        List<Message> mailbox = messages.get(key);
        if (mailbox == null) {
            mailbox = new ArrayList<>();
            messages.put(key, mailbox);
        }
        return mailbox;
    }
}
