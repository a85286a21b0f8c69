/*
 * Stand-in for the sign-in service, which this project cannot reach: it stores the signed-in
 * User (pointing at the given API server) the way the app keeps it, and makes it current.
 */
package apiserver;

import android.content.Context;

import com.lanralin.instavoip.android.softphone.objects.PersistenceManager;
import com.lanralin.snapmobileandroid.objects.User;

public class SignIn {
    public static User signIn(Context context, ApiServer server, String extension, String domain,
                              boolean chat) throws ClassNotFoundException {
        User user = new User();
        user.extension = extension;
        user.domain = domain;
        user.apiHost = server.host();
        user.chat = chat;
        PersistenceManager.saveObject(User.class, user, context);
        User.user = user;
        return user;
    }
}
