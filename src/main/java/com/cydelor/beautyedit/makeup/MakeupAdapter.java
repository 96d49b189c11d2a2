/*
 * Backs a RecyclerView of makeup templates, one MakeListItemView per row. updateData replaces the
 * whole list, setSelected marks the one row whose name is drawn red, and setDownloading and
 * clearDownloading keep the row positions whose progress bar shows in place of the download mark.
 * A tap on a row hands the row view, its template and its position to the listener.
 */
package com.cydelor.beautyedit.makeup;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The makeup template list; shop templates not yet downloaded show the download mark. */
public class MakeupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnItemClickListener {
        /**
         * The position is the one the row was bound at.
         */
        void onItemClick(MakeListItemView itemView, MakeupTemplate2 template, int position);
    }

    private final Activity activity;
    private final OnItemClickListener listener;
    private final List<MakeupTemplate2> data = new ArrayList<>();
    /**
     * Row positions, not templates, whose download runs; a row in it shows the progress bar and
     * never the download mark.
     */
    private final Set<Integer> downloading = new HashSet<>();
    /**
     * -1 matches no row, so no name is red until setSelected is called.
     */
    private int selected = -1;

    public MakeupAdapter(Activity activity, OnItemClickListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void updateData(List<MakeupTemplate2> templates) {
        data.clear();
        if (templates != null) {
            data.addAll(templates);
        }
        // A full refresh, since every row may now hold another template.
        notifyDataSetChanged();
    }

    public void setSelected(int position) {
        selected = position;
        // Both the old and the new selected row change colour, so all rows are bound again.
        notifyDataSetChanged();
    }

    public void setDownloading(int position) {
        downloading.add(position);
    }

    public void clearDownloading(int position) {
        // The int is boxed, so this removes the value from the Set, not an index.
        downloading.remove(position);
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // ViewHolder is abstract, hence the empty anonymous subclass.
        return new RecyclerView.ViewHolder(new MakeListItemView(activity)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final MakeListItemView item = (MakeListItemView) holder.itemView;
        final MakeupTemplate2 template = data.get(position);
        item.setMakeUpName(template.getName());
        item.setMakeUpNameTextColor(position == selected ? Color.RED : Color.BLACK);
        // Only a shop template whose config.json cannot be read yet needs a download; built-in
        // ones never show the mark.
        boolean needsDownload = template instanceof ShopTemplate && !template.isAvailable();
        item.setDownIconVisible(needsDownload && !downloading.contains(position) ? View.VISIBLE : View.GONE);
        item.setProgressDownloadVisible(downloading.contains(position) ? View.VISIBLE : View.GONE);
        // A shop thumbnail URL wins; otherwise thumb.png in the template folder is used.
        if (template instanceof ShopTemplate && ((ShopTemplate) template).getThumbUrl() != null) {
            item.setMakeUpThumb(((ShopTemplate) template).getThumbUrl());
        } else {
            item.setMakeUpThumb(template.getThumbPath());
        }
        item.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(item, template, position);
            }
        });
    }
}
