/*
 * Fragment that shows a forgot-password form. Its host and login fields are prefilled from the
 * "host" and "login" arguments, and the public EditText fields let other code read what was
 * entered once onCreateView has run.
 */
package com.lanralin.snapmobileandroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

public class ForgotPasswordFragment extends Fragment {
    public EditText hostEdit;
    public EditText loginEdit;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // These stay empty when there are no arguments; a bundle without one of the keys gives
        // null, which setText shows as empty.
        String host = "";
        String login = "";
        Bundle bundle = getArguments();
        if (bundle != null) {
            host = bundle.getString("host");
            login = bundle.getString("login");
        }

        View root = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        // Set only here, so both fields are null until the view has been created.
        hostEdit = (EditText) root.findViewById(R.id.forgot_password_host_id);
        loginEdit = (EditText) root.findViewById(R.id.forgot_password_login_name);
        hostEdit.setText(host);
        loginEdit.setText(login);

        return root;
    }
}
