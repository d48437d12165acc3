/*
 * Backs a list view with channels, showing each one's number and name in a row_channel row. Until
 * a filter has run it shows the list given to the constructor; after that it shows the last filter
 * result, and every read (count, item, row) goes through shown() to pick between the two. The
 * filter always searches the full constructor list, so a query can widen as well as narrow the
 * result, and publishing a result toggles the optional empty view and refreshes the list.
 */
package com.brivetor.tvorb.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.brivetor.tvorb.model.StreamItem;
import com.oscarsoftware.focus.R;

import java.util.ArrayList;
import java.util.Locale;

/** The Live TV screen's channel list (number and name), filtered by name from the search fields. */
public class ChannelListAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    /**
     * Kept as passed, not copied, so changes the caller makes show through when unfiltered and on
     * the next filter run.
     */
    private final ArrayList<StreamItem> channels;
    private ArrayList<StreamItem> filteredList;
    private TextView emptyView;

    public ChannelListAdapter(Context context, ArrayList<StreamItem> channels) {
        this.context = context;
        this.channels = channels;
    }

    /** The shown channels once a filter ran, else null. */
    public ArrayList<StreamItem> getFilteredList() {
        return filteredList;
    }

    /** Shown when a filter leaves no channel. */
    public void setEmptyView(TextView emptyView) {
        this.emptyView = emptyView;
    }

    private ArrayList<StreamItem> shown() {
        return filteredList != null ? filteredList : channels;
    }

    @Override
    public int getCount() {
        return shown().size();
    }

    @Override
    public StreamItem getItem(int position) {
        return shown().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the shown list, so the same channel gets a different id once a
        // filter changes that list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; both text fields are set on every call, so no stale number or
        // name stays behind.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.row_channel, parent, false);
        StreamItem channel = getItem(position);
        ((TextView) row.findViewById(R.id.tv_channel_num)).setText(channel.getNum());
        ((TextView) row.findViewById(R.id.tv_channel_name)).setText(channel.getName());
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Both sides are lowercased with the default locale, giving a case-insensitive
                // substring match: "one" finds "Sport One". An empty query matches every channel,
                // since every name contains "".
                String query = constraint.toString().toLowerCase(Locale.getDefault());
                ArrayList<StreamItem> matches = new ArrayList<>();
                for (StreamItem channel : channels) {
                    if (channel.getName().toLowerCase(Locale.getDefault()).contains(query)) {
                        matches.add(channel);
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
                // This replaces the list that shown() reads, so after any filter, even an empty
                // query, getFilteredList is non-null.
                filteredList = (ArrayList<StreamItem>) results.values;
                if (emptyView != null) {
                    // The empty view appears only when no channel matched and is hidden again by
                    // the next result that has any.
                    emptyView.setVisibility(filteredList.isEmpty() ? View.VISIBLE : View.GONE);
                }
                notifyDataSetChanged();
            }
        };
    }
}
