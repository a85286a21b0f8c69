package h7tmp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import apiserver.ApiServer;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.objects.ServerContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Collections;

import testsupport.AppHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class H7ShotTest {
    private void shot(MainActivityTabbed a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/h7-" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void shots() throws Exception {
        ApiServer server = AppHost.startServer(true);
        ServerContact.availableContacts = Collections.singletonMap("101", true);
        server.contacts.addUser("example.com", "first_name", "Ann", "last_name", "Lee", "user", "101", "presence", "open");
        server.contacts.addUser("example.com", "first_name", "Carl", "last_name", "Dunn", "user", "102", "presence", "busy");
        long now = System.currentTimeMillis();
        server.messages.addMessage("example.com", "100", "5551234567", "Are you coming?", now - 300000, false);
        server.messages.addMessage("example.com", "100", "5551234567", "On my way", now - 120000, true);
        server.messages.addMessage("example.com", "100", "101", "See you", now - 60000, false);
        server.messages.addMessage("example.com", "100", "102", "Meeting moved to 3pm", now - 86400000L * 3, true);
        MainActivityTabbed a = AppHost.launch().get();
        TabFragment.tabLayout.getTabAt(2).view.performClick();
        AppHost.settle();
        shot(a, "list");
        ((androidx.recyclerview.widget.RecyclerView) a.findViewById(R.id.chat_and_sms_list)).getChildAt(2).performClick();
        AppHost.settle();
        ((EditText) a.findViewById(R.id.conversation_input)).setText("Sure");
        a.findViewById(R.id.conversation_send).performClick();
        AppHost.settle();
        shot(a, "convo");
        AppHost.stop();
    }
}
