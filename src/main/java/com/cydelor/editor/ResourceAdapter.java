/*
 * Drives an editor's horizontal resource list from a private copy of the items and one selected
 * index shared by all rows. Each bind paints the selected row's thumbnail background white and
 * loads the item's thumbnail with Glide, or the provider's drawable when the item has none. It
 * then hands the row to bindItem and to the Binder, in that order. A tap calls the selected-item
 * listener only when the row was already chosen, then moves the selection, redraws every row and
 * calls the item listener.
 */
package com.cydelor.editor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cydelor.fxeditor.R;

import java.util.ArrayList;
import java.util.List;

/** The bottom list of an effect editor: one item per resource; a tap selects it. */
public class ResourceAdapter extends RecyclerView.Adapter<ResourceAdapter.ViewHolder> {
    private final Context context;
    /**
     * Filled only by updateData, which copies the given items in, so later changes to the caller's
     * list do not show here.
     */
    private final List<ResourceData> data = new ArrayList<>();
    private ItemClickListener listener;
    /**
     * Read only in onCreateViewHolder, so a layout set by applyItemLayout applies to rows created
     * after it; rows already made keep their views.
     */
    private int itemLayout = R.layout.edit_resource_item_no_name;
    /**
     * -1 means nothing is chosen; getItem(-1) gives null, so currentTemplateId returns "" in that
     * case.
     */
    private int selected = -1;
    private DrawableProvider provider;
    private Binder binder;
    private OnSelectedItemClickListener selectedItemClickListener;

    /** A tap on the item that is already chosen. */
    public interface OnSelectedItemClickListener {
        void onSelectedItemClick(int position, ResourceData data);
    }

    /** Items drawn from the app's drawables: the provider names each item's icon. */
    public void setDrawableProvider(DrawableProvider provider) {
        this.provider = provider;
    }

    public DrawableProvider getDrawableProvider() {
        return provider;
    }

    /** Shows an item's own state (a download's progress ...) after the list drew it. */
    public interface Binder {
        void bind(int position, ViewHolder holder, ResourceData data);
    }

    public void setBinder(Binder binder) {
        this.binder = binder;
    }

    /** The chosen item; setting it redraws nothing (callers redraw the rows they changed). */
    public int getSelectedPosition() {
        return selected;
    }

    public void setSelectedPosition(int position) {
        selected = position;
    }

    public void setOnSelectedItemClickListener(OnSelectedItemClickListener listener) {
        selectedItemClickListener = listener;
    }

    public ResourceAdapter(Context context) {
        this.context = context;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void applyItemLayout(int layout) {
        itemLayout = layout;
    }

    /**
     * A null list leaves the adapter empty. Unless keepSelection, an index past the new end resets
     * to -1: selected 5 with 3 new items becomes -1, while selected 1 stays 1 and marks whatever
     * item is now second.
     */
    public void updateData(List<ResourceData> items, boolean keepSelection) {
        data.clear();
        if (items != null) {
            data.addAll(items);
        }
        if (!keepSelection && selected >= data.size()) {
            selected = -1;
        }
        notifyDataSetChanged();
    }

    /**
     * Unlike setSelectedPosition, this redraws every row so the white background follows the new
     * choice.
     */
    public void selectItem(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    public int getSelected() {
        return selected;
    }

    public ResourceData getItem(int position) {
        // Any index outside 0..size-1, including the -1 of no selection, gives null instead of
        // throwing.
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    /** The name of the chosen resource, the template id the events report. */
    public String currentTemplateId() {
        ResourceData item = getItem(selected);
        return item == null ? "" : String.valueOf(item.getName());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /** An item of the list: its thumbnail view. */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView thumbView;
        public final ImageView icon;
        public final TextView title;
        public final ProgressBar progress;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.iv_content_bg);
            icon = itemView.findViewById(R.id.iv_icon);
            title = itemView.findViewById(R.id.tv_name);
            progress = itemView.findViewById(R.id.pb_progress);
        }
    }

    /** Shows an item's own content; the list itself draws the selection and loads asset thumbs. */
    protected void bindItem(ViewHolder holder, int position, ResourceData data) {
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent with attachToRoot false so the row gets the parent's layout
        // params; RecyclerView attaches it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        ResourceData item = data.get(position);
        ImageView image = holder.itemView.findViewById(R.id.iv_content_bg);
        // An item counts as having a thumbnail only for a non-null, non-empty path.
        boolean hasThumb = item.getThumb() != null && !item.getThumb().isEmpty();
        if (image != null) {
            image.setBackgroundColor(position == selected ? Color.WHITE : Color.TRANSPARENT);
            if (hasThumb) {
                Glide.with(image).load(item.getThumb().startsWith("/") || item.getThumb().contains("://")
                        ? item.getThumb() : "file:///android_asset/" + item.getThumb()).into(image);
            }
        }
        // the provider draws the items that have no thumbnail of their own
        if (provider != null && image != null && !hasThumb) {
            // Clears a pending Glide load left from this row's earlier item, so it cannot replace
            // the provider's drawable when it finishes.
            Glide.with(image).clear(image);
            image.setImageResource(provider.getDrawableRes(position, item));
            // Marks the view selected, so a state-list drawable from the provider can show the
            // chosen state.
            image.setSelected(position == selected);
        }
        if (holder.title != null) {
            holder.title.setText(item.getName());
            holder.title.setBackgroundColor(item.getNameBackgroundColor());
        }
        // bindItem runs before the Binder, so whatever the Binder sets on the row wins.
        bindItem(holder, position, item);
        if (binder != null) {
            binder.bind(position, holder, item);
        }
        holder.itemView.setOnClickListener(v -> {
            // The adapter position is read at tap time because the row may have moved since it was
            // bound; it is negative while a data change is still pending, and such taps are
            // ignored.
            int pos = holder.getAdapterPosition();
            if (pos < 0) {
                return;
            }
            // Runs before the selection changes, and only for a tap on the row that is already
            // chosen; the item listener below is still called afterwards.
            if (pos == selected && selectedItemClickListener != null) {
                selectedItemClickListener.onSelectedItemClick(pos, data.get(pos));
            }
            selected = pos;
            // Redraws every row, so the previously chosen row loses its white background.
            notifyDataSetChanged();
            if (listener != null) {
                listener.onItemClick(pos, data.get(pos));
            }
        });
    }
}
