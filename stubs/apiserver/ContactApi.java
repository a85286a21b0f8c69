/*
 * Stand-in for the phone system's contact service (object=contact): each user's own contacts,
 * kept in memory per user and domain, plus the domain's users, which read lists with their
 * presence when includeDomain=yes.
 */
package apiserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactApi implements ApiServer.ApiObject {
    static final int PAGE = 100;
    private static final String[] FIELDS = {"first_name", "last_name", "work_phone", "cell_phone",
            "home_phone", "email", "tags"};

    /** "user@domain" -> that user's contacts, in the order they were created. */
    private final Map<String, List<Map<String, String>>> contacts = new HashMap<>();
    /** domain -> its users (first_name, last_name, user, presence, message, email). */
    private final Map<String, List<Map<String, String>>> users = new HashMap<>();
    private int nextId = 1;

    @Override
    public synchronized String handle(String action, Map<String, String> params) throws ApiServer.BadRequest {
        String domain = ApiServer.required(params, "domain");
        String user = ApiServer.required(params, "user");
        switch (action) {
            case "read":
                return read(domain, user, params);
            case "create":
                for (String name : new String[]{"first_name", "last_name"}) {
                    ApiServer.required(params, name);
                }
                Map<String, String> contact = new LinkedHashMap<>();
                for (String name : FIELDS) {
                    contact.put(name, params.containsKey(name) ? params.get(name) : "");
                }
                return "{\"contact_id\":\"" + add(domain, user, contact) + "\"}";
            case "delete":
                String id = ApiServer.required(params, "contact_id");
                if (!ownContacts(domain, user).removeIf(c -> id.equals(c.get("contact_id")))) {
                    throw new ApiServer.BadRequest("no contact " + id);
                }
                return "{}";
            default:
                throw new ApiServer.BadRequest("unknown contact action " + action);
        }
    }

    /** One page of 100 from start: the domain's users first (with includeDomain=yes), then the user's contacts. */
    private String read(String domain, String user, Map<String, String> params) throws ApiServer.BadRequest {
        List<Map<String, String>> all = new ArrayList<>();
        if ("yes".equals(params.get("includeDomain")) && users.containsKey(domain)) {
            all.addAll(users.get(domain));
        }
        all.addAll(ownContacts(domain, user));
        int start;
        try {
            start = Integer.parseInt(params.containsKey("start") ? params.get("start") : "0");
        } catch (NumberFormatException e) {
            throw new ApiServer.BadRequest("bad start");
        }
        JSONArray page = new JSONArray();
        for (int i = Math.max(start, 0); i < all.size() && i < start + PAGE; i++) {
            page.put(new JSONObject(all.get(i)));
        }
        return page.toString();
    }

    /** Adds a contact to user@domain as create does, from name/value pairs; returns its contact_id. */
    public synchronized String addContact(String domain, String user, String... fields) {
        Map<String, String> contact = new LinkedHashMap<>();
        for (String name : FIELDS) {
            contact.put(name, "");
        }
        for (int i = 0; i + 1 < fields.length; i += 2) {
            contact.put(fields[i], fields[i + 1]);
        }
        return add(domain, user, contact);
    }

    /** Adds a user of the domain from name/value pairs (first_name, last_name, user, presence, message, email). */
    public synchronized void addUser(String domain, String... fields) {
        Map<String, String> user = new LinkedHashMap<>();
        user.put("email", "");
        for (int i = 0; i + 1 < fields.length; i += 2) {
            user.put(fields[i], fields[i + 1]);
        }
        users.computeIfAbsent(domain, d -> new ArrayList<>()).add(user);
    }

    /** A copy of user@domain's contacts. */
    public synchronized List<Map<String, String>> contactsOf(String domain, String user) {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> contact : ownContacts(domain, user)) {
            copy.add(new LinkedHashMap<>(contact));
        }
        return copy;
    }

    private String add(String domain, String user, Map<String, String> contact) {
        String id = Integer.toString(nextId++);
        contact.put("contact_id", id);
        ownContacts(domain, user).add(contact);
        return id;
    }

    private List<Map<String, String>> ownContacts(String domain, String user) {
        return contacts.computeIfAbsent(user + "@" + domain, k -> new ArrayList<>());
    }
}
