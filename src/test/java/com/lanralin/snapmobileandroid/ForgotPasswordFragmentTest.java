/*
 * Checks that ForgotPasswordFragment fills its host and login fields from the host and login
 * arguments and leaves them blank when it has none. show starts the stub server, launches the
 * activity and commits the fragment into containerView, so the fragment's views exist by the time
 * it returns.
 */
package com.lanralin.snapmobileandroid;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordFragmentTest {

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private ForgotPasswordFragment show(Bundle args) throws Exception {
        AppHost.startServer(false);
        FragmentActivity activity = AppHost.launch().get();
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.containerView, fragment).commitNow();
        return fragment;
    }

    @Test
    public void showsHostAndLoginFromArguments() throws Exception {
        Bundle args = new Bundle();
        args.putString("host", "pbx.example.com");
        args.putString("login", "100@example.com");
        ForgotPasswordFragment fragment = show(args);
        assertEquals("pbx.example.com", fragment.hostEdit.getText().toString());
        assertEquals("100@example.com", fragment.loginEdit.getText().toString());
    }

    @Test
    public void fieldsAreBlankWithoutArguments() throws Exception {
        // A null Bundle goes straight to setArguments, so the fragment must cope with having no
        // arguments at all.
        ForgotPasswordFragment fragment = show(null);
        assertEquals("", fragment.hostEdit.getText().toString());
        assertEquals("", fragment.loginEdit.getText().toString());
    }
}
