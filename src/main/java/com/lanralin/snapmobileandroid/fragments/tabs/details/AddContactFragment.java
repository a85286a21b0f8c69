/*
 * Shows a contact form that starts empty, with an optional prefilled cell number, or is filled
 * from a server contact found by its position in the contacts adapter's data. Saving builds a
 * ServerContact from the trimmed fields and hands it to ContactFragment.changeServerContact. A new
 * contact is sent as a plain "create"; an edit sends "delete" for the old contact along with the
 * edited copy. After queuing the change, the whole back stack is popped.
 */
package com.lanralin.snapmobileandroid.fragments.tabs.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;
import com.lanralin.snapmobileandroid.objects.ServerContact;

import java.util.ArrayList;

/**
 * The contact form. Args: "number" prefills the mobile number of a new contact; "Contact Position"
 * (an index into ContactFragment.serverAdapter's data, -1 or absent for a new contact) edits that
 * server contact instead.
 */
public class AddContactFragment extends Fragment {

    /**
     * Null for a new contact; save() picks create or update by whether this is set.
     */
    private ServerContact editing;
    private EditText firstName;
    private EditText lastName;
    private EditText workNumber;
    private EditText cellNumber;
    private EditText homeNumber;
    private EditText email;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_contact, container, false);
        firstName = view.findViewById(R.id.add_contact_first_name);
        lastName = view.findViewById(R.id.add_contact_last_name);
        workNumber = view.findViewById(R.id.add_contact_work);
        cellNumber = view.findViewById(R.id.add_contact_cell);
        homeNumber = view.findViewById(R.id.add_contact_home);
        email = view.findViewById(R.id.add_contact_email);

        // Missing arguments act as an empty Bundle, so the form opens for a new contact.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int position = args.getInt("Contact Position", -1);
        if (position >= 0) {
            // The cast relies on serverAdapter being built on the server contact list.
            editing = (ServerContact) ContactFragment.serverAdapter.getData().get(position);
            firstName.setText(editing.getFirstName());
            lastName.setText(editing.getLastName());
            workNumber.setText(editing.getWorkNumber());
            cellNumber.setText(editing.getCellNumber());
            homeNumber.setText(editing.getHomeNumber());
            // Only the first stored address is shown; a contact with none leaves the field blank.
            if (!editing.email.isEmpty())
                email.setText(editing.email.get(0));
        } else if (args.getString("number") != null) {
            cellNumber.setText(args.getString("number"));
        }

        view.findViewById(R.id.add_contact_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        return view;
    }

    /** Creates the contact on the server, or updates it (delete, then create), and goes back to the list. */
    private void save() {
        String mail = email.getText().toString().trim();
        if (editing == null) {
            // Fields the form does not offer are passed as empty strings, "0", false and null.
            ServerContact contact = new ServerContact(text(firstName), text(lastName), text(workNumber),
                    text(cellNumber), text(homeNumber), "", "", mail, "0", "", false, null, "");
            // "notUpdating" marks a plain create with no delete before it.
            ContactFragment.changeServerContact("create", contact, "notUpdating");
        } else {
            // The copy keeps what the form does not show: favourite, tags, chat.
            ServerContact contact = new ServerContact(editing);
            contact.setFirstName(text(firstName));
            contact.setLastName(text(lastName));
            contact.setWorkNumber(text(workNumber));
            contact.setCellNumber(text(cellNumber));
            contact.setHomeNumber(text(homeNumber));
            // A fresh list gives the copy at most one address, the trimmed form value, or none
            // when it is blank; any other addresses of the old contact are dropped.
            contact.email = new ArrayList<>();
            if (!mail.isEmpty())
                contact.email.add(mail);
            // The old contact is deleted and the edited copy then created; changeServerContact
            // reads the contacts again afterwards.
            ContactFragment.changeServerContact("delete", editing, "isUpdating", contact);
        }
        // This runs right after the task is started, so the change may still be in progress when
        // the list reappears.
        getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Trimming turns a field holding only spaces into an empty string.
     */
    private static String text(EditText field) {
        return field.getText().toString().trim();
    }
}
