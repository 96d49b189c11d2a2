/*
 * Shows template previews as full-width images and reports a tap with the tapped view and its
 * item. The adapter keeps its own copy of the items given to setData. Each preview URL goes
 * through DownloadPaths.resolveUrl before Glide loads it, and a URL that does not resolve clears
 * the image instead. setData notifies the adapter directly, so it belongs on the UI thread like
 * any RecyclerView adapter change.
 */
package com.cydelor.store.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cydelor.store.extension.model.DownloadPaths;
import com.cydelor.store.extension.model.TemplateItem;

import java.util.ArrayList;
import java.util.List;

/** The store home's template grid. */
public class TemplateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(View view, TemplateItem item);
    }

    private final Context context;
    /**
     * This is the adapter's own copy: later changes to the caller's list do not show until setData
     * is called again.
     */
    private final List<TemplateItem> data = new ArrayList<>();
    private OnItemClickListener listener;

    public TemplateAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces all items; a null list leaves the grid empty.
     */
    public void setData(List<TemplateItem> items) {
        data.clear();
        if (items != null) {
            data.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView image = new ImageView(parent.getContext());
        image.setAdjustViewBounds(true);
        // A WRAP_CONTENT height together with adjustViewBounds lets each full-width image take the
        // height of its picture's aspect ratio.
        image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(image) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final TemplateItem item = data.get(position);
        String url = DownloadPaths.resolveUrl(context, item.getV1PreviewUrl());
        if (url != null) {
            Glide.with(holder.itemView).load(url).into((ImageView) holder.itemView);
        } else {
            // Clearing cancels any Glide load still pending for this recycled view, so a previous
            // item's picture cannot arrive here later. The drawable is then emptied.
            Glide.with(holder.itemView).clear(holder.itemView);
            ((ImageView) holder.itemView).setImageDrawable(null);
        }
        // The item is captured at bind time, and the click reports the same view the listener was
        // set on.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(v, item);
            }
        });
    }
}
