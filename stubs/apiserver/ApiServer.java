/*
 * Stand-in for the phone system's HTTP API server, which this project cannot reach. It runs on
 * 127.0.0.1 (JDK com.sun.net.httpserver), keeps everything in memory and does the real work of
 * each request the app sends to /api: form fields in the body, "object" and "action" choosing
 * the work. An unknown object or action, or a missing field, is answered with 400. Contact
 * pictures are served under /avatar/ (Avatars).
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ApiServer {

    /** The work of one "object" value. */
    public interface ApiObject {
        /** Does the action and returns the response body. */
        String handle(String action, Map<String, String> params) throws BadRequest;
    }

    /** Answered with status 400. */
    public static class BadRequest extends Exception {
        public BadRequest(String message) {
            super(message);
        }
    }

    private final HttpServer http;
    private final Map<String, ApiObject> objects = new HashMap<>();

    public final ContactApi contacts = new ContactApi();
    public final AudioApi audio = new AudioApi();
    public final CallApi calls = new CallApi();
    public final CallHistoryApi history = new CallHistoryApi();
    public final MessageApi messages = new MessageApi();
    public final Avatars avatars = new Avatars();

    public ApiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api", this::serve);
        http.createContext("/avatar/", avatars::serve);
        register("contact", contacts);
        register("audio", audio);
        register("call", calls);
        register("cdr", history);
        register("message", messages);
    }

    /** Makes object=name requests go to handler. */
    public void register(String name, ApiObject handler) {
        objects.put(name, handler);
    }

    public ApiServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** host:port, as the app's User stores it. */
    public String host() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /** The app's avatar_url setting for this server: a picture's md5 follows it. */
    public String avatarUrl() {
        return "http://" + host() + "/avatar/";
    }

    /** A field of the request, or BadRequest when it is missing. */
    public static String required(Map<String, String> params, String name) throws BadRequest {
        String value = params.get(name);
        if (value == null) {
            throw new BadRequest("missing " + name);
        }
        return value;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> params = parse(read(exchange.getRequestBody()));
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                params.putAll(parse(query));
            }
            ApiObject handler = objects.get(required(params, "object"));
            if (handler == null) {
                throw new BadRequest("unknown object " + params.get("object"));
            }
            synchronized (this) {
                body = handler.handle(required(params, "action"), params);
            }
        } catch (BadRequest e) {
            status = 400;
            body = e.getMessage();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> parse(String form) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
