/*
 * Shows the home menu as a fixed row of three text labels and reports a tap to the listener set
 * through setMenuClickListener. The tapped position is sent as the menu type, so the order of
 * LABELS decides which type each label sends. getItemDecoration supplies the horizontal spacing
 * that the hosting RecyclerView should add between items.
 */
package com.cydelor.store.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.store.R;

/** The store home's menu: edit (0), store (1) and VIP (2). */
public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface MenuClickListener {
        void onMenuClick(int type);
    }

    /**
     * Order matters: an entry's index here is the value passed to onMenuClick.
     */
    private static final int[] LABELS = {R.string.mainact_str_edit, R.string.store_title, R.string.store_vip};
    private final Context context;
    private MenuClickListener listener;

    public MenuAdapter(Context context) {
        this.context = context;
    }

    public void setMenuClickListener(MenuClickListener listener) {
        this.listener = listener;
    }

    public RecyclerView.ItemDecoration getItemDecoration() {
        // Converts 8 dp to whole pixels, rounding down. For example, density 2.0 gives 16 px and
        // density 1.5 gives 12 px.
        final int gap = (int) (8 * context.getResources().getDisplayMetrics().density);
        return new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state) {
                // Each item gets the gap on both sides, so neighbouring items end up two gaps
                // apart and the outer edges get one gap.
                outRect.set(gap, 0, gap, 0);
            }
        };
    }

    @Override
    public int getItemCount() {
        return LABELS.length;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        text.setGravity(Gravity.CENTER);
        // These paddings are raw pixels, not dp, so they look smaller on denser screens.
        text.setPadding(24, 16, 24, 16);
        text.setTextColor(Color.BLACK);
        return new RecyclerView.ViewHolder(text) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        ((TextView) holder.itemView).setText(LABELS[position]);
        // The listener is read at tap time, so a listener set after binding still gets taps. With
        // no listener set, taps are dropped.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onMenuClick(position);
            }
        });
    }
}
