/*
 * Lists six text choices and shows the selected one in red. A tap on any of the first five moves
 * the selection and rebinds only the old and the new row; the last, the tutorial, leaves the
 * selection alone. Every tap, the tutorial's included, reports the tapped position to the
 * listener.
 */
package com.cydelor.advanceditor.photoedit.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.advanceditor.photoedit.R;

/**
 * The bokeh editor's choices, by position: disk, triangle, hexagon and heart shapes, the daub
 * brush, and the tutorial.
 */
public class BokenAdapter extends RecyclerView.Adapter<BokenAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private static final int[] NAMES = {R.string.adedit_boken_disk, R.string.adedit_boken_triangle,
            R.string.adedit_boken_hexagon, R.string.adedit_boken_heart, R.string.adedit_boken_daub,
            R.string.adedit_boken_course};

    private final Context context;
    private OnItemClickListener listener;
    /**
     * Position of the highlighted choice; it starts on the first one, the disk.
     */
    private int selected = 0;

    public BokenAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        // Padding is given in raw pixels, not dp.
        view.setPadding(24, 16, 24, 16);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        TextView view = (TextView) holder.itemView;
        view.setText(NAMES[position]);
        view.setTextColor(position == selected ? Color.RED : Color.DKGRAY);
        view.setOnClickListener(v -> {
            // The position is read when the tap happens, not taken from the bind.
            int at = holder.getAdapterPosition();
            // The tutorial entry opens the tutorial and leaves the selection as it is.
            if (at != NAMES.length - 1) {
                // Example: with 1 selected, tapping 3 rebinds rows 1 and 3; tapping 5 rebinds
                // nothing but still reports 5.
                int old = selected;
                selected = at;
                notifyItemChanged(old);
                notifyItemChanged(at);
            }
            if (listener != null) {
                listener.onItemClick(at);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Six rows, one per name, so the tutorial is at index 5.
        return NAMES.length;
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(TextView view) {
            super(view);
        }
    }
}
