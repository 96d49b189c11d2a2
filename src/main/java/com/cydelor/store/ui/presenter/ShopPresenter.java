/*
 * Builds the shop's category tabs and asks the store server for the package list of each category
 * as the layout requests it. Each successful answer goes back into the layout on the UI thread.
 * The constructor reads the launch intent, sets the static default index before the layout is
 * constructed, wires the listeners, then attaches the fragments and selects the first category.
 * After release(), a shared flag makes late answers be dropped.
 */
package com.cydelor.store.ui.presenter;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.cydelor.store.callback.ShopCallback;
import com.cydelor.store.extension.model.DownloadPaths;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;
import com.cydelor.store.extension.model.resp.ShopResourceResponseV3;
import com.cydelor.store.ui.wideget.ShopCategoryLayout;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The shop screen: the category tabs and their package lists, loaded from the store server when
 * a category is first shown. The caller's "packageCategoryId" (the editor's) or "packageToCategoryId"
 * (the home's) picks the first tab; the
 * "purchase_mode" extra opens it to buy packages rather than pick one.
 */
public class ShopPresenter {
    private final Activity activity;
    private final ShopCategoryLayout layout;
    private final boolean purchaseMode;
    private ShopCallback callback;
    private boolean released;

    public ShopPresenter(Activity activity, FragmentManager fragmentManager) {
        this.activity = activity;
        purchaseMode = activity.getIntent().getBooleanExtra("purchase_mode", false);
        // The nested lookup gives "packageCategoryId" priority, then "packageToCategoryId", then
        // 4; for example, an intent holding only packageToCategoryId=2 opens category 2.
        int category = activity.getIntent().getIntExtra("packageCategoryId",
                activity.getIntent().getIntExtra("packageToCategoryId", 4));
        ShopCategoryLayout.setDefaultIndex(category);
        layout = new ShopCategoryLayout(activity);
        // Only the category reaches request; the listener's second argument is ignored, so every
        // request asks with 0 as the second argument.
        layout.setRequestResourceListener((cat, sub) -> request(cat));
        layout.setOnItemClickListener(new ShopCategoryLayout.CategorySelectListener() {
            @Override
            public void onCategoryChanged(int categoryId) {
            }

            @Override
            public void onCategoryClick(ShopCategoryLayout.CategoryInfo info, int pos) {
                // The pager is moved by the tapped category's id rather than its position,
                // matching how setCurrentItem is called with a category id at the end of the
                // constructor.
                layout.setCurrentItem(info.id);
            }
        });
        layout.setFragments(fragmentManager, 0);
        layout.setCurrentItem(category);
    }

    /**
     * Fetches one category's list and replaces nothing on failure: onFailure is empty, so the tab
     * keeps whatever it showed before.
     */
    private void request(final int category) {
        DownloadPaths.getInstance().requestPackageList(category, 0, activity, new Callback<ShopResourceResponseV3>() {
            @Override
            public void onResponse(Call<ShopResourceResponseV3> call, Response<ShopResourceResponseV3> response) {
                ShopResourceResponseV3 body = response.body();
                // A missing body, a failed-connection flag or a null list all end the callback
                // quietly, and the layout is left untouched.
                if (body == null || !body.isConnectSuccessful() || body.getShoplist() == null) {
                    return;
                }
                final List<ShopResourcePackageV2> list = body.getShoplist();
                // Packages reporting category 0 take the requested one, so in a request for
                // category 3 a package with 0 becomes 3, while one already marked 5 stays 5.
                for (ShopResourcePackageV2 pkg : list) {
                    // A mixed list (Hot, category 0) keeps each package's own category.
                    if (pkg.getCategory() == 0) {
                        pkg.setCategory(category);
                    }
                }
                // The layout update is posted through runOnUiThread.
                activity.runOnUiThread(() -> {
                    // Checked inside the posted task rather than before posting, so an answer that
                    // arrives after release() is still discarded.
                    if (!released) {
                        layout.loadCategoryResources(list, category, false);
                    }
                });
            }

            @Override
            public void onFailure(Call<ShopResourceResponseV3> call, Throwable t) {
            }
        });
    }

    public View getView() {
        return layout;
    }

    public boolean isPurchaseMode() {
        return purchaseMode;
    }

    public void setCallback(ShopCallback callback) {
        this.callback = callback;
    }

    /**
     * Only sets the flag and drops the callback; requests already sent still complete, but their
     * results are ignored by the released check.
     */
    public void release() {
        released = true;
        callback = null;
    }
}
