/*
 * Shows a fixed list of seven enhance adjustments as text rows, with types 1 to 7 in list order.
 * The selection is a list position. The selected row gets the view's selected state, and its
 * colour comes from a colour state list. A tap moves the selection, rebinds the old and the new
 * row and hands the tapped item to the listener.
 */
package com.cydelor.advanceditor.photoedit.enhance;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.advanceditor.photoedit.R;

import java.util.Arrays;
import java.util.List;

/** The enhance adjustments in the order of EditorViewEnhance's types; a tap selects one. */
public class EnhanceAdapter extends RecyclerView.Adapter<EnhanceAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(EnhanceItem item);
    }

    private final Context context;
    /**
     * Arrays.asList gives a list whose size can't change, so the adapter always has these seven
     * rows.
     */
    private final List<EnhanceItem> items = Arrays.asList(
            new EnhanceItem(1, R.string.adedit_enhance_brightness, "brightness"),
            new EnhanceItem(2, R.string.adedit_enhance_vignette, "vignette"),
            new EnhanceItem(3, R.string.adedit_enhance_contrast, "contrast"),
            new EnhanceItem(4, R.string.adedit_enhance_shadow, "shadow"),
            new EnhanceItem(5, R.string.adedit_enhance_temperature, "temperature"),
            new EnhanceItem(6, R.string.adedit_enhance_saturation, "saturation"),
            new EnhanceItem(7, R.string.adedit_enhance_sharpness, "sharpness"));
    private OnItemClickListener listener;
    private int selected = 0;

    public EnhanceAdapter(Context context) {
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
        view.setPadding(24, 16, 24, 16);
        // The colour is a state list, so setSelected during binding is enough to recolour a row.
        view.setTextColor(context.getResources().getColorStateList(R.color.adedit_color_textview));
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        EnhanceItem item = items.get(position);
        TextView view = (TextView) holder.itemView;
        view.setText(item.getNameRes());
        view.setSelected(position == selected);
        // The item is captured at bind time; the list never changes, so it matches the tapped row.
        view.setOnClickListener(v -> {
            // Example: with row 0 selected, tapping row 2 rebinds rows 0 and 2 and passes the
            // contrast item, type 3.
            int old = selected;
            selected = holder.getAdapterPosition();
            notifyItemChanged(old);
            notifyItemChanged(selected);
            if (listener != null) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(TextView view) {
            super(view);
        }
    }
}
