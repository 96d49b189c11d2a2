/*
 * RecyclerView adapter that lists stickers for deletion and keeps the picks in
 * StickerSelectionManager's shared selectedStickers list, so anything reading that list sees each
 * tap at once. Picked rows are drawn in pink, and each tap tells the optional listener.
 */
package com.cydelor.fxeditor.sticker;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.common.utils.DensityUtil;
import com.cydelor.store.sticker.server.response.Sticker;

import java.util.ArrayList;
import java.util.List;

/** The owned stickers to pick for deletion; the picks are StickerSelectionManager's selectedStickers. */
public class StickerManagerAdapter extends RecyclerView.Adapter<StickerManagerAdapter.Holder> {
    public interface SelectionChangeListener {
        void onSelectionChanged();
    }

    private final Context context;
    private final List<Sticker> stickers = new ArrayList<>();
    private SelectionChangeListener listener;

    public StickerManagerAdapter(Context context) {
        this.context = context;
    }

    public void setOnSelectionChangeListener(SelectionChangeListener listener) {
        this.listener = listener;
    }

    public void setData(List<Sticker> list) {
        stickers.clear();
        // A null list just empties the adapter.
        if (list != null) {
            stickers.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void setAllSelected(boolean selected) {
        // Rebuilds the shared picks: empty when deselecting and every shown sticker when
        // selecting; picks made elsewhere are dropped either way.
        List<Sticker> picks = StickerSelectionManager.getInstance().selectedStickers;
        picks.clear();
        if (selected) {
            picks.addAll(stickers);
        }
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(context, 64f)));
        view.setGravity(Gravity.CENTER);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final Sticker sticker = stickers.get(position);
        // Fetched at bind time; the click lambda keeps using this same list.
        final List<Sticker> picks = StickerSelectionManager.getInstance().selectedStickers;
        TextView view = (TextView) holder.itemView;
        view.setText(String.valueOf(sticker.getResId()));
        // Membership follows Sticker.equals, as do contains here and remove below.
        view.setTextColor(picks.contains(sticker) ? Color.parseColor("#FF4081") : Color.DKGRAY);
        view.setOnClickListener(v -> {
            // Toggle: remove returns false when the sticker was not picked, so it is added
            // instead; with duplicates, one tap removes one copy.
            if (!picks.remove(sticker)) {
                picks.add(sticker);
            }
            // All rows are rebound before the listener runs, so it reads the picks after the
            // change.
            notifyDataSetChanged();
            if (listener != null) {
                listener.onSelectionChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return stickers.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
