/*
 * Presents a RecyclerView whose row 0 is a text "none" cell and whose rows 1 to n each show a
 * thumbnail decoded from the asset path at index row minus one. A single selected index, reset to
 * 1 whenever setData replaces the paths, drives the red highlight. A tap that changes the
 * selection rebinds the two affected rows and then tells the listener: onNoneSelected for row 0,
 * or onItemClick with the zero-based path index and its path.
 */
package com.cydelor.advanceditor.photoedit.resource.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.advanceditor.photoedit.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The muscle effects of a list: "none" first, then a thumbnail of each effect (asset paths). The
 * first effect starts selected.
 */
public class MuscleThumbAdapter extends RecyclerView.Adapter<MuscleThumbAdapter.Holder> {

    public interface ItemListener {
        void onItemClick(int position, String paramPath);

        void onNoneSelected();
    }

    private final Context context;
    private final List<String> paths = new ArrayList<>();
    private ItemListener listener;
    /**
     * Adapter position of the highlighted row, counting the none cell, so 1 is the first effect.
     * With empty data it matches no row, and nothing is highlighted.
     */
    private int selected = 1;

    public MuscleThumbAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<String> data) {
        paths.clear();
        paths.addAll(data);
        selected = 1;
        notifyDataSetChanged();
    }

    public void setOnItemListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the none cell and type 1 a thumbnail; onCreateViewHolder builds a TextView or
        // an ImageView to match.
        return position == 0 ? 0 : 1;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == 0) {
            TextView none = new TextView(context);
            none.setGravity(Gravity.CENTER);
            none.setText(R.string.adedit_muscle_none);
            view = none;
        } else {
            view = new ImageView(context);
        }
        // 56 dp converted to pixels; for example, a density of 3 gives a 168-pixel square.
        int size = (int) (56 * context.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        view.setPadding(6, 6, 6, 6);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.itemView.setBackgroundColor(position == selected ? Color.RED : Color.TRANSPARENT);
        if (position > 0) {
            // Shifts by one because row 0 has no path, so row 3 loads paths.get(2). Any open or
            // decode failure clears the image, so a recycled view never keeps an older thumbnail.
            try (InputStream in = context.getAssets().open(paths.get(position - 1))) {
                ((ImageView) holder.itemView).setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (Exception e) {
                ((ImageView) holder.itemView).setImageDrawable(null);
            }
        }
        holder.itemView.setOnClickListener(v -> {
            int at = holder.getAdapterPosition();
            // A tap on the row that is already selected does nothing, so the listener fires only
            // when the selection changes.
            if (at == RecyclerView.NO_POSITION || at == selected) {
                return;
            }
            int old = selected;
            selected = at;
            notifyItemChanged(old);
            notifyItemChanged(at);
            // The highlight has already moved at this point, so it updates even when no listener
            // is set.
            if (listener == null) {
                return;
            }
            if (at == 0) {
                listener.onNoneSelected();
            } else {
                // Reports the index into the data list, not the adapter position: a tap on row 2
                // reports 1.
                listener.onItemClick(at - 1, paths.get(at - 1));
            }
        });
    }

    @Override
    public int getItemCount() {
        return paths.size() + 1;
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }
}
