package com.lanralin.snapmobileandroid.utilities.uicomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that asks its EndlessListener for more data when the last row comes into view, with a
 * footer (the loading view) below the rows.
 */
public class LazyListView extends ListView implements AbsListView.OnScrollListener {

    public interface EndlessListener {
        void loadData();
    }

    private EndlessListener listener;
    private View footer;
    /** Set while a load asked for is pending; cleared when the data changes. */
    private boolean loading = false;
    private boolean fetchData = true;

    public LazyListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public LazyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setListener(EndlessListener listener) {
        this.listener = listener;
    }

    /** Shows the given layout as the footer, in place of any footer shown before. */
    public void setLoadingView(int layout) {
        removeLoadingView();
        footer = LayoutInflater.from(getContext()).inflate(layout, this, false);
        addFooterView(footer, null, false);
    }

    public void removeLoadingView() {
        if (footer != null) {
            removeFooterView(footer);
            footer = null;
        }
    }

    /** Stops asking the listener for more data. */
    public void dontFetchData() {
        fetchData = false;
    }

    /** Redraws the rows from the adapter's data. */
    public void notifyDataSetChanged() {
        loading = false;
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (listener != null && fetchData && !loading && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loading = true;
            listener.loadData();
        }
    }
}
