/*
 * Shows the share targets for one content type as cells with the icon above the label, and reports
 * a tapped cell's item to the listener given at construction. The item array is fixed when the
 * adapter is built. Each cell is a bare TextView, so binding only sets its text, icon and click
 * handler.
 */
package com.cydelor.share.list.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.share.module.ShareItem;

/** The share targets for a content type, in their set order. */
public class ShareItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(View view, ShareItem item);
    }

    private final Context context;
    private final OnItemClickListener listener;
    private final ShareItem[] items;

    public ShareItemAdapter(Context context, OnItemClickListener listener, String type) {
        this.context = context;
        this.listener = listener;
        this.items = ShareItem.sortedValues(type);
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the TextView.
        // onBindViewHolder casts itemView back to TextView.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ShareItem item = items[position];
        TextView view = (TextView) holder.itemView;
        view.setText(item.getName());
        // The icon resource goes in the top slot, above the label. The zeros leave the left, right
        // and bottom sides without a drawable.
        view.setCompoundDrawablesWithIntrinsicBounds(0, item.getIcon(), 0, 0);
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(v, item);
            }
        });
    }
}
