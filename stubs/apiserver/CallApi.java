/*
 * Stand-in for the phone system's active-call service (object=call): the calls each user has in
 * progress, kept in memory, and whether each is being recorded.
 */
package apiserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CallApi implements ApiServer.ApiObject {

    /** A call in progress for user@domain. */
    public static class ActiveCall {
        public final String user;
        public final String domain;
        public final String callId;
        public volatile boolean recording;

        ActiveCall(String user, String domain, String callId) {
            this.user = user;
            this.domain = domain;
            this.callId = callId;
        }

        JSONObject toJson() {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("orig_callid", callId);
            fields.put("user", user);
            fields.put("domain", domain);
            fields.put("recording", recording);
            return new JSONObject(fields);
        }
    }

    private final List<ActiveCall> calls = new ArrayList<>();

    @Override
    public synchronized String handle(String action, Map<String, String> params) throws ApiServer.BadRequest {
        switch (action) {
            case "read":
                String user = ApiServer.required(params, "user");
                String domain = ApiServer.required(params, "domain");
                JSONArray list = new JSONArray();
                for (ActiveCall call : calls) {
                    if (call.user.equals(user) && call.domain.equals(domain)) {
                        list.put(call.toJson());
                    }
                }
                return list.toString();
            case "record_on":
            case "record_off":
                ActiveCall call = find(ApiServer.required(params, "uid"), ApiServer.required(params, "callid"));
                call.recording = action.equals("record_on");
                return new JSONArray().put(call.toJson()).toString();
            default:
                throw new ApiServer.BadRequest("unknown call action " + action);
        }
    }

    /** Starts a call in progress for user@domain (as the phone system would when it is placed). */
    public synchronized ActiveCall addCall(String domain, String user, String callId) {
        ActiveCall call = new ActiveCall(user, domain, callId);
        calls.add(call);
        return call;
    }

    /** The call of uid (user@domain) with that id. */
    private ActiveCall find(String uid, String callId) throws ApiServer.BadRequest {
        for (ActiveCall call : calls) {
            if (call.callId.equals(callId) && uid.equals(call.user + "@" + call.domain)) {
                return call;
            }
        }
        throw new ApiServer.BadRequest("no call " + callId + " for " + uid);
    }
}
