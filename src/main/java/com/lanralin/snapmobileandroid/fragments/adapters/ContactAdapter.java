/*
 * Backs a contact ListView with rows that show a name, an avatar or initials, a number, a
 * favourite star, presence icons and letter headers, plus an alphabetical fast-scroll index. The
 * constructor and notifyDataSetChanged rebuild mapIndex (first letter to first row) and the sorted
 * sections array that getSections and getPositionForSection read. getView fills a recycled row
 * through its Holder and picks the server-presence or plain-phone layout for each contact.
 * ContactFilter narrows origData or the currently shown data on the Filter worker thread, then
 * publishResults swaps data on the UI thread, so the index is rebuilt for the filtered rows.
 */
package com.lanralin.snapmobileandroid.fragments.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ContactAdapter extends ArrayAdapter<Contact> implements
        SectionIndexer {



    public static final String TAG = "ContactAdapter";
    /**
     * The full list given to the constructor; an empty query restores it, and a query that does
     * not extend the last one searches it.
     */
    private List<Contact> origData;
    /**
     * Rows currently shown and indexed; it starts as the same list object as origData and is
     * replaced by each published filter result.
     */
    private List<Contact> data;
    /**
     * Created on first getFilter call and reused, so its lastFilter survives between queries.
     */
    private Filter contactFilter;
    private LayoutInflater inflater;
    /**
     * Uppercase first letter of the sorting letter mapped to the first non-starred row in data
     * with that letter; replaced wholesale on every rebuild.
     */
    private HashMap<String, Integer> mapIndex = new LinkedHashMap<>();
    /**
     * Sorted keys of mapIndex; section index i stands for sections[i].
     */
    private String[] sections;

    //*************************Holder Class********************************
    private static class Holder {
        /**
         * Views of one row, found once when the row is inflated and kept as the row's tag, so a
         * recycled row skips findViewById.
         */
        TextView name;
        TextView extension;
        CircleImageView avatar;
        TextView initials;
        TextView statusMessage;
        ImageView mChatAvailability;
        CircleImageView mChatCircle;
        ImageView mCallAvailability;
        CircleImageView mCallCircle;
        ImageView sortingStar;
        TextView sortingLetter;
        ImageView favorite;
    }

    //*************************Constructor********************************
    public ContactAdapter(Activity context, ArrayList<Contact> contact_list) {
        super(context, R.layout.fragment_contact, contact_list);

        // data and origData are one list object here, so a narrowing query searches the full list
        // until the first result is published.
        this.data = contact_list;
        this.origData = contact_list;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // performing the indexing
        mapIndex = new LinkedHashMap<>();

        // Keyed on the sorting letter and skipping starred rows, as in notifyDataSetChanged.
        // Example: names "Adams", "allen", "Baker" at positions 0, 1 and 2 give A->0 and B->2.
        for(int i = 0; i < data.size(); i++){
            String sortingLetter = data.get(i).getSortingLetter();
            if(sortingLetter != null && sortingLetter.length() > 0 && !data.get(i).starred) {
                String ch = sortingLetter.substring(0, 1);
                ch = ch.toUpperCase(Locale.US);
                // Only the first row seen for a letter is recorded; later rows with the same
                // letter keep that earlier position.
                if (!mapIndex.containsKey(ch))
                    mapIndex.put(ch, i);
            }
        }

        Set<String> sectionLetters = mapIndex.keySet();
        ArrayList<String> sectionList = new ArrayList<>(sectionLetters);
        // Sections come out in alphabetical order whatever the row order, for example A and B from
        // the example above.
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }


    //************************SectionIndexer*******************************

    @Override
    public void notifyDataSetChanged(){
        super.notifyDataSetChanged();
        // A new map replaces the old one, so letters that no longer occur drop out.
        mapIndex = new LinkedHashMap<>();
        if(data == null)return;
        for(int i = 0; i < data.size(); i++){
            // A null row stops the scan there, so rows after it add no letters and sections keep
            // their previous value.
            if(data.get(i)==null)
                return;
            String sortingLetter = data.get(i).getSortingLetter();
            if( (sortingLetter.length() > 0) && !data.get(i).starred){ //don't put favorites in their own sections
                String ch = sortingLetter.substring(0, 1);
                ch = ch.toUpperCase(Locale.US);
                if (!mapIndex.containsKey(ch))
                    mapIndex.put(ch, i);
            }
        }

        // The HashSet loses the map's order; the sort below restores alphabetical order.
        Set<String> sectionLetters = new HashSet<>();
        sectionLetters.addAll(mapIndex.keySet());
        ArrayList<String> sectionList = new ArrayList<>(sectionLetters);
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Turns a section index into a row by its letter; with sections A and B from the
        // constructor example, index 1 gives "B" and then position 2.
        return mapIndex.get(sections[sectionIndex]);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position is reported as section 0.
        return 0;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getCount() {
        // Counts the filtered rows in data, not origData.
        return data.size();
    }

    public List<Contact> getData(){
        return data;
    }

    @Override
    public Contact getItem(int position) {
        // A position at or past the count yields null rather than an exception.
        if (position < getCount()) {
            return data.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so the same contact gets a different id after filtering.
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        Holder holder;

        if (row == null) {
            // Inflated only when there is no recycled row to reuse; the Holder is attached as the
            // row's tag below.
            row = inflater.inflate(R.layout.item_contact, parent, false);
            holder = new Holder();
            holder.name = (TextView) row.findViewById(R.id.contact_item_name);
            holder.avatar =  row.findViewById(R.id.contact_item_circle_image);
            holder.initials = (TextView) row.findViewById(R.id.contact_item_image_initials);
            holder.extension = (TextView) row.findViewById(R.id.contact_item_number);
            holder.mChatAvailability = (ImageView) row.findViewById(R.id.contact_chat_availability);
            holder.mChatCircle = row.findViewById(R.id.left_border_circle);
            holder.mCallAvailability = (ImageView) row.findViewById(R.id.contact_call_availability);
            holder.mCallCircle = row.findViewById(R.id.border_circle);
            holder.favorite = (ImageView)row.findViewById(R.id.favorite);
            holder.sortingStar = (ImageView) row.findViewById(R.id.contact_item_sorting_star);
            holder.sortingLetter = (TextView) row.findViewById(R.id.contact_item_sorting_letter);
            holder.statusMessage = (TextView) row.findViewById(R.id.contact_item_status_message);
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        Contact contact = data.get(position);

        holder.name.setText(data.get(position).getWholeName());

        // Load Profile pic if exists, else load initials
        if(contact.getGravitarURL().equals("")){
            // Initials are cleared when a picture loads, so a recycled row does not show stale
            // initials over the image.
            // A load still pending for this recycled row would otherwise overwrite the image.
            Picasso.get().cancelRequest(holder.avatar);
            // The avatar is filled with the grey colour resource, and the initials drawn over it
            // stand in for a picture.
            holder.avatar.setImageResource(R.color.profile_grey);
            holder.initials.setText(data.get(position).getInitials());
        }else {
            // Picasso loads asynchronously and shows the default picture until the URL's image
            // arrives.
            Picasso.get()
                    .load(contact.getGravitarURL())
                    .placeholder(R.drawable.gravitar_default)
                    .into(holder.avatar);
            holder.initials.setText("");
        }

        // Set on every bind, since a recycled row keeps whatever visibility it was left with.
        holder.extension.setVisibility(View.VISIBLE);
        holder.extension.setText(FormatPhoneNumber.format(data.get(position).getFirstAvailableNumber()));

        // favorite star
        if(contact.starred) {
            // INVISIBLE rather than GONE keeps the star's space, so names line up whether starred
            // or not.
            holder.favorite.setVisibility(View.VISIBLE);
        }else {
            holder.favorite.setVisibility(View.INVISIBLE);
        }

        /*
         * Sets chat availability, call availability, and status message
         */
        holder.mChatAvailability.setVisibility(View.INVISIBLE);
        // Both chat views are hidden first; the branches below then set them for the contact's
        // kind.
        holder.mChatCircle.setVisibility(View.INVISIBLE);

        // A ServerContact with presence other than -1 gets call, chat and status views; any other
        // contact gets them all hidden.
        if(contact instanceof ServerContact) {
            ServerContact sContact = (ServerContact) contact;
            if( sContact.getPresence() != -1) {
                setServerContactData(position, holder);
            } else {
                setCellPhoneContactData(position, holder);
                // Overrides the GONE set just before, so the status line keeps its space without
                // showing.
                holder.statusMessage.setVisibility(View.INVISIBLE);
            }
        }else {
            setCellPhoneContactData(position, holder);
            holder.statusMessage.setVisibility(View.INVISIBLE);
        }

        /**
         * Set letter above first person in its group
         */
        try {
            // A letter header appears only on the row recorded as first for its letter; a letter
            // with no entry in mapIndex (for example a starred row's) gets none.
            // Show letter only above one entry
            if(Integer.valueOf(position).equals(mapIndex.get(contact.getSortingLetter())) && !contact.starred && contact.presence != -1) {
                // The header shows the contact's whole sorting letter text, while the lookup above
                // used it as the mapIndex key.
                holder.sortingLetter.setVisibility(View.VISIBLE);
                holder.sortingLetter.setText(contact.getSortingLetter());
            }else {
                // GONE removes the header's space for every row that is not first in its letter
                // group.
                holder.sortingLetter.setVisibility(View.GONE);
            }
        }catch(Exception e) {
            // An exception is only printed, and the header keeps whatever visibility the recycled
            // row had.
            e.printStackTrace();
        }

        // Only a starred contact at row 0 gets the star header, which also hides any letter header
        // there; a starred contact at row 1 gets neither.
        if(position == 0 && contact.starred) {
            holder.sortingStar.setVisibility(View.VISIBLE);
            holder.sortingLetter.setVisibility(View.GONE);
        }else {
            holder.sortingStar.setVisibility(View.GONE);
        }


        return row;
    }

    public void setCellPhoneContactData(int position, Holder holder){
        // All presence views and the status line are GONE, so a row with no presence takes no
        // space for them.
        holder.mCallAvailability.setVisibility(View.GONE);
        holder.mCallCircle.setVisibility(View.GONE);
        holder.mChatAvailability.setVisibility(View.GONE);
        holder.mChatCircle.setVisibility(View.GONE);
        holder.statusMessage.setVisibility(View.GONE);
    }

    public void setServerContactData(int position, Holder holder){
        Contact contact = data.get(position);
        ServerContact sContact = (ServerContact) contact;

        // The call icon and circle always show for a server contact with presence; only the chat
        // pair depends on hasChat.
        holder.mCallAvailability.setVisibility(View.VISIBLE);
        holder.mCallCircle.setVisibility(View.VISIBLE);

        // Chat Availability
        if(sContact.hasChat()){
            holder.mChatAvailability.setVisibility(View.VISIBLE);
            holder.mChatCircle.setVisibility(View.VISIBLE);
        }
        else {
            holder.mChatAvailability.setVisibility(View.GONE);
            holder.mChatCircle.setVisibility(View.GONE);
        }

        // Status message
        holder.statusMessage.setText(sContact.getStatusMessage());
        holder.statusMessage.setVisibility(View.VISIBLE);

        // Presence 0 paints the call circle opaque green, 1 grey and 2 red; any other value leaves
        // the drawable the recycled row had.
        switch(sContact.getPresence()){
            case 0:
                holder.mCallCircle.setImageDrawable(new ColorDrawable(0xFF00AA00));
                break;
            case 1:
                holder.mCallCircle.setImageDrawable(new ColorDrawable(0xFF999999));
                break;
            case 2:
                holder.mCallCircle.setImageDrawable(new ColorDrawable(0xFFAA0000));
                break;
        }
    }

    @Override
    public Filter getFilter() {
        // One filter per adapter, so consecutive queries share lastFilter and results.
        if (contactFilter == null)
            contactFilter = new ContactFilter();

        return contactFilter;
    }


    /**
     * performFiltering runs on Filter's worker thread and publishResults on the UI thread, which
     * is where data is replaced.
     */
    private class ContactFilter extends Filter {
        /**
         * The last query handled, compared by prefix with the next one to choose which list to
         * search.
         */
        private String lastFilter = "";
        /**
         * Each query gets its own FilterResults, so a query filtered on the worker thread does not
         * change the results of the last one while they are published.
         */
        private FilterResults results = new FilterResults();

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            results = new FilterResults();
            if (constraint == null || constraint.length() == 0) {
                // A null or empty query restores the full list with no matching.
                results.values = origData;
                results.count = origData.size();
                lastFilter = "";
            }
            else {
                // A query that extends the last one narrows the rows now shown; any other query
                // restarts from origData. Example: "AN" after "A" searches data, while "A" or "BO"
                // after "AN" searches origData.
                if(!constraint.toString().startsWith(lastFilter))
                    filterData(origData, constraint);
                else
                    filterData(data, constraint);
            }
            // Recorded after either branch, so the next query is compared with this one.
            lastFilter = constraint == null ? "" : constraint.toString();

            return results;
        }

        /**
         * Matching is case-insensitive through English uppercasing of names and query; a contact
         * matches when the query occurs in its first, last or whole name, or in any of its four
         * numbers with their formatting removed. Example: "an" becomes "AN" and matches whole name
         * "DANA".
         */
        public void filterData(List<Contact> list, CharSequence constraint){
            boolean foundMatch = false;
            List<Contact> filterredData = new ArrayList<>();

            for (Contact contact : list) {
                String firstName = contact.getFirstName().toUpperCase(Locale.ENGLISH);
                String lastName = contact.getLastName().toUpperCase(Locale.ENGLISH);
                String fullName = contact.getWholeName().toUpperCase(Locale.ENGLISH);
                String extension = FormatPhoneNumber.removeFormat(contact.getExtension());
                String workNumber = FormatPhoneNumber.removeFormat(contact.getWorkNumber());
                String homeNumber = FormatPhoneNumber.removeFormat(contact.getHomeNumber());
                String cellNumber = FormatPhoneNumber.removeFormat(contact.getCellNumber());
                String query = constraint.toString().toUpperCase(Locale.ENGLISH);

                if (firstName.contains(query) || lastName.contains(query)) {
                    filterredData.add(contact);
                    foundMatch = true;
                }
                else if (fullName.contains(query)) {
                    filterredData.add(contact);
                    foundMatch = true;
                }
                else if (extension.contains(query) || workNumber.contains(query) ||
                        homeNumber.contains(query) || cellNumber.contains(query)) {
                    filterredData.add(contact);
                    foundMatch = true;
                }
            }

            if(!foundMatch) {
                filterredData.clear();
            }

            // Written into the current results object, which performFiltering then returns.
            results.values = filterredData;
            results.count = filterredData.size();

        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // update list
            if(results.count == 0) {
                // With no matches the list is invalidated rather than changed, so the overridden
                // notifyDataSetChanged does not run and the section index is not rebuilt.
                data = (List<Contact>) results.values;
                ContactAdapter.this.notifyDataSetInvalidated();
            }else{
                data = (List<Contact>) results.values;
                // Goes through the override, which rebuilds mapIndex and sections for the filtered
                // rows.
                ContactAdapter.this.notifyDataSetChanged();
            }
        }
    }
}
