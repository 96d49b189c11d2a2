/*
 * RecyclerView adapter that draws each scene as a padded text tab, the selected index in pink and
 * the rest in dark gray; taps are passed to the listener with the item's position.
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
import com.cydelor.store.sticker.server.response.Scene;

import java.util.List;

/** The scene tabs of the sticker menu; the selected one is highlighted. */
public class SceneAdapter extends RecyclerView.Adapter<SceneAdapter.Holder> {
    public interface OnItemClickListener {
        void onItemClick(View v, int pos);
    }

    private final Context context;
    private final List<Scene> scenes;
    private OnItemClickListener listener;
    /**
     * Index into scenes; it is 0 until selectPosition is called, so the first tab starts
     * highlighted.
     */
    private int selected;

    public SceneAdapter(Context context, List<Scene> scenes) {
        this.context = context;
        this.scenes = scenes;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void selectPosition(int position) {
        selected = position;
        // Rebinds every tab, so the old highlight is cleared while the new one is drawn.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        int pad = DensityUtil.dp2px(context, 10f);
        // 10 dp on each side and half that above and below, converted to pixels.
        view.setPadding(pad, pad / 2, pad, pad / 2);
        view.setGravity(Gravity.CENTER);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        TextView view = (TextView) holder.itemView;
        view.setText(scenes.get(position).getSceneName());
        view.setTextColor(position == selected ? Color.parseColor("#FF4081") : Color.DKGRAY);
        view.setOnClickListener(v -> {
            if (listener != null) {
                // The position is read at click time, not bind time, so it stays right if items
                // moved after binding; with no listener the tap does nothing.
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return scenes.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
