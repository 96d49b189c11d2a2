/*
 * Fetches one category's package list from the store server and hands it to a single
 * ShopResourceListener on the activity's UI thread. A missing body, an unsuccessful connection, a
 * missing shop list or a network failure all become an empty list, so failure never has its own
 * callback. Each package is tagged with the requested category before delivery, and the listener
 * is entered through onResourcesLoaded, the head of its default chain.
 */
package com.cydelor.advanceditor.editbase.resource.shop.loader;

import android.app.Activity;

import com.cydelor.advanceditor.editbase.resource.shop.listener.ShopResourceListener;
import com.cydelor.store.extension.model.DownloadPaths;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;
import com.cydelor.store.extension.model.resp.ShopResourceResponseV3;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Loads a category's shop packages from the store server for an editor view. */
public class StampCategoryLoader {
    private final Activity activity;
    /**
     * The three setters all write this one field, so the last one set wins; it is read at delivery
     * time, not when load is called.
     */
    private ShopResourceListener listener;

    public StampCategoryLoader(Activity activity) {
        this.activity = activity;
    }

    public void setListener(ShopResourceListener listener) {
        this.listener = listener;
    }

    public void setLoadCallback(ShopResourceListener listener) {
        this.listener = listener;
    }

    public void setShopListener(ShopResourceListener listener) {
        this.listener = listener;
    }

    /** Asks the server; the listener hears on the UI thread (an empty list when it fails). */
    public void load(final int category) {
        DownloadPaths.getInstance().requestPackageList(category, 0, activity, new Callback<ShopResourceResponseV3>() {
            @Override
            public void onResponse(Call<ShopResourceResponseV3> call, Response<ShopResourceResponseV3> response) {
                ShopResourceResponseV3 body = response.body();
                // Any of these three checks failing yields a fresh empty list rather than null, so
                // listeners can iterate without a null check.
                List<ShopResourcePackageV2> list = body != null && body.isConnectSuccessful()
                        && body.getShoplist() != null ? body.getShoplist() : new ArrayList<>();
                for (ShopResourcePackageV2 pkg : list) {
                    // Each package records the category it was requested under, which the server's
                    // list does not supply here.
                    pkg.setCategory(category);
                }
                deliver(list, category);
            }

            @Override
            public void onFailure(Call<ShopResourceResponseV3> call, Throwable t) {
                // A network failure looks the same to the listener as an empty category.
                deliver(new ArrayList<>(), category);
            }
        });
    }

    private void deliver(final List<ShopResourcePackageV2> list, final int category) {
        activity.runOnUiThread(() -> {
            // Results arriving after the activity started finishing, or with no listener set, are
            // dropped.
            if (listener != null && !activity.isFinishing()) {
                listener.onResourcesLoaded(list, category);
            }
        });
    }

    /**
     * Same as load(category).
     */
    public void loadCategory(int category) {
        load(category);
    }

    /**
     * Same as load(category).
     */
    public void loadResources(int category) {
        load(category);
    }
}
