/*
 * Wraps a horizontal RecyclerView that fills this frame and drives its selection through a
 * FilterListAdapterDataSource. A filter object is looked up in the stored filter list to get its
 * index, the adapter records that index, and the list scrolls to the matching position. Calls made
 * before setAdapter leave the selection untouched.
 */
package com.cydelor.advanceditor.photoedit.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.advanceditor.editbase.base.ResourceItem;
import com.cydelor.mediabridgelib.bean.Filter;

import java.util.List;

/** The horizontal filter list of the filter editor. */
public class FilterEditListView extends FrameLayout {
    private final RecyclerView recyclerView;
    private FilterListAdapterDataSource adapter;
    private List<Filter> filters;

    public FilterEditListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public RecyclerView getmRecyclerView() {
        return recyclerView;
    }

    public void setAdapter(FilterListAdapterDataSource adapter) {
        this.adapter = adapter;
        recyclerView.setAdapter(adapter);
    }

    public void setFilters(List<ResourceItem> resourceItems, List<Filter> filters) {
        // Only the filter list is kept here; it is the list that setSelectedFilter searches.
        this.filters = filters;
        refreshList();
    }

    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Marks the filter at the index as chosen and scrolls it into view. */
    public void highlightFilter(int index, Filter filter) {
        if (adapter == null) {
            return;
        }
        adapter.setSelectedIndex(index);
        // The adapter turns the filter index into a list position, which allows for the shop
        // entry.
        recyclerView.scrollToPosition(adapter.getPositionOf(index));
    }

    public void setSelectedFilter(Filter filter) {
        if (adapter != null && filters != null && filter != null) {
            // indexOf matches by equals; a filter that is not in the list changes nothing.
            int index = filters.indexOf(filter);
            if (index >= 0) {
                highlightFilter(index, filter);
            }
        }
    }

    public void setSelectedPosition(int position) {
        // Takes a list position, not a filter index, and only scrolls; the selection stays as it
        // is.
        recyclerView.scrollToPosition(position);
    }
}
