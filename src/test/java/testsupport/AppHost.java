package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import addressbook.AddressBookProvider;

import apiserver.ApiServer;
import apiserver.SignIn;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part of starting the app under Robolectric: the stub API server, the sign-in
 * stand-in, IVService handed to bindService, and waiting for background work.
 */
public final class AppHost {
    public static ApiServer server;
    public static ServiceController<IVService> service;
    private static ActivityController<MainActivityTabbed> main;

    private AppHost() {
    }

    /**
     * Starts a fresh stub API server, signs in extension 100 of example.com and points the avatar
     * setting at the server.
     */
    public static ApiServer startServer(boolean chat) throws Exception {
        stop();
        server = new ApiServer().start();
        SignIn.signIn(app(), server, "100", "example.com", chat);
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("avatar_url", server.avatarUrl()).commit();
        return server;
    }

    /** Creates IVService and hands its binder to every bindService, as Android would. */
    public static IVService bindService() {
        if (service == null) {
            service = Robolectric.buildService(IVService.class).create();
            shadowOf(app()).setComponentNameAndServiceForBindService(
                    new ComponentName(app(), IVService.class), service.get().onBind(new Intent()));
        }
        return service.get();
    }

    /**
     * Launches the app's main screen as the launcher would: IVService bound, the device's address
     * book and Picasso's provider installed (Robolectric installs no manifest provider itself).
     */
    public static ActivityController<MainActivityTabbed> launch() {
        bindService();
        Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(PicassoProvider.class);
        main = Robolectric.buildActivity(MainActivityTabbed.class).setup();
        settle();
        return main;
    }

    /** Runs the main looper until the condition holds (background tasks post back to it). */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met within 10 s");
            }
            idleBriefly();
        }
    }

    /** Gives background tasks and the main looper time to finish what is pending. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            idleBriefly();
        }
    }

    private static void idleBriefly() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The clock moves on with the wait, so delayed work (Picasso's batched results) comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
    }

    /** Closes the main screen, stops the server and the service started here. */
    public static void stop() {
        if (main != null && !main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
        main = null;
        if (service != null) {
            ServiceController<IVService> started = service;
            service = null;
            started.destroy();
        }
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
