/*
 * When the app starts, the application class loads the saved user, and it offers static helpers
 * for the app's HTTP API. The six-argument getApiData sends the POST and reports the status
 * through a MutableInteger. The shorter overload fills in a 10-second connect timeout and a
 * 30-second read timeout. The three-string overload builds the form body for the current user's
 * API host and parses the answer as a JSON array, so it needs User.user, which onCreate loads.
 */
package com.lanralin.snapmobileandroid;

import android.app.Activity;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.utilities.MutableInteger;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class SNAPApplication extends AndroidSoftphone {
    private static final String TAG = "SNAPApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded here so that the three-string getApiData can use User.user for the host.
        User.user = User.load(this);
    }

    public static void setTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }

    public static String getApiData(String host, String request, MutableInteger code) {
        // Timeouts are in milliseconds: 10000 to connect and 30000 to read, with logging on.
        return getApiData(host, request, code, 10000, 30000, false);
    }

    /**
     * Posts the request (form fields) to the API server at host. Returns the body of a 2xx answer,
     * the status code as text for any other answer, and null when the server cannot be reached.
     * The status goes into code.
     */
    public static String getApiData(String host, String request, MutableInteger code,
                                    int connectTimeout, int readTimeout, boolean quiet) {
        try {
            // Always plain http to the /api path of host.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + "/api").openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and waits for the reply; code holds the status
            // even for answers that are not 2xx.
            code.value = connection.getResponseCode();
            // Integer division tests the status class: 204 / 100 is 2 and 404 / 100 is 4.
            if (code.value / 100 != 2) {
                AppLog.w(TAG, "API answered " + code.value + " to " + request);
                // A non-2xx status comes back as text, for example "500", so callers must check
                // code to tell it apart from a body.
                return Integer.toString(code.value);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Reads until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            String result = body.toString("UTF-8");
            // With quiet set, the request and the body stay out of the debug log.
            if (!quiet) {
                AppLog.d(TAG, request + " -> " + result);
            }
            return result;
        } catch (IOException e) {
            AppLog.e(TAG, "API request failed: " + request, e);
            return null;
        }
    }

    /** The JSON array that object/action answers for the current user, or null on failure. */
    public static JSONArray getApiData(String object, String action, String params) {
        // Stays -1 if no status is read, which the 2xx check below then rejects.
        MutableInteger code = new MutableInteger(-1);
        String data = getApiData(User.user.getApiHostName(),
                "object=" + object + "&action=" + action + "&format=json&" + params, code);
        // Both a failed connection (null) and a non-2xx status text lead to null.
        if (data == null || code.value / 100 != 2) {
            return null;
        }
        try {
            return new JSONArray(data);
        } catch (JSONException e) {
            // An answer that is not a JSON array also gives null.
            return null;
        }
    }
}
