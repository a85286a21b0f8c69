/*
 * Holds the list given at construction in origData and shows data, which starts as that same list
 * and is replaced by each filter result. getView reuses rows through a Holder kept in the row's
 * tag, and sets the name, the time and an icon coloured by call type. It also stores the position
 * in the info button's tag so the shared listener can find the call. Filtering runs in
 * performFiltering on the Filter's worker thread, and publishResults swaps data and refreshes the
 * list.
 */
package com.lanralin.snapmobileandroid.fragments.adapters;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.objects.CallHistory;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of a call history list: caller, time and type icon, and an info button tagged with the row
 * position. Filtering narrows the rows to calls whose name or number contains the query.
 */
public class CallHistoryAdapter extends BaseAdapter implements Filterable {

    private final Activity activity;
    private final View.OnClickListener infoListener;
    /**
     * The unfiltered list, which is the caller's list itself, not a copy; the filter reads it but
     * never changes it.
     */
    private final List<CallHistory> origData;
    /**
     * What the list shows: origData until a filter result replaces it.
     */
    private List<CallHistory> data;
    /**
     * Created on the first getFilter call and reused after that.
     */
    private Filter filter;

    /**
     * The views of one row, looked up once when the row is inflated and kept in the row's tag.
     */
    private static class Holder {
        TextView name;
        TextView time;
        ImageView type;
        ImageButton info;
    }

    public CallHistoryAdapter(Activity activity, ArrayList<CallHistory> callHistories, View.OnClickListener infoListener) {
        this.activity = activity;
        this.infoListener = infoListener;
        this.origData = callHistories;
        this.data = callHistories;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    /** The call at position, or null past the end (the list's loading row). */
    @Override
    public CallHistory getItem(int position) {
        return position < data.size() ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever filtering changes data.
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        Holder holder;
        // A new row gets its listener once; a recycled row keeps it, and only its content and tags
        // are set again.
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(R.layout.item_call_history, parent, false);
            holder = new Holder();
            holder.name = row.findViewById(R.id.call_history_item_name);
            holder.time = row.findViewById(R.id.call_history_item_time);
            holder.type = row.findViewById(R.id.call_history_item_type);
            holder.info = row.findViewById(R.id.InfoImageButton);
            holder.info.setOnClickListener(infoListener);
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        CallHistory call = data.get(position);
        // An unmatched call carries its number as its name: show that number formatted.
        holder.name.setText(call.name.equals(call.number) ? FormatPhoneNumber.format(call.number) : call.name);
        holder.time.setText(call.getReadableTime());
        // Set on every bind because a recycled row's button still carries the old position. The
        // position indexes data, the filtered list, not origData.
        holder.info.setTag(position);

        int icon;
        int color;
        // Type 0 shows the received icon in green, 1 the made icon in blue, 2 the missed icon in
        // red, and any other value the missed-outgoing icon in red.
        switch (call.getType()) {
            case 0:
                icon = R.drawable.ic_call_received_black_24dp;
                color = R.color.green;
                break;
            case 1:
                icon = R.drawable.ic_call_made_black_24dp;
                color = R.color.blue;
                break;
            case 2:
                icon = R.drawable.ic_call_missed_black_24dp;
                color = R.color.red;
                break;
            default:
                icon = R.drawable.ic_call_missed_outgoing_black_24dp;
                color = R.color.red;
                break;
        }
        holder.type.setImageResource(icon);
        // SRC_ATOP paints the colour only over the icon's opaque pixels and leaves the transparent
        // ones clear.
        holder.type.setColorFilter(ContextCompat.getColor(activity, color), PorterDuff.Mode.SRC_ATOP);
        return row;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<CallHistory> matches = new ArrayList<>();
                    // A null or empty query restores origData itself, so the full list shows
                    // again.
                    if (constraint == null || constraint.length() == 0) {
                        matches = origData;
                    } else {
                        // Both sides are uppercased in a fixed locale, so names match regardless
                        // of case; for example, "ann" matches "Joanne".
                        String query = constraint.toString().toUpperCase(Locale.ENGLISH);
                        String digits = FormatPhoneNumber.removeFormat(constraint.toString());
                        // Iterates over a copy of origData taken at this point.
                        for (CallHistory call : new ArrayList<>(origData)) {
                            if (call.name.toUpperCase(Locale.ENGLISH).contains(query)
                                    || (!digits.isEmpty() && FormatPhoneNumber.removeFormat(call.number).contains(digits))) {
                                matches.add(call);
                            }
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = matches;
                    results.count = matches.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread and replaces data, so getCount and getView read the
                    // new result after the refresh.
                    data = (List<CallHistory>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
