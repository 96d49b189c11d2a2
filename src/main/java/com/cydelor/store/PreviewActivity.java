/*
 * Shows the detail screen for one shop resource package and hands the user's choice back to the
 * activity that started it. onCreate reads the package from the intent extras, falling back to an
 * object cache keyed by category and package id, and then to a network request. Once a package is
 * known, createContentPresenter picks a presenter by category and installs its view. The presenter
 * reports a choice through onPackageSelected, which builds a result intent and finishes. Lifecycle
 * calls and activity results are forwarded to the presenter once it exists.
 */
package com.cydelor.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.util.Util;
import com.cydelor.advanceditor.editbase.filter.FilterLoader;
import com.cydelor.advanceditor.editbase.filter.FilterManager;
import com.cydelor.common.ads.interstitial.ActionGate;
import analytics.Analytics;
import com.cydelor.common.photoeditor.BaseActivity;
import com.cydelor.common.util.ObjectCacheUtil;
import com.cydelor.common.utils.ToastUtil;
import com.cydelor.mediabridgelib.bean.Filter;
import com.cydelor.render.filter.engine.FilterEngine;
import com.cydelor.store.callback.ShopCallback;
import com.cydelor.store.extension.model.DownloadPaths;
import com.cydelor.store.extension.model.ResourcePathUtil;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;
import com.cydelor.store.extension.model.resp.ShopDetailResourceResponse;
import com.cydelor.store.ui.presenter.FilterPresenter;
import com.cydelor.store.ui.presenter.MakeupPresenter;
import com.cydelor.store.ui.presenter.ResourcePresenter;
import com.cydelor.store.ui.presenter.StickerPresenter;
import com.cydelor.store.ui.presenter.TextPresenter;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Launches the content presenter (e.g. filter) that shows the detail of a resource package,
 * and returns the selected resource to the calling activity.
 */
public class PreviewActivity extends BaseActivity implements ShopCallback {

    private static final String TAG = "PreviewActivity";
    /**
     * Null until createContentPresenter succeeds; every forwarding call checks for null because
     * the package may still be loading or the category may be unsupported.
     */
    private ResourcePresenter contentPresenter;
    /**
     * Read from the intent; when true, selections go through returnSelectedPackage instead of the
     * default result path in onPackageSelected.
     */
    private boolean fromShopPush = false;
    /**
     * -1 means the extra was absent; onCreate finishes immediately in that case.
     */
    private int categoryId = -1;
    private int packageId = -1;
    private String fromPage;
    /**
     * May be filled later on the network path, so code running after onCreate cannot assume it was
     * set synchronously.
     */
    private ShopResourcePackageV2 resourcePackage = null;

    private ShopResourcePackageV2 getCachedPackage(int categoryId, int packageId) {
        String key = buildCacheKey(categoryId, packageId);
        return ObjectCacheUtil.getObject(getApplicationContext(), key, ShopResourcePackageV2.class);
    }

    /**
     * Both ids are part of the key, e.g. category 7 and package 123 give sp_key_7_123, so the same
     * package under two categories is cached separately.
     */
    private String buildCacheKey(int categoryId, int packageId) {
        return String.format("sp_key_%d_%d", categoryId, packageId);
    }

    /**
     * Maps category 4 to FilterPresenter, 7 to StickerPresenter, 9 to TextPresenter and 16 to
     * MakeupPresenter; any other value, or category 4 with an empty event name, finishes the
     * activity without setting a view. Requires resourcePackage to be non-null.
     */
    private void createContentPresenter() {
        switch (categoryId) {
            case 4:
                if (TextUtils.isEmpty(resourcePackage.getEventname())) {
                    finish();
                    return;
                }
                contentPresenter = new FilterPresenter(this, resourcePackage);
                break;
            case 7:
                contentPresenter = new StickerPresenter(this, resourcePackage);
                break;
            case 9:
                contentPresenter = new TextPresenter(this, resourcePackage);
                break;
            case 16:
                contentPresenter = new MakeupPresenter(this, resourcePackage);
                break;
            default:
                Log.e(TAG, "Resource package class not fit.");
                finish();
                return;
        }
        // Only reached when a presenter was created, since every other branch returns first.
        setContentView(contentPresenter.getView());
    }

    /**
     * Resolution order is serialized extra, then cache, then server. Only the server path waits on
     * a callback, and that callback builds the presenter itself, so onCreate only builds it when
     * resourcePackage is already set on return.
     */
    private void readIntentExtras() {
        final Intent intent = getIntent();
        String action = getIntent().getAction();
        categoryId = intent.getIntExtra("packageCategoryId", -1);
        packageId = intent.getIntExtra("packageId", -1);
        fromShopPush = intent.getBooleanExtra("extra_key_shop_from_push", false);
        fromPage = getIntent().getStringExtra("frompage");
        resourcePackage = (ShopResourcePackageV2) intent.getSerializableExtra("mShopResourcePackageV2");
        // The cache and network lookups need both ids; with either one missing, only the extra can
        // supply the package.
        if (resourcePackage == null && packageId != -1 && categoryId != -1) {
            resourcePackage = getCachedPackage(categoryId, packageId);
            if (resourcePackage == null) {
                // Not cached yet, request the package detail from the server
                Context context = getApplicationContext();
                DownloadPaths.getInstance().requestPackageDetail(packageId, context, new Callback<ShopDetailResourceResponse>() {
                    @Override
                    public void onResponse(Call<ShopDetailResourceResponse> call, Response<ShopDetailResourceResponse> response) {
                        // A missing body, or a body reporting an unsuccessful connection, is
                        // handled like a transport failure: toast and close.
                        if (response == null || response.body() == null || !response.body().isConnectSuccessful()) {
                            showErrorToast(R.string.common_network_error);
                            finish();
                            return;
                        }

                        resourcePackage = response.body().getData();
                        if (resourcePackage == null) {
                            showErrorToast(R.string.common_network_error);
                            finish();
                            return;
                        }
                        // The server response is tagged with the category from the intent before
                        // caching, so the cached copy matches the category used in its key.
                        resourcePackage.setCategory(categoryId);
                        cachePackage(categoryId, packageId, resourcePackage);
                        // Presenter creation touches views, so it is posted to the UI thread
                        // whichever thread delivered the response.
                        PreviewActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                createContentPresenter();
                                if (resourcePackage == null) {
                                    return;
                                }
                                HashMap<String, String> eventItems = new HashMap<>();
                            }
                        });
                    }
                    @Override
                    public void onFailure(Call<ShopDetailResourceResponse> call, Throwable t) {
                        showErrorToast(R.string.common_network_error);
                        finish();
                    }
                });
            }
        }

        // Covers the extra and cache paths, tagging the package with the intent's category and
        // writing it back to the cache under the same key.
        if (resourcePackage != null) {
            resourcePackage.setCategory(categoryId);
            cachePackage(categoryId, packageId, this.resourcePackage);
        }
    }

    private void cachePackage(int categoryId, int packageId, ShopResourcePackageV2 pkg) {
        String key = buildCacheKey(categoryId, packageId);
        ObjectCacheUtil.putObject(getApplicationContext(), key, pkg);
    }

    /**
     * Callable from any thread: off the main thread the toast is posted through runOnUiThread.
     */
    private void showErrorToast(final int resId) {
        if (Util.isOnMainThread()) {
            ToastUtil.showToast(PreviewActivity.this, resId);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast(PreviewActivity.this, resId);
                }
            });
        }
    }

    /**
     * Used when the screen was opened from a shop push. For category 4 it resolves the filter
     * path, local when downloaded and online otherwise, loads it and makes the first loaded filter
     * the current filter of the shared FilterEngine. For category 7 it asks the caller to open
     * stickers with the event name. The result carries the category and activity_from set to
     * store.
     */
    public void returnSelectedPackage(Activity activity,
            ShopResourcePackageV2 selectedPackage) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("packageCategoryId", selectedPackage.getCategory());
        returnIntent.putExtra("activity_from", "store");

        Filter filter = null;
        switch (selectedPackage.getCategory()) {
            case 4:
                String path;
                if (ResourcePathUtil.isDownloaded(activity, selectedPackage)) {
                    // Locally cached resource, let's try loading
                    path = ResourcePathUtil.getLocalPath(selectedPackage);
                } else {
                    // Otherwise, let's load from the online resource directly
                    path = ResourcePathUtil.getOnlinePath(selectedPackage);
                }
                FilterLoader filterLoader = new FilterLoader(activity.getApplicationContext(), path);
                if (filterLoader.getFilters() != null) {
                    filter = (Filter) filterLoader.getFilters().get(0);
                }
                FilterEngine filterEngine = FilterEngine.getInstance(activity.getApplicationContext());
                if (filter != null) {
                    filterEngine.setFilter(FilterManager.toFilterData(filter));
                }
                break;
            case 7:
                returnIntent.putExtra("go_to_sticker", true);
                returnIntent.putExtra("sticker_type",
                        selectedPackage.getEventname());
                break;
            default:
                break;
        }
        activity.setResult(Activity.RESULT_OK, returnIntent);
        activity.finish();
    }

    @Override
    public void onPackageSelected(ShopResourcePackageV2 selectedPackage) {
        if (fromShopPush) {
            returnSelectedPackage(this, selectedPackage);
            return;
        }

        int targetCategory = selectedPackage.getCategory();

        Intent returnIntent = new Intent();
        returnIntent.putExtra("key_use_shop_resource_ornot", true);
        returnIntent.putExtra("key_use_shop_resource_package", selectedPackage);
        returnIntent.putExtra("packageCategoryId", targetCategory);
        returnIntent.putExtra("activity_from", "content");
        // Category 7 passes the event name as sticker_type, 16 passes it as makeup_resfolder_name,
        // and 4 applies the filter to FilterEngine directly instead of through the intent.
        if (targetCategory == 7) {
            returnIntent.putExtra("sticker_type", selectedPackage.getEventname());
        } else if (targetCategory == 16) {
            returnIntent.putExtra("makeup_resfolder_name", selectedPackage.getEventname());
        } else if (targetCategory == 4) {
            String path;
            if (ResourcePathUtil.isDownloaded(this, selectedPackage)) {
                // Locally cached resource, let's try loading
                path = ResourcePathUtil.getLocalPath(selectedPackage);
            } else {
                // Otherwise, let's load from the online resource directly
                path = ResourcePathUtil.getOnlinePath(selectedPackage);
            }
            FilterLoader filterLoader = new FilterLoader(getApplicationContext(), path);
            // A null filter list leaves the engine's current filter unchanged.
            Filter filter = (filterLoader.getFilters() != null) ? (Filter) filterLoader.getFilters().get(0) : null;
            FilterEngine filterEngine = FilterEngine.getInstance(getApplicationContext());
            if (filter != null) {
                filterEngine.setFilter(FilterManager.toFilterData(filter));
            }
        }
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Delegate the result back to content presenter
        if (contentPresenter != null) {
            // Results of activities started by the presenter arrive on the activity, so they are
            // handed on; before a presenter exists they get only the default handling.
            contentPresenter.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Coming from the home page, the activity finishes only when ActionGate runs the supplied
        // Runnable; otherwise back behaves normally and the click is logged.
        if ("from_home_page".equals(fromPage)) {
            ActionGate.getInstance().requestAction(this, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2);
        } else {
            super.onBackPressed();
            Analytics.logEvent(getApplicationContext(), "content_back_click");
        }
    }

    @Override
    protected boolean isLtrForced() {
        return false;
    }
    @Override
    public boolean isImmersiveEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the checks below, which rely on the fields it sets.
        readIntentExtras();

        if (categoryId == -1) {
            showErrorToast(R.string.common_network_error);
            Log.e(TAG, "Get resource package failed.");
            finish();
            return;
        }
        // With a known package id, a null package here means the network request is pending and
        // its callback will create the presenter, so onCreate just returns.
        if (resourcePackage == null) {
            // Without a package id no request was started, so nothing would ever fill the screen.
            if (packageId == -1) {
                Log.e(TAG, "Get resource package failed.");
                finish();
            }
            return;
        }
        createContentPresenter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The presenter may never have been created, for an unsupported category or a request that
        // never completed.
        if (contentPresenter != null) {
            contentPresenter.onDestroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (contentPresenter != null) {
            contentPresenter.onResume();
        }
        // Logged on every resume, whether or not the presenter exists yet.
        Analytics.logEvent(getApplicationContext(), "content_onresume");
    }
}
