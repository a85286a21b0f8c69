/*
 * Seeds the stub server with contacts, voicemails, calls and a chat message, then launches the
 * main activity through AppHost and waits until the server contacts have loaded. It prints each
 * tab and the text of every visible TextView, then renders the decor view into a PNG. The screen
 * qualifiers fix the size, 360×640 dp at xhdpi, so the image is 720×1280 pixels. Native graphics
 * mode makes draw produce real pixels.
 */
package testsupport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apiserver.ApiServer;

import com.google.android.material.tabs.TabLayout;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.objects.ServerContact;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start example (./start.sh): the stub API server with a few contacts, voicemails, calls and
 * messages, the sign-in stand-in, then the app's launcher activity. Prints what the main screen
 * shows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void start() throws Exception {
        // The chat flag is on here, unlike in the voicemail tests.
        ApiServer server = AppHost.startServer(true);
        // Call history times are in seconds (now / 1000 − 3600 is an hour ago); the message time
        // is in milliseconds (now − 600000 is ten minutes ago).
        long now = System.currentTimeMillis();
        server.contacts.addContact("example.com", "100", "first_name", "Alice", "last_name", "Archer",
                "work_phone", "5551230001", "email", "alice@example.com", "tags", "fav");
        server.avatars.add("alice@example.com", 0x00897B);
        server.contacts.addContact("example.com", "100", "first_name", "Bob", "last_name", "Baker",
                "cell_phone", "5551230002");
        server.contacts.addUser("example.com", "first_name", "Carol", "last_name", "Chen", "user", "101",
                "presence", "open", "message", "In the office", "email", "carol@example.com");
        server.audio.addVoicemail("example.com", "100", false, "Bob Baker", "5551230002",
                "2026-12-16 09:30:00", 42, "Call me back about the order");
        server.audio.addVoicemail("example.com", "100", true, "Alice Archer", "5551230001",
                "2026-12-15 17:05:00", 18, "See you tomorrow");
        server.history.addCall("example.com", "100", "5551230001", "Alice Archer", true, true, now / 1000 - 3600, 125);
        server.history.addCall("example.com", "100", "5559870000", "", false, false, now / 1000 - 7200, 0);
        server.messages.addMessage("example.com", "100", "101", "Lunch at noon?", now - 600000, false);

        MainActivityTabbed activity = AppHost.launch().get();
        // The contacts arrive through background work, so the test waits for them, then settles so
        // that later work, such as Picasso's images, also lands.
        AppHost.waitFor(() -> !ServerContact.serverContacts.isEmpty());
        AppHost.settle();

        TabLayout tabs = activity.findViewById(com.lanralin.snapmobileandroid.R.id.tabs);
        StringBuilder out = new StringBuilder("\n=== Main screen ===\nTabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            CharSequence label = tabs.getTabAt(i).getText();
            // A tab without text prints as "(icon)", and the selected tab carries a trailing "*",
            // for example " [(icon)*]".
            out.append(" [").append(label == null || label.length() == 0 ? "(icon)" : label)
                    .append(tabs.getTabAt(i).isSelected() ? "*" : "").append(']');
        }
        out.append("\nVisible text:\n");
        dump(activity.getWindow().getDecorView(), out);
        System.out.println(out);

        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this depends on the launched activity
        // having been laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        try (FileOutputStream png = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screen written to target/main-screen.png");
    }

    /** Every TextView on screen with text, top to bottom as the view tree holds them. */
    private static void dump(View view, StringBuilder out) {
        // A hidden or off-screen view returns before its children are visited, so nothing under it
        // is printed.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), out);
            }
        }
    }
}
