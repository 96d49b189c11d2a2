package com.cydelor.common.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A tap on an item of a list: the view, its position and its data. */
public interface ItemClickListener<T> {
    void onItemClick(View view, int position, T data);

    /** A tap reported with the list it came from; the position is read from the list. */
    default void onItemClick(View parent, View view, T data) {
        int position = parent instanceof RecyclerView ? ((RecyclerView) parent).getChildAdapterPosition(view) : -1;
        onItemClick(view, position, data);
    }
}
