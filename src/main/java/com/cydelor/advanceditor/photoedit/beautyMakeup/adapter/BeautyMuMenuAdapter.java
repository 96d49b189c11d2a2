/*
 * Shows the makeup main menu as a row of icon-and-label items and reports a tapped item to a
 * listener. Each position indexes the parallel icon and text arrays. One selected position drives
 * the selected state of every bound item: a tap on a new item updates it, calls the listener and
 * rebinds all items so the highlight moves.
 */
package com.cydelor.advanceditor.photoedit.beautyMakeup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.advanceditor.photoedit.R;

/**
 * @brief make up main menu
 */
public class BeautyMuMenuAdapter extends RecyclerView.Adapter<BeautyMuMenuAdapter.MenuViewHolder> {
    private static final String TAG = "BeautyMuMenuAdapter";

    /* currently selected menu position. */
    private int mCurrentPosition = 0;

    private Context mContext;
    /* main menu icon. */
    private int[] mImages = {
        R.drawable.adedit_editor_beautymu_style_selector,
        R.drawable.adedit_editor_beautymu_lipstick_selector,
        R.drawable.adedit_editor_beautymu_eyebrow_selector,
        R.drawable.adedit_editor_beautymu_eyeshadow_selector,
        R.drawable.adedit_editor_beautymu_trimming_selector,
        R.drawable.adedit_editor_beautymu_blush_selector
    };

    /* main mune text. */
    private int[] mTexts = {
        R.string.adedit_makeup_style,
        R.string.adedit_makeup_lipstick,
        R.string.adedit_makeup_eyebrow,
        R.string.adedit_makeup_eyeshadow,
        R.string.adedit_makeup_trimming,
        R.string.adedit_makeup_blush
    };

    /**
     * interface of main menu.
     */
    public interface OnBeautyMenuListener {
        /**
         * click icon item.
         *
         * @param position position
         */
        void onMenuClick(int position);
    }

    private OnBeautyMenuListener mListener;

    @Override
    public int getItemCount() {
        // The icon array alone sets the item count, six with the entries shown.
        return mImages.length;
    }

    /**
     * set listen of main menu.
     *
     * @param listener Listener
     */
    public void setOnBeautyMenuListener(OnBeautyMenuListener listener) {
        mListener = listener;
    }

    /**
     * Constructor.
     *
     * @param context Context
     */
    public BeautyMuMenuAdapter(Context context) {
        mContext = context;
    }

    @Override
    public void onBindViewHolder(MenuViewHolder holder, final int position) {
        holder.iconView.setImageResource(mImages[position]);
        holder.titleView.setText(mTexts[position]);
        holder.itemView.setSelected(mCurrentPosition == position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-tapping the highlighted entry does nothing, so the listener is not called
                    // twice for the same menu.
                    if (position == mCurrentPosition) {
                        return;
                    }

                    // Without a listener the tap is ignored entirely, and the selection does not
                    // move either.
                    if (null != mListener) {
                        mCurrentPosition = position;
                        mListener.onMenuClick(position);
                        // Rebinding every item clears the old highlight and sets the new one,
                        // since each bind compares its own position with mCurrentPosition.
                        notifyDataSetChanged();
                    }
                }
            });
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MenuViewHolder(LayoutInflater.from(mContext)
                .inflate(R.layout.adedit_editor_beautymu_menu_item, parent, false));
    }

    class MenuViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;

        MenuViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_menu);
            titleView = itemView.findViewById(R.id.tv_menu);
        }
    }
}
