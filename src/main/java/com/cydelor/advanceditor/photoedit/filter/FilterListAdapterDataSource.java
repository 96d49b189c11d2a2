/*
 * Lays out one RecyclerView list in three parts: a shop entry while purchase is enabled, the
 * filters, then the packages not yet downloaded. Each part's rows are found by subtracting the
 * counts of the parts before it. Construction asks the listener for the package list and marks the
 * state as loading until addResourcePackages delivers it. The selection is kept as a filter index
 * rather than a list position, and every change rebinds the whole list. Downloads go through the
 * listener, and their progress, success and failure come back through a callback that rebinds on
 * the UI thread; a success also reloads the filters from FilterManager.
 */
package com.cydelor.advanceditor.photoedit.filter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.advanceditor.editbase.base.ResourceInfo;
import com.cydelor.advanceditor.editbase.base.ResourceItem;
import com.cydelor.advanceditor.editbase.base.ResourceShopListener;
import com.cydelor.advanceditor.editbase.filter.FilterEngine;
import com.cydelor.advanceditor.editbase.filter.FilterManager;
import com.cydelor.common.resource.ResourceDownloadEvent;
import com.cydelor.mediabridgelib.bean.Filter;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter list: the shop entry first, then the filters, then the shop packages that can still
 * be downloaded. A filter tap selects it; a package tap downloads it and reloads the filters.
 */
public class FilterListAdapterDataSource extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface AdapterListener {
        void onStoreEntryClick();

        void onReloadRequested();

        void onDownloadRequested(ShopEntryItem info);

        void onFilterSelected(int pos, Filter filter);

        void downloadResourcePage(ResourceInfo info, ResourceShopListener listener);
    }

    public interface ResourceChangeListener {
        void onResourcesChanged(List<ResourceItem> resourceItems, List<Filter> filters);
    }

    public static final int STATE_IDLE = 0;
    public static final int STATE_LOADING = 1;

    private static final int TYPE_ENTRY = 0;
    private static final int TYPE_FILTER = 1;
    private static final int TYPE_RESOURCE = 2;

    private final Activity activity;
    private final String newFilterNames;
    private final AdapterListener listener;
    /**
     * Cap on the number of package rows kept; packages beyond it are dropped.
     */
    private final int maxCount;
    private final List<Filter> filters = new ArrayList<>();
    private final List<ResourceItem> resourceItems = new ArrayList<>();
    private final ShopEntryItem shopEntry = new ShopEntryItem(4);
    private ResourceChangeListener resourceChangeListener;
    /**
     * An index into filters, not a list position; getPositionOf converts it.
     */
    private int selectedIndex;
    private boolean favorEnabled;
    private boolean purchaseEnabled = true;
    private int state = STATE_IDLE;

    public FilterListAdapterDataSource(Activity activity, String newFilterNames, AdapterListener listener,
                                       int maxCount, List<Filter> filterList, FilterEditListView listView) {
        this.activity = activity;
        // Null becomes empty so that isNewFilter can call contains without a check.
        this.newFilterNames = newFilterNames == null ? "" : newFilterNames;
        this.listener = listener;
        this.maxCount = maxCount;
        // The given filters are copied into this adapter's own list, so later changes to the
        // caller's list are not seen here.
        if (filterList != null) {
            filters.addAll(filterList);
        }
        // Without a listener no packages are requested and the state stays idle.
        if (listener != null) {
            state = STATE_LOADING;
            listener.onDownloadRequested(shopEntry);
        }
    }

    public void setResourceChangeListener(ResourceChangeListener l) {
        resourceChangeListener = l;
    }

    /** Adds the packages not downloaded yet, once each. */
    public void addResourcePackages(List<ResourceInfo> resources, int shopType) {
        // Any delivery, even an empty one, ends the loading state.
        state = STATE_IDLE;
        for (ResourceInfo info : resources) {
            boolean known = false;
            for (ResourceItem item : resourceItems) {
                // A package counts as known when a row with the same non-null resource name is
                // already listed, which also drops duplicates within one delivery.
                if (item.getInfo().getResourceName() != null
                        && item.getInfo().getResourceName().equals(info.getResourceName())) {
                    known = true;
                }
            }
            // Example: with maxCount 3, two rows listed and three new packages delivered, only the
            // first new one is added.
            if (!known && resourceItems.size() < maxCount) {
                resourceItems.add(new ResourceItem(info));
            }
        }
        notifyDataSetChanged();
        if (resourceChangeListener != null) {
            // The listener receives the adapter's own lists, not copies.
            resourceChangeListener.onResourcesChanged(resourceItems, filters);
        }
    }

    public List<ResourceItem> getResourceItems() {
        return resourceItems;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public int getFilterCount() {
        return filters.size();
    }

    public Filter getFilterAt(int index) {
        return index >= 0 && index < filters.size() ? filters.get(index) : null;
    }

    public Filter getOriginalFilter() {
        // An empty list falls back to the default filter, so callers get a filter even before any
        // are loaded.
        return filters.isEmpty() ? FilterManager.getDefaultFilter() : filters.get(0);
    }

    /** The list position of a filter index: the shop entry comes first. */
    public int getPositionOf(int filterIndex) {
        // Example: filter index 2 sits at position 3 while the entry is shown, and at 2 when it is
        // hidden.
        return purchaseEnabled ? filterIndex + 1 : filterIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        // Rebinds every row so the old highlight is cleared while the new one is set.
        notifyDataSetChanged();
    }

    public void setFavorEnabled(boolean enabled) {
        favorEnabled = enabled;
    }

    public void setPurchaseEnabled(boolean enabled) {
        purchaseEnabled = enabled;
        // Showing or hiding the entry shifts every position by one, so the whole list is rebound.
        notifyDataSetChanged();
    }

    public int getState() {
        return state;
    }

    public boolean isNewFilter(Filter filter) {
        // A plain substring test on the listed names; a filter with a null English name is never
        // new.
        return filter.getEnglishName() != null && newFilterNames.contains(filter.getEnglishName());
    }

    private int entryCount() {
        return purchaseEnabled ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // Example: the entry shown, 3 filters and 2 packages make 6 rows.
        return entryCount() + filters.size() + resourceItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < entryCount()) {
            return TYPE_ENTRY;
        }
        // In the same example, position 0 is the entry, 1 to 3 are filters and 4 and 5 are
        // packages.
        return position - entryCount() < filters.size() ? TYPE_FILTER : TYPE_RESOURCE;
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        ItemHolder(LinearLayout root, ImageView image, TextView name) {
            super(root);
            this.image = image;
            this.name = name;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout root = new LinearLayout(parent.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // One layout serves all three row types, a 60 dp square image above an 11 sp label, so
        // binding sets each part for the row's type.
        int size = (int) (60 * parent.getResources().getDisplayMetrics().density);
        ImageView image = new ImageView(parent.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(image, new LinearLayout.LayoutParams(size, size));
        TextView name = new TextView(parent.getContext());
        name.setGravity(Gravity.CENTER);
        name.setTextSize(11);
        root.addView(name);
        return new ItemHolder(root, image, name);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, int position) {
        ItemHolder holder = (ItemHolder) vh;
        int type = getItemViewType(position);
        if (type == TYPE_ENTRY) {
            // Cleared because a recycled holder may still show a filter thumbnail.
            holder.image.setImageBitmap(null);
            holder.image.setBackgroundColor(Color.DKGRAY);
            holder.name.setText("+");
            holder.itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onStoreEntryClick();
                }
            });
        } else if (type == TYPE_FILTER) {
            // The index is fixed at bind time; every change to the lists rebinds all rows, so it
            // stays current.
            final int index = position - entryCount();
            final Filter filter = filters.get(index);
            holder.name.setText(filter.getName());
            holder.itemView.setSelected(index == selectedIndex);
            holder.name.setTextColor(index == selectedIndex ? Color.RED : Color.BLACK);
            // A cached thumbnail is shown at once. Otherwise one is requested for this image and
            // position, and nothing is requested while the engine is unavailable.
            Bitmap thumb = FilterEngine.getInstance().getThumb(filter);
            if (thumb != null) {
                holder.image.setImageBitmap(thumb);
            } else if (FilterEngine.getInstance().isAvailable()) {
                FilterEngine.getInstance().requestThumb(holder.image, filter, position);
            }
            holder.itemView.setOnClickListener(v -> {
                // Rebinding all rows moves the red label and the selected state to the tapped
                // filter.
                selectedIndex = index;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onFilterSelected(index, filter);
                }
            });
        } else {
            final ResourceItem item = resourceItems.get(position - entryCount() - filters.size());
            holder.image.setImageBitmap(null);
            holder.image.setBackgroundColor(Color.LTGRAY);
            // A downloading package shows its percentage; any other shows its title, or its
            // resource name when it has no title.
            holder.name.setText(item.getState() == ResourceItem.STATE_DOWNLOADING
                    ? item.getProgress() + "%" : String.valueOf(item.getInfo().getTitle() != null
                    ? item.getInfo().getTitle() : item.getInfo().getResourceName()));
            holder.itemView.setOnClickListener(v -> download(item));
        }
    }

    /** A filter package that the store downloaded joins the list (the filter view registers this adapter). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResourceDownloaded(ResourceDownloadEvent event) {
        // Events of any other category leave the list unchanged.
        if (event.getCategory() != 4) {
            return;
        }
        // The whole filter list is rebuilt from FilterManager after initFilterResources runs
        // again.
        FilterManager.initFilterResources(activity);
        filters.clear();
        filters.addAll(FilterManager.getFilters());
        notifyDataSetChanged();
    }

    private void download(final ResourceItem item) {
        // A tap on a package that is already downloading, or a tap with no listener, does nothing,
        // so repeated taps start only one download.
        if (listener == null || item.getState() == ResourceItem.STATE_DOWNLOADING) {
            return;
        }
        // Marked before the request so the row switches to its percentage at once.
        item.setState(ResourceItem.STATE_DOWNLOADING);
        notifyDataSetChanged();
        listener.downloadResourcePage(item.getInfo(), new ResourceShopListener() {
            @Override
            public void onDownloadProgress(int progress) {
                // The progress is stored on the callback's thread, and only the rebind is posted
                // to the UI thread.
                item.setProgress(progress);
                activity.runOnUiThread(() -> notifyDataSetChanged());
            }

            @Override
            public void onDownloadSucceed() {
                item.setState(ResourceItem.STATE_DONE);
                activity.runOnUiThread(() -> {
                    // The lists change on the UI thread, where the RecyclerView reads them. The
                    // downloaded package leaves the package part and its filters join the filter
                    // part.
                    resourceItems.remove(item);
                    FilterManager.initFilterResources(activity);
                    filters.clear();
                    filters.addAll(FilterManager.getFilters());
                    notifyDataSetChanged();
                    if (resourceChangeListener != null) {
                        resourceChangeListener.onResourcesChanged(resourceItems, filters);
                    }
                    // Requested last, once the lists and the resource listener are up to date.
                    listener.onReloadRequested();
                });
            }

            @Override
            public void onDownloadFailed(String error) {
                // Back to idle so the package can be tapped again; its row shows the title again.
                item.setState(ResourceItem.STATE_IDLE);
                activity.runOnUiThread(() -> notifyDataSetChanged());
            }
        });
    }
}
