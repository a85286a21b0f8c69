/*
 * Stand-in for the API server's call records (object=cdr): keeps each user's calls in memory and
 * answers the history read, newest first, a page at a time.
 */
package apiserver;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CallHistoryApi implements ApiServer.ApiObject {

    /** One recorded call; number is the other party's. */
    private static class Call {
        final String number;
        final String name;
        final boolean outbound;
        final boolean answered;
        final long time;
        final int duration;

        Call(String number, String name, boolean outbound, boolean answered, long time, int duration) {
            this.number = number;
            this.name = name;
            this.outbound = outbound;
            this.answered = answered;
            this.time = time;
            this.duration = duration;
        }

        Map<String, Object> toJson() {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("number", number);
            json.put("name", name);
            json.put("direction", outbound ? "outbound" : "inbound");
            json.put("answered", answered);
            json.put("time", time);
            json.put("duration", duration);
            return json;
        }
    }

    /** "user@domain" to that user's calls. */
    private final Map<String, List<Call>> calls = new HashMap<>();

    /**
     * Records a call of user@domain with number (name as the caller id shows it, "" for none),
     * made (outbound) or received, answered or not; time in epoch seconds, duration in seconds.
     */
    public synchronized void addCall(String domain, String user, String number, String name,
                                     boolean outbound, boolean answered, long time, int duration) {
        calls.computeIfAbsent(user + "@" + domain, k -> new ArrayList<>())
                .add(new Call(number, name, outbound, answered, time, duration));
    }

    /** read: at most limit calls from position start of the user's history, newest first. */
    @Override
    public synchronized String handle(String action, Map<String, String> params) throws ApiServer.BadRequest {
        if (!"read".equals(action)) {
            throw new ApiServer.BadRequest("unknown action " + action);
        }
        String key = ApiServer.required(params, "user") + "@" + ApiServer.required(params, "domain");
        int start = number(params, "start");
        int limit = number(params, "limit");
        List<Call> history = new ArrayList<>(calls.getOrDefault(key, new ArrayList<>()));
        history.sort((a, b) -> Long.compare(b.time, a.time));
        List<Map<String, Object>> page = new ArrayList<>();
        for (int i = start; i < history.size() && i < start + limit; i++) {
            page.add(history.get(i).toJson());
        }
        return new Gson().toJson(page);
    }

    private static int number(Map<String, String> params, String name) throws ApiServer.BadRequest {
        try {
            int value = Integer.parseInt(ApiServer.required(params, name));
            if (value < 0) {
                throw new ApiServer.BadRequest(name + " is negative");
            }
            return value;
        } catch (NumberFormatException e) {
            throw new ApiServer.BadRequest(name + " is not a number");
        }
    }
}
