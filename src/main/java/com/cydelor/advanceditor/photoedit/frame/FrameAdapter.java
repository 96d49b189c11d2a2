/*
 * Shows one square tile for each entry of the frame list from FrameRepository, labelled with the
 * frame's name and filled with that entry's colour. A tap passes the view, the adapter position
 * and that entry's Frame to the item click listener. The listener is read at tap time, so it can
 * be set at any point.
 */
package com.cydelor.advanceditor.photoedit.frame;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.common.base.ItemClickListener;

import java.util.List;

/** The frame list: one tile per frame, named; a tap hands on the frame and its position. */
public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.Holder> {
    private final Context context;
    private final List<FrameGroup> groups;
    private ItemClickListener<Frame> listener;

    public FrameAdapter(Context context) {
        this.context = context;
        // Fetched once at construction. FrameRepository builds the list on its first call and
        // returns the same unmodifiable list afterwards, so every adapter shares it.
        this.groups = FrameRepository.getFrameGroups(context);
    }

    public void setOnItemClickListener(ItemClickListener<Frame> listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        // The tile is 160 by 160 raw pixels, not scaled by screen density.
        view.setLayoutParams(new RecyclerView.LayoutParams(160, 160));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        FrameGroup group = groups.get(position);
        TextView view = (TextView) holder.itemView;
        view.setText(group.getFrame().getName());
        view.setBackgroundColor(group.getColor());
        view.setOnClickListener(v -> {
            if (listener != null) {
                // The position is taken at click time rather than captured at bind, and then used
                // to look up the frame in the shared list.
                int at = holder.getAdapterPosition();
                listener.onItemClick(v, at, groups.get(at).getFrame());
            }
        });
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(TextView view) {
            super(view);
        }
    }
}
