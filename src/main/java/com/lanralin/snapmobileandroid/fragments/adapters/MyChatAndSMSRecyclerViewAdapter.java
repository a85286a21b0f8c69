/*
 * Binds a list of conversations to a RecyclerView, one row per ConversationsList.
 * onCreateViewHolder inflates the row layout and the ViewHolder finds its views once;
 * onBindViewHolder then sets every view from the conversation and its related contact on each
 * bind, since rows are recycled. A click on a row passes the conversation bound to it to the
 * fragment's listener. The list is held by reference, so callers that change it must notify the
 * adapter.
 */
package com.lanralin.snapmobileandroid.fragments.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.ConversationsList;
import com.lanralin.snapmobileandroid.utilities.helpers.TimestampHelper;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 *
 * Adapter of a RecyclerView that displays a list of conversations
 *
 */
public class MyChatAndSMSRecyclerViewAdapter extends RecyclerView.Adapter<MyChatAndSMSRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's list object itself, not a copy; getItemCount and binding read it directly.
     */
    private final List<ConversationsList> mValues;
    /**
     * May be null, in which case clicks on rows do nothing.
     */
    private final ChatAndSMSFragment.OnChatAndSMSFragmentInteraction mListener;

    public MyChatAndSMSRecyclerViewAdapter(List<ConversationsList> items, ChatAndSMSFragment.OnChatAndSMSFragmentInteraction listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chatandsms, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Stored on the holder so the click handler sends the conversation bound now, not the one
        // from an earlier bind.
        holder.mItem = mValues.get(position);
        Contact contact = holder.mItem.getRelatedContact();
        ConversationsList convo = holder.mItem;

        holder.mContactName.setText(convo.getContactName());

        // With no related contact or an empty picture URL, a grey avatar with the conversation's
        // initials stands in; otherwise Picasso loads the picture and the initials are hidden.
        if(contact == null || contact.getGravitarURL().equals("")) {
            holder.avatar.setImageResource(R.color.profile_grey);
            holder.mContactInitials.setText(convo.getContactInitials());
            holder.mContactInitials.setVisibility(View.VISIBLE);
        }else {
            Picasso.get()
                    .load(contact.getGravitarURL())
                    .placeholder(R.drawable.gravitar_default)
                    .into(holder.avatar);
            holder.mContactInitials.setText("");
            holder.mContactInitials.setVisibility(View.INVISIBLE);
        }
        holder.mLastMessage.setText(convo.getLastMessage());
        // The raw last timestamp goes through TimestampHelper to make the shown text.
        String time = TimestampHelper.getEventTimestamp(convo.getLastTimestamp());
        holder.mLastTimestamp.setText(time);

        // The constant comes first, so a null status counts as read; unread rows are bold in both
        // name and last message.
        if("unread".equals(holder.mItem.getLastStatus()) ){
            holder.mContactName.setTypeface(null, Typeface.BOLD);
            holder.mLastMessage.setTypeface(null, Typeface.BOLD);
        }else {
            holder.mContactName.setTypeface(null, Typeface.NORMAL);
            holder.mLastMessage.setTypeface(null, Typeface.NORMAL);
        }


        // An outbound last message shows the outgoing arrow tinted green, an inbound one the
        // incoming arrow tinted blue.
        if(convo.lastMessageIsOutbound()){
            holder.mLastMessageImage.setImageResource(R.drawable.ic_call_made_black_24dp);
            holder.mLastMessageImage.setColorFilter(Color.argb(255, 0, 200, 0));
        }else {
            holder.mLastMessageImage.setImageResource(R.drawable.ic_call_received_black_24dp);
            holder.mLastMessageImage.setColorFilter(Color.argb(255, 0, 0, 200));
        }

        /*
         * Sets chat availability and call availability
         */
        // Chat Availability
        if(convo.getChatAvailability()) {
            holder.mChatAvailability.setVisibility(View.VISIBLE);
            holder.mChatCircle.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the chat icon's space, so rows line up with and without chat.
            holder.mChatAvailability.setVisibility(View.INVISIBLE);
            holder.mChatCircle.setVisibility(View.INVISIBLE);
        }

        // Call Availability
        switch (convo.getCallAvailability()) {
            case -1:
                holder.mCallAvailability.setVisibility(View.INVISIBLE);
                holder.mCallCircle.setVisibility(View.INVISIBLE);
                holder.mCallCircle.setImageDrawable(new ColorDrawable(0xFF999999));
                break;
            case 0:
                holder.mCallAvailability.setVisibility(View.VISIBLE);
                holder.mCallCircle.setVisibility(View.VISIBLE);
                holder.mCallCircle.setImageDrawable(new ColorDrawable(0xFF00AA00));
                break;
            case 1:
                holder.mCallAvailability.setVisibility(View.VISIBLE);
                holder.mCallCircle.setVisibility(View.VISIBLE);
                holder.mCallCircle.setImageDrawable(new ColorDrawable(0xFF999999));
                break;
            case 2:
                holder.mCallAvailability.setVisibility(View.VISIBLE);
                holder.mCallCircle.setVisibility(View.VISIBLE);
                holder.mCallCircle.setImageDrawable(new ColorDrawable(0xFFAA0000));
                break;
            default:
                break;
        }

        // A new listener is set on every bind; it reads holder.mItem when clicked.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the listener that an item has been selected.
                    mListener.onChatAndSMSFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /*****
     * Item View Holder
     *
     */

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final View mView;
        private final CircleImageView avatar;

        private final TextView mContactName;
        private final TextView mContactInitials;
        private final TextView mLastMessage;
        private final TextView mLastTimestamp;
        private final ImageView mLastMessageImage;
        private final ImageView mChatAvailability;
        private final CircleImageView mChatCircle;
        private final ImageView mCallAvailability;
        private final CircleImageView mCallCircle;

        /**
         * Reassigned on every bind; the only non-final field of the holder.
         */
        private ConversationsList mItem;

        /**
         * Private, so only this adapter creates holders, each looking up its views once.
         */
        private ViewHolder(View v) {
            super(v);
            mView = v;

            mContactName = (TextView) v.findViewById(R.id.chat_and_sms_contact_name);
            mContactInitials = (TextView) v.findViewById(R.id.contact_item_image_initials);
            mLastMessage = (TextView) v.findViewById(R.id.chat_and_sms_last_message);
            mLastTimestamp = (TextView) v.findViewById(R.id.chat_and_sms_timestamp);
            mLastMessageImage = (ImageView) v.findViewById(R.id.chat_and_sms_last_message_image);
            mChatAvailability = (ImageView) v.findViewById(R.id.chat_and_sms_chat_availability);
            mChatCircle = v.findViewById(R.id.left_border_circle);
            mCallAvailability = (ImageView) v.findViewById(R.id.chat_and_sms_call_availability);
            mCallCircle = v.findViewById(R.id.border_circle);
            avatar = v.findViewById(R.id.contact_item_circle_image);
        }

        @Override
        public String toString() {
            // Adds the row's contact name to the default description for logging.
            return super.toString() + " '" + mContactName.getText() + "'";
        }
    }
}
