/*
 * Checks SettingsUtils applying the rows of the shipped init.sql to a view tree. adjustVisibility
 * walks nested layouts and matches views by their id name: a row with 1 disables its view, 2 hides
 * it, and 0 leaves it alone. setDefaultText and setOptionForCheckBox fill text fields and check
 * boxes from a row's default value.
 */
package com.lanralin.instavoip.android.softphone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanralin.snapmobileandroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsUtilsTest {

    // The rows come from res/raw/init.sql: user_name 1, outbound_proxy 2, sip_domain 0 with a
    // default, use_tls 0 with default "true".
    @Test
    public void rowsDisableHideAndFillFieldsByIdName() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout root = new LinearLayout(context);
        // A nested layout with NO_ID checks that the walk goes into child groups even though the
        // group itself matches no row.
        LinearLayout nested = add(root, new LinearLayout(context), View.NO_ID);
        EditText user = add(root, new EditText(context), R.id.user_name);
        EditText proxy = add(nested, new EditText(context), R.id.outbound_proxy);
        EditText domain = add(nested, new EditText(context), R.id.sip_domain);
        // android.R.id.text1 has no row, so the walk must leave it enabled and visible.
        EditText other = add(root, new EditText(context), android.R.id.text1);
        CheckBox tls = add(root, new CheckBox(context), R.id.use_tls);

        SettingsUtils.adjustVisibility(root);
        // user_name's 1 disables it; outbound_proxy's 2 hides it even though it sits in the nested
        // layout.
        assertFalse(user.isEnabled());
        assertEquals(View.GONE, proxy.getVisibility());
        assertTrue(domain.isEnabled());
        assertTrue(other.isEnabled());
        assertEquals(View.VISIBLE, other.getVisibility());

        SettingsUtils.setDefaultText(domain);
        assertEquals("sip.example.com", domain.getText().toString());
        // A CheckBox takes its default as a checked state: "true" checks it.
        SettingsUtils.setDefaultText(tls);
        assertTrue(tls.isChecked());
        tls.setChecked(false);
        // Unchecked first so that only this call can check it again; the box is expected to follow
        // use_tls's default of true rather than the false passed.
        SettingsUtils.setOptionForCheckBox(1, tls, false);
        assertTrue(tls.isChecked());

        // A row without a default: the caller's value, as defaultEmpty is given.
        SettingsUtils.setTextForView(1, user, "fallback");
        assertEquals("fallback", user.getText().toString());
    }

    /**
     * The id is set before the view is added, and the view comes back with the type it was given,
     * ready for the asserts.
     */
    private static <V extends View> V add(ViewGroup parent, V view, int id) {
        view.setId(id);
        parent.addView(view);
        return view;
    }
}
