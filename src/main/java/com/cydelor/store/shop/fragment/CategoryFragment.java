/*
 * Shows one category's packages as a vertical list of thumbnail-and-title rows, and opens the
 * preview activity when a row is tapped. The packages are requested through the request listener
 * the first time the page resumes. They arrive later through setPackageList, which keeps only this
 * category's packages; refresh clears the once-only flag so the page can ask again. The category
 * and ids live both in fields and in the arguments bundle, so a page rebuilt by the fragment
 * manager through the empty constructor recovers them in onCreate. The content height may be set
 * before or after the view exists.
 */
package com.cydelor.store.shop.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cydelor.store.PreviewActivity;
import com.cydelor.store.extension.model.DownloadPaths;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;
import com.cydelor.store.ui.wideget.ShopCategoryLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * One shop category: the list of its packages. It asks for them when first shown; a tap opens
 * the package preview, whose choice comes back to the shop as request 4097.
 */
public class CategoryFragment extends Fragment {
    protected ShopCategoryLayout.CategoryInfo category;
    protected int userId;
    protected int targetId;
    private final List<ShopResourcePackageV2> packages = new ArrayList<>();
    private ShopCategoryLayout.ResourceRequestListener requestListener;
    private RecyclerView recyclerView;
    /**
     * -1 means no height was given, and the list then fills its parent.
     */
    private int contentHeight = -1;
    /**
     * Set when a request goes out, so later resumes do not ask again. Only refresh clears it.
     */
    private boolean requested;

    /** For the fragment manager, which restores the page from its arguments (see onCreate). */
    public CategoryFragment() {
    }

    /**
     * Copies every value into the arguments so that a recreated page can rebuild itself. category
     * must not be null here.
     */
    public CategoryFragment(ShopCategoryLayout.CategoryInfo category, int userId, int targetId) {
        this.category = category;
        this.userId = userId;
        this.targetId = targetId;
        Bundle args = new Bundle();
        args.putInt("categoryId", category.id);
        args.putInt("nameRes", category.nameRes);
        args.putInt("emptyTipRes", category.emptyTipRes);
        args.putString("tag", category.tag);
        args.putInt("userId", userId);
        args.putInt("targetId", targetId);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // This runs only when the fields are empty, as after recreation through the empty
        // constructor. Missing int keys read as 0 and a missing tag reads as null.
        if (category == null && args != null) {
            category = new ShopCategoryLayout.CategoryInfo(args.getInt("categoryId"), args.getInt("nameRes"),
                    args.getInt("emptyTipRes"), args.getString("tag"));
            userId = args.getInt("userId");
            targetId = args.getInt("targetId");
        }
    }

    public int getCategoryId() {
        // On a recreated page, category stays null until onCreate has run.
        return category.id;
    }

    public void setRequestResourceListener(ShopCategoryLayout.ResourceRequestListener listener) {
        requestListener = listener;
    }

    /**
     * The height is stored for onCreateView if the view does not exist yet. A height of zero or
     * less is stored but not applied to an existing view.
     */
    public void setContentHeight(int height) {
        contentHeight = height;
        if (recyclerView != null && height > 0) {
            recyclerView.getLayoutParams().height = height;
            recyclerView.requestLayout();
        }
    }

    public void setPackageList(List<ShopResourcePackageV2> list) {
        packages.clear();
        if (list != null) {
            for (ShopResourcePackageV2 pkg : list) {
                // Category id 0 accepts every package; any other id keeps only matching packages.
                // For example, with id 3 and packages in categories 3, 5 and 3, two packages are
                // kept.
                if (pkg.getCategory() == category.id || category.id == 0) {
                    packages.add(pkg);
                }
            }
        }
        // The adapter reads packages directly, so a notify is all it needs. Before the view
        // exists, the list is simply kept until the view is built.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    public List<ShopResourcePackageV2> getPackageList() {
        // Returns the live list, not a copy; it is replaced in place by the next setPackageList.
        return packages;
    }

    public ViewGroup getScrollContentView() {
        return recyclerView;
    }

    /** Asks for the category's packages again. */
    public void refresh(int index) {
        // Clearing the flag makes request send again even though this page has already asked.
        requested = false;
        request();
    }

    private void request() {
        // With no listener, nothing is sent and the flag stays clear, so a later resume tries
        // again once a listener has been set.
        if (!requested && requestListener != null) {
            requested = true;
            requestListener.onRequestResource(category.id, 0);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // Uses a height that arrived before the view existed; otherwise the list fills its parent.
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                contentHeight > 0 ? contentHeight : ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setAdapter(new PackageAdapter());
        return recyclerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume calls request, but only the first one sends unless refresh has cleared the
        // flag.
        request();
    }

    /** Opens the preview of the package for the shop's activity. */
    protected void openPreview(ShopResourcePackageV2 pkg) {
        // The activity is null when the fragment is detached, and the tap is then dropped.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, PreviewActivity.class);
        intent.putExtra("mShopResourcePackageV2", pkg);
        intent.putExtra("packageCategoryId", pkg.getCategory());
        intent.putExtra("packageId", pkg.getId());
        intent.putExtra("frompage", "store");
        // Started from the activity, not the fragment, so the result goes to the activity's
        // onActivityResult under code 4097 rather than to this fragment.
        activity.startActivityForResult(intent, 4097);
    }

    private class PackageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return packages.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(24, 16, 24, 16);
            // The thumbnail is 64 dp square, converted to pixels.
            int size = (int) (64 * parent.getResources().getDisplayMetrics().density);
            ImageView thumb = new ImageView(parent.getContext());
            // Framework ids let onBindViewHolder find the children with findViewById without a
            // layout file.
            thumb.setId(android.R.id.icon);
            row.addView(thumb, new LinearLayout.LayoutParams(size, size));
            TextView title = new TextView(parent.getContext());
            title.setId(android.R.id.title);
            title.setTextColor(Color.BLACK);
            title.setPadding(24, 0, 0, 0);
            row.addView(title);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final ShopResourcePackageV2 pkg = packages.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.title)).setText(pkg.getTitle());
            ImageView thumb = holder.itemView.findViewById(android.R.id.icon);
            String url = DownloadPaths.resolveUrl(holder.itemView.getContext(), pkg.getThumburl());
            if (url != null) {
                Glide.with(thumb).load(url).into(thumb);
            }
            holder.itemView.setOnClickListener(v -> openPreview(pkg));
        }
    }
}
