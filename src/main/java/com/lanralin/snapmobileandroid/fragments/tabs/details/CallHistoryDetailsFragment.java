/*
 * Shows the details of one call-history entry and the actions that can be taken on it. onCreate
 * picks the entry from one of the static adapters on CallHistoryFragment, using the "viewing" and
 * "position" arguments. onCreateView then fills a header with the name, number, initials and
 * presence, plus the call facts. It appends option rows, each inflated from the same item layout,
 * and which rows appear depends on whether the entry is linked to a contact. Row clicks call back
 * into MainActivityTabbed, so the host must be that activity, and the adapters must already hold
 * data when onCreate runs.
 */
package com.lanralin.snapmobileandroid.fragments.tabs.details;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.tabs.CallHistoryFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;
import com.lanralin.snapmobileandroid.objects.CallHistory;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;

import de.hdodenhof.circleimageview.CircleImageView;

public class CallHistoryDetailsFragment extends Fragment {

    public final String TAG = "CHDetailsFragment";

    /**
     * Entry shown by this screen. It is assigned only in onCreate and read later by onCreateView
     * and by the click listeners when they fire.
     */
    private CallHistory callHistory;
    /**
     * Chooses which contact list contactArrayPosition indexes: the server lists when true, the
     * phone adapter when false. It is true both by default and when the "serverContact" argument
     * is absent.
     */
    private boolean isServerContact = true;

    public CallHistoryDetailsFragment() {
        //Required Empty Constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // viewing selects the list: 0 for all, 1 for missed, 2 for incoming and 3 for outgoing.
        // position is an index into that adapter. Bundle.getInt returns 0 for an absent key, so
        // missing values read the first item of the all list.
        int viewing = getArguments().getInt("viewing");
        int position = getArguments().getInt("position");
        isServerContact = getArguments().getBoolean("serverContact", true);

        switch (viewing) {
            case 0:
                callHistory = CallHistoryFragment.allAdapter.getItem(position);
                break;
            case 1:
                callHistory = CallHistoryFragment.missedAdapter.getItem(position);
                break;
            case 2:
                callHistory = CallHistoryFragment.incomingAdapter.getItem(position);
                break;
            case 3:
                callHistory = CallHistoryFragment.outgoingAdapter.getItem(position);
                break;
            default:
                break;
        }
        ((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.title_call_history));
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_call_history_details, container, false);

        // A contactArrayPosition of -1 marks an entry with no linked contact. The same test is
        // repeated below to choose which option rows are built.
        if (callHistory.contactArrayPosition == -1) {
            //Hide image circle at top when it is not possible
            view.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.GONE);

            //Hide name and replace with number if there is no contact
            if ((callHistory.name == null || callHistory.number == null) || (callHistory.number.equals(callHistory.name))) {
                // Reached when the name or number is null, or when both are equal. For example,
                // with name and number both "5551234567", the heading shows the formatted number
                // and the second line shows the unknown string.
                TextView name = view.findViewById(R.id.call_history_details_name);
                name.setText(FormatPhoneNumber.format(callHistory.name));

                TextView number = view.findViewById(R.id.call_history_details_number);
                number.setText(getString(R.string.unknown));
            } else {
                // Name and number are both present and differ, so the raw name is the heading and
                // the formatted number goes underneath.
                TextView name = view.findViewById(R.id.call_history_details_name);
                name.setText(callHistory.name);

                TextView number = view.findViewById(R.id.call_history_details_number);
                number.setText(FormatPhoneNumber.format(callHistory.number));
            }
        } else {
            // Header data for a server contact comes from ServerContact.serverContacts. Presence
            // and the option rows below read serverAdapter's data at the same index, so both lists
            // must hold the same contact at that position.
            Contact contact;

            //Retrieve contact
            if (isServerContact)
                contact = ServerContact.serverContacts.get(callHistory.contactArrayPosition);
            else
                contact = ContactFragment.phoneAdapter.getData().get(callHistory.contactArrayPosition);

            //Show image circle at top
            view.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.VISIBLE);

            // A failure here, including a null contact, is only printed. The rest of the layout is
            // still built.
            try {
                //Set the user's initials
                TextView initials = view.findViewById(R.id.call_history_details_image_initials);
                initials.setText(contact.getInitials());
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Show presence if it is a server contact
            if (isServerContact) {
                // Presence codes map as 0 to online, 1 to offline and 2 to busy. Any other code,
                // or any exception such as a failed cast or a bad index, hides the whole
                // circle-image layout, including the initials set above.
                try {
                    ServerContact serverContact = (ServerContact) ContactFragment.serverAdapter.getData().get(callHistory.contactArrayPosition);
                    CircleImageView circleImageView = view.findViewById(R.id.call_history_details_availability_circle);

                    switch (serverContact.getPresence()) {
                        case 0:
                            circleImageView.setImageResource(R.drawable.online);
                            break;
                        case 1:
                            circleImageView.setImageResource(R.drawable.offline);
                            break;
                        case 2:
                            circleImageView.setImageResource(R.drawable.busy);
                            break;
                        default:
                            view.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.GONE);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    //Hide availability image
                    view.findViewById(R.id.call_history_details_circle_image_layout).setVisibility(View.GONE);
                }
            }

            //Set the user's name
            TextView name = view.findViewById(R.id.call_history_details_name);
            // The name shown is the one stored on the history entry, not the contact's. The option
            // titles below use contact.getWholeName() instead.
            name.setText(callHistory.name);

            //Set the user's number
            TextView number = view.findViewById(R.id.call_history_details_number);
            number.setText(FormatPhoneNumber.format(callHistory.number));
        }

        //Set call duration
        TextView duration = view.findViewById(R.id.call_history_details_call_duration);
        // Duration, time and type text are all formatted by CallHistory itself.
        duration.setText(callHistory.getReadableDuration());

        //Set call date
        TextView date = view.findViewById(R.id.call_history_details_call_date);
        date.setText(callHistory.getReadableTime());

        //Set call type text
        TextView callType = view.findViewById(R.id.call_history_details_call_type_text);
        callType.setText(callHistory.getReadableType());

        //Set call type image
        ImageView image = view.findViewById(R.id.call_history_details_call_type_image);
        // Type codes differ from the viewing index in onCreate: 0 is received (green), 1 is made
        // (blue), 2 is missed (red) and 3 is missed outgoing (red). There is no default, so any
        // other code keeps the layout's own image without a tint.
        switch (callHistory.getType()) {
            case 0:
                image.setImageResource(R.drawable.ic_call_received_black_24dp);
                image.setColorFilter(ContextCompat.getColor(getActivity(), R.color.green), android.graphics.PorterDuff.Mode.SRC_ATOP);
                break;
            case 1:
                image.setImageResource(R.drawable.ic_call_made_black_24dp);
                image.setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue), android.graphics.PorterDuff.Mode.SRC_ATOP);
                break;
            case 2:
                image.setImageResource(R.drawable.ic_call_missed_black_24dp);
                image.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red), android.graphics.PorterDuff.Mode.SRC_ATOP);
                break;
            case 3:
                image.setImageResource(R.drawable.ic_call_missed_outgoing_black_24dp);
                image.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red), android.graphics.PorterDuff.Mode.SRC_ATOP);
                break;
        }

        //Now handle the linear layout that holds the options, if there is contact information or not
        LinearLayout linearLayout = view.findViewById(R.id.OptionsLayout);

        // Each row is inflated with attachToRoot false so that addView can attach it. Rows appear
        // in the order they are added. Unlinked entries get "call number" and "add as new
        // contact"; linked entries get "call", an optional "chat" row and "view contact
        // information".
        if (callHistory.contactArrayPosition == -1) {
            //Call contact
            View callContact = inflater.inflate(R.layout.item_call_history_details, container, false);

            TextView title = callContact.findViewById(R.id.call_history_details_item_title);
            ImageView callImage = callContact.findViewById(R.id.call_history_details_item_image);
            RelativeLayout layout = callContact.findViewById(R.id.call_history_details_item_layout);
            // The title uses getNumber(), while the click handler dials the number field directly.
            title.setText(getString(R.string.call) + " " + FormatPhoneNumber.format(callHistory.getNumber()));

            callImage.setImageResource(R.drawable.ic_call_black_24dp);
            callImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_fade), android.graphics.PorterDuff.Mode.SRC_ATOP);

            // getActivity() is read when the row is clicked, not when the view is built.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivityTabbed) getActivity()).callNumber(callHistory.number);
                }
            });

            linearLayout.addView(callContact);

            //Add item
            View optionView = inflater.inflate(R.layout.item_call_history_details, container, false);

            TextView optionTitle = optionView.findViewById(R.id.call_history_details_item_title);
            ImageView optionImage = optionView.findViewById(R.id.call_history_details_item_image);
            RelativeLayout optionLayout = optionView.findViewById(R.id.call_history_details_item_layout);
            optionTitle.setText(getString(R.string.add_as_new_contact));

            optionImage.setImageResource(R.drawable.ic_person_add_black_24dp);
            optionImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_fade), android.graphics.PorterDuff.Mode.SRC_ATOP);

            // The activity is held in a final local so that the listener below uses this reference
            // after onBackPressed has left the screen.
            final MainActivityTabbed mainActivityTabbed = (MainActivityTabbed) getActivity();
            optionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    // Inside this branch the position is always -1. The number is passed alongside
                    // it for the add-contact screen.
                    args.putInt("Contact Position", callHistory.contactArrayPosition);
                    args.putString("number", callHistory.number);

                    // This screen is popped first, and the add-contact screen is shown afterwards
                    // through the captured activity.
                    getActivity().onBackPressed();

                    mainActivityTabbed.showAddContact(args);
                }
            });

            linearLayout.addView(optionView);

        } else {
            //Call contact
            Contact contact = (isServerContact ? ContactFragment.serverAdapter : ContactFragment.phoneAdapter)
                    .getData().get(callHistory.contactArrayPosition);

            // The contact is read again from the chosen adapter, and its whole name titles both
            // the call row and the chat row.
            View callContact = inflater.inflate(R.layout.item_call_history_details, container, false);

            TextView title = callContact.findViewById(R.id.call_history_details_item_title);
            ImageView callImage = callContact.findViewById(R.id.call_history_details_item_image);
            RelativeLayout layout = callContact.findViewById(R.id.call_history_details_item_layout);
            title.setText(getString(R.string.call) + " " + contact.getWholeName());

            callImage.setImageResource(R.drawable.ic_call_black_24dp);
            callImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_fade), android.graphics.PorterDuff.Mode.SRC_ATOP);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivityTabbed) getActivity()).callNumber(callHistory.number);
                }
            });

            linearLayout.addView(callContact);

            //Chat data
            if (User.chatEnabled()) {
                //Chat data
                View optionView = inflater.inflate(R.layout.item_call_history_details, container, false);

                // The chat row exists only when User.chatEnabled() is true. Its listener captures
                // the contact, which is never reassigned in this branch.
                TextView optionTitle = optionView.findViewById(R.id.call_history_details_item_title);
                ImageView optionImage = optionView.findViewById(R.id.call_history_details_item_image);
                RelativeLayout optionLayout = optionView.findViewById(R.id.call_history_details_item_layout);
                optionTitle.setText(getString(R.string.action_chat_with) + " " + contact.getWholeName());

                optionImage.setImageResource(R.drawable.baseline_chat_black_48);
                optionImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_fade), android.graphics.PorterDuff.Mode.SRC_ATOP);

                optionLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivityTabbed) getActivity()).showChat(contact);
                    }
                });

                linearLayout.addView(optionView);
            }

            //View contact information
            View contactView = inflater.inflate(R.layout.item_call_history_details, container, false);

            TextView contactTitle = contactView.findViewById(R.id.call_history_details_item_title);
            ImageView contactImage = contactView.findViewById(R.id.call_history_details_item_image);
            RelativeLayout contactLayout = contactView.findViewById(R.id.call_history_details_item_layout);
            contactTitle.setText(getString(R.string.view_contact_information));

            contactImage.setImageResource(R.drawable.ic_person_black_24dp);
            contactImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_fade), android.graphics.PorterDuff.Mode.SRC_ATOP);

            final MainActivityTabbed mainActivityTabbed = (MainActivityTabbed) getActivity();
            contactLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    // The position is passed together with isServerContact so that the details
                    // screen indexes the same list this screen used.
                    args.putInt("Contact Position", callHistory.contactArrayPosition);
                    args.putBoolean("serverContact", isServerContact);

                    // As with adding a contact, this screen is left before the contact details are
                    // shown, using the activity captured above. The contact position and its list
                    // are passed.
                    getActivity().onBackPressed();

                    mainActivityTabbed.showContactDetails(args);
                }
            });

            linearLayout.addView(contactView);
        }


        // The returned view already holds every option row appended above.
        return view;
    }

    @Override
    public void onResume() {
        // The action bar is shown again every time the fragment resumes, while its title is set
        // only once, in onCreate.
        super.onResume();
        ((MainActivityTabbed) getActivity()).getSupportActionBar().show();

    }
}
