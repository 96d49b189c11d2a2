/*
 * RecyclerView adapter for one scene's stickers, shown as id labels with a down arrow on those not
 * yet local. A tap is routed by the sticker's kind and by its download state from
 * StickerSelectionManager. The -4097 entry clears the sticker, and a local sticker becomes
 * selected, both here and in the manager's currentStickerId. A sticker that is neither asks the
 * listener to download it, unless its download is already running.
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

/**
 * The stickers of one scene page. Tapping a local sticker selects it, a sticker not yet
 * downloaded asks for its download, and the ashcan entry (id -4097) clears the sticker.
 */
public class StickerListAdapter extends RecyclerView.Adapter<StickerListAdapter.Holder> {
    public interface PageItemListener {
        void onStickerSelected(Sticker sticker, int position);

        void onStickerCleared();

        void onSeekBarVisibilityChanged(boolean visible);

        void onSeekProgressChanged(int progress);

        void onStickerDownloadRequested(Sticker sticker);
    }

    private final Context context;
    private final List<Sticker> stickers = new ArrayList<>();
    private PageItemListener listener;
    /**
     * Res id of the highlighted sticker; it stays -1 until setData or a tap on a local sticker
     * sets it.
     */
    private int selectedId = -1;

    public StickerListAdapter(Context context, List<Sticker> stickers, RecyclerView recyclerView) {
        this.context = context;
        // The list is copied, so callers may change theirs afterwards.
        this.stickers.addAll(stickers);
    }

    public void setListener(PageItemListener listener) {
        this.listener = listener;
    }

    public void setData(List<Sticker> list, int stickerId) {
        stickers.clear();
        stickers.addAll(list);
        selectedId = stickerId;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        int size = DensityUtil.dp2px(context, 64f);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        view.setGravity(Gravity.CENTER);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final Sticker sticker = stickers.get(position);
        TextView view = (TextView) holder.itemView;
        String state = StickerSelectionManager.getInstance().getStickerState(sticker.getResId());
        // Local means bundled or in state "2"; the state comes from getStickerState, which also
        // reports "2" when the sticker's folder on disk is not empty.
        boolean local = StickerMenu.bundledStickerIds.contains(sticker.getResId()) || "2".equals(state);
        // The -4097 entry shows a cross; others show their id, plus a down arrow when not local.
        view.setText(sticker.getResId() == -4097 ? "\u2715" : String.valueOf(sticker.getResId()) + (local ? "" : " \u2193"));
        view.setTextColor(sticker.getResId() == selectedId ? Color.parseColor("#FF4081") : Color.DKGRAY);
        view.setOnClickListener(v -> {
            if (listener == null) {
                return;
            }
            if (sticker.getResId() == -4097) {
                listener.onStickerCleared();
            } else if (local) {
                selectedId = sticker.getResId();
                StickerSelectionManager.getInstance().currentStickerId = selectedId;
                listener.onStickerSelected(sticker, holder.getAdapterPosition());
                listener.onSeekBarVisibilityChanged(sticker.isMakeupSticker());
                notifyDataSetChanged();
            } else if (!"1".equals(state)) {
                listener.onStickerDownloadRequested(sticker);
                // Rebinds so the rows pick up any state the listener changed.
                notifyDataSetChanged();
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
