/*
 * Shows one contact chosen from ContactFragment's server or phone adapter by the position in the
 * arguments. onCreateView reads the contact once into a field. It then fills the name and
 * initials, adds a tappable row for each non-empty number through addNumber and shows the first
 * email. Edit and delete are wired only for a ServerContact with an id. The host activity must be
 * a MainActivityTabbed.
 */
package com.lanralin.snapmobileandroid.fragments.tabs.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;

/**
 * One contact: name, numbers (a tap calls one) and email. Args: "Contact Position", an index into
 * the shown data of ContactFragment.serverAdapter, or of phoneAdapter when "serverContact" is false.
 * The user's own server contacts (those with an id) can be edited and deleted.
 */
public class ContactDetailsFragment extends Fragment {

    private Contact contact;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_details, container, false);
        final Bundle args = getArguments();
        int position = args.getInt("Contact Position");
        // A missing flag counts as a server contact, so only callers that put false read the phone
        // adapter.
        boolean serverContact = args.getBoolean("serverContact", true);
        // The position must index the adapter's data as it is now; the contact is fetched once and
        // kept for the click listeners below.
        contact = (serverContact ? ContactFragment.serverAdapter : ContactFragment.phoneAdapter).getData().get(position);

        ((TextView) view.findViewById(R.id.contact_details_initials)).setText(contact.getInitials());
        ((TextView) view.findViewById(R.id.contact_details_name)).setText(contact.getWholeName());

        LinearLayout numbers = view.findViewById(R.id.contact_details_numbers);
        // Rows are added in this order and skipped for empty numbers, so a contact with only a
        // cell number gets one row.
        addNumber(inflater, numbers, R.string.contact_extension, contact.getExtension());
        addNumber(inflater, numbers, R.string.contact_work, contact.getWorkNumber());
        addNumber(inflater, numbers, R.string.contact_cell, contact.getCellNumber());
        addNumber(inflater, numbers, R.string.contact_home, contact.getHomeNumber());

        TextView email = view.findViewById(R.id.contact_details_email);
        // Only the first address is shown; an empty list leaves the field blank.
        email.setText(contact.email.isEmpty() ? "" : contact.email.get(0));

        View edit = view.findViewById(R.id.contact_details_edit);
        View delete = view.findViewById(R.id.contact_details_delete);
        // A server contact without an id, and every phone contact, gets no listeners, and both
        // buttons are hidden.
        if (contact instanceof ServerContact && ((ServerContact) contact).getId() != null) {
            // The same arguments go to the add-contact screen, so it receives the same position
            // and serverContact flag.
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivityTabbed) getActivity()).showAddContact(args);
                }
            });
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After the delete call, popping with a null name and POP_BACK_STACK_INCLUSIVE
                    // clears the whole back stack, not only this screen.
                    ContactFragment.changeServerContact("delete", contact, "notUpdating");
                    getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            });
        } else {
            edit.setVisibility(View.GONE);
            delete.setVisibility(View.GONE);
        }
        return view;
    }

    /** A row "Label number" that calls the number; none for an empty number. */
    private void addNumber(LayoutInflater inflater, LinearLayout numbers, int label, final String number) {
        if (number == null || number.isEmpty())
            return;
        // The row reuses the call history details layout; inflating against the list gives it
        // layout params, and addView attaches it at the end.
        View row = inflater.inflate(R.layout.item_call_history_details, numbers, false);
        ((TextView) row.findViewById(R.id.call_history_details_item_title))
                .setText(getString(label) + " " + FormatPhoneNumber.format(number));
        ((ImageView) row.findViewById(R.id.call_history_details_item_image)).setImageResource(R.drawable.ic_call_black_24dp);
        // The label shows the formatted number, but a tap passes the number exactly as stored to
        // callNumber.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivityTabbed) getActivity()).callNumber(number);
            }
        });
        numbers.addView(row);
    }
}
