/*
 * Lists stamp categories as text rows, with shop categories in front of the local ones in one
 * index space. getItem sends a position below shop.size() into the shop list and the rest into the
 * local list, so with 2 shop and 3 local categories, position 3 is local index 1. updateCategories
 * swaps in the shop list, drops local categories that share a root with any shop category, and
 * takes the new state map; it does not notify, so the caller must refresh the view. A cloud
 * category whose state is FALSE gets a trailing dot, and the selected position is drawn in the
 * accent colour.
 */
package com.cydelor.advanceditor.photoedit.stamp;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.advanceditor.editbase.base.OnItemClickListener;
import com.cydelor.advanceditor.editbase.stamp.StampCategory;
import com.cydelor.common.utils.DensityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The stamp categories: shop categories first, then the local ones. A shop category that is
 * loaded (state TRUE) shows as such; one still to download is marked with a dot.
 */
public class StampCategoryAdapter extends RecyclerView.Adapter<StampCategoryAdapter.Holder> {
    private final Context context;
    private final List<StampCategory> local = new ArrayList<>();
    private final List<StampCategory> shop = new ArrayList<>();
    /**
     * Keyed by the category's res id. Only an explicit FALSE marks a row as not loaded; a missing
     * key does not. updateCategories replaces the whole map and does not merge it.
     */
    private Map<Integer, Boolean> states = new HashMap<>();
    private OnItemClickListener listener;
    /**
     * -1 means no row is highlighted.
     */
    private int selected = -1;

    public StampCategoryAdapter(Context context, List<StampCategory> categories) {
        this.context = context;
        local.addAll(categories);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    /** Puts the shop categories (when given) in front; a local copy of one of them is dropped. */
    public void updateCategories(List<StampCategory> shopCategories, Map<Integer, Boolean> shopStates) {
        // A null list leaves both lists as they are. An empty list clears the shop list and drops
        // no local entry.
        if (shopCategories != null) {
            shop.clear();
            shop.addAll(shopCategories);
            // Removing through the iterator drops local entries during the scan without a
            // ConcurrentModificationException. A dropped local entry comes back only through
            // resetCategories, not through a later update with a different shop list.
            for (Iterator<StampCategory> it = local.iterator(); it.hasNext(); ) {
                StampCategory c = it.next();
                for (StampCategory s : shop) {
                    // Requires each shop category's mRoot to be non-null, since equals is called
                    // on it.
                    if (s.mRoot.equals(c.mRoot)) {
                        it.remove();
                        break;
                    }
                }
            }
        }
        if (shopStates != null) {
            // The map is kept by reference, so the caller's later changes to it show up on the
            // next bind.
            states = shopStates;
        }
    }

    /**
     * Unlike updateCategories, this empties the shop list and refreshes the whole list at once.
     */
    public void resetCategories(List<StampCategory> categories, int selectedPosition) {
        local.clear();
        local.addAll(categories);
        shop.clear();
        selected = selectedPosition;
        notifyDataSetChanged();
    }

    public StampCategory getItem(int position) {
        // Out-of-range positions give null, including NO_POSITION from a row that is being
        // removed.
        if (position < 0 || position >= getItemCount()) {
            return null;
        }
        return position < shop.size() ? shop.get(position) : local.get(position - shop.size());
    }

    public int indexOfName(String name) {
        for (int i = 0; i < getItemCount(); i++) {
            // Matches ignoring case and skips categories with a null name; the first match wins.
            if (getItem(i).getName() != null && getItem(i).getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the category whose folder is named so, or -1. */
    public int indexOfCategory(String category) {
        for (int i = 0; i < getItemCount(); i++) {
            StampCategory c = getItem(i);
            // Matches either the last path segment of mRoot or the display name, ignoring case.
            // Because "/" is prefixed, "flower" matches ".../flower" but not ".../sunflower". A
            // null category never matches.
            if (category != null && (c.mRoot.endsWith("/" + category) || category.equalsIgnoreCase(c.getName()))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        int pad = DensityUtil.dp2px(context, 8f);
        view.setPadding(pad, pad, pad, pad);
        view.setGravity(Gravity.CENTER);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        StampCategory category = getItem(position);
        TextView view = (TextView) holder.itemView;
        // A state of null or TRUE, or a category that is not a cloud one, shows the plain name.
        boolean notLoaded = Boolean.FALSE.equals(states.get(category.getResId())) && category.isYunStamp();
        view.setText(notLoaded ? category.getName() + " \u2022" : category.getName());
        // Only the row at the selected index is pink; with selected at -1, every row is dark grey.
        view.setTextColor(position == selected ? Color.parseColor("#FF4081") : Color.DKGRAY);
        view.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (listener != null) {
                // The item is looked up again at click time from the current position; it is null
                // if the row is gone.
                listener.onItemClick(v, pos, getItem(pos));
            }
        });
    }

    @Override
    public int getItemCount() {
        return shop.size() + local.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
