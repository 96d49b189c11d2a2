/*
 * Wraps a ShopHomeLayout and turns its menu and item taps into calls on a HomeViewCallback. Every
 * callback method has an empty default, so the host implements only the ones it needs. The host
 * forwards its lifecycle to this class: onResume reports the store data as loaded, onPostResume
 * starts the gift box, and release pauses the banner, destroys the layout and drops the callback.
 */
package com.cydelor.store.ui.presenter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.cydelor.common.base.ItemClickListener;
import com.cydelor.store.ShopActivity;
import com.cydelor.store.extension.model.TemplateItem;
import com.cydelor.store.extension.model.info.ShopHomePageBannerV2;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;
import com.cydelor.store.ui.wideget.ShopHomeLayout;

import java.util.List;

/**
 * The store home (also the legacy home screen): banners, the menu and the templates. Taps go to
 * the callback; without one, the store entry opens the shop.
 */
public class HomeView {
    /** What the hosting screen does with the home's taps. */
    public interface HomeViewCallback {
        default void onEditClick() {
        }

        default void onStoreClick() {
        }

        default void onIapClick() {
        }

        default void onBannerClick(View view, int position, ShopHomePageBannerV2 banner) {
        }

        default void onTemplateClick(View view, int position, TemplateItem templateItem) {
        }

        default void onStoreDataLoaded() {
        }

        default void onResourcePackageLoaded(ShopResourcePackageV2 resourcePackage) {
        }

        default void onGiftBoxClick() {
        }

        default void onShowGiftAd() {
        }

        default void scheduleGiftBox() {
        }

        default void showGiftBox() {
        }

        default void hideGiftBox() {
        }
    }

    private final Activity activity;
    private final ShopHomeLayout layout;
    private HomeViewCallback callback;

    public HomeView(Activity activity) {
        this.activity = activity;
        layout = new ShopHomeLayout(activity);
        // type is the menu position: 0 and 1 have their own cases, and any other value falls to
        // the default case.
        layout.setOnBannerLayoutListener(type -> {
            switch (type) {
                case 0:
                    if (callback != null) {
                        callback.onEditClick();
                    }
                    break;
                case 1:
                    if (callback != null) {
                        callback.onStoreClick();
                    } else {
                        // With no callback, the store entry still works on its own; the shop's
                        // result comes back to the activity under request code 4101.
                        activity.startActivityForResult(new Intent(activity, ShopActivity.class), 4101);
                    }
                    break;
                default:
                    // Any type other than 0 or 1 lands here, so a menu entry added later would
                    // also call onIapClick.
                    if (callback != null) {
                        callback.onIapClick();
                    }
                    break;
            }
        });
        // Banners and templates share one listener. The runtime type of data picks the callback,
        // and data of any other type is ignored.
        layout.setBannerLayoutOnItemClickListener(new ItemClickListener<Object>() {
            @Override
            public void onItemClick(View view, int position, Object data) {
                if (callback == null) {
                    return;
                }
                if (data instanceof ShopHomePageBannerV2) {
                    callback.onBannerClick(view, position, (ShopHomePageBannerV2) data);
                } else if (data instanceof TemplateItem) {
                    callback.onTemplateClick(view, position, (TemplateItem) data);
                }
            }
        });
    }

    public void setCallback(HomeViewCallback callback) {
        this.callback = callback;
    }

    public View getView() {
        return layout;
    }

    public void setBanners(List<ShopHomePageBannerV2> banners) {
        layout.setBannerInfoList(banners);
    }

    public void onResume() {
        if (callback != null) {
            // Sent on every resume, whether or not anything new was loaded.
            callback.onStoreDataLoaded();
        }
    }

    /** Once the home is shown: the gift icon, and the gift box offer a few seconds later. */
    public void onPostResume() {
        if (callback != null) {
            // The gift box is shown first, then the callback is asked to schedule its offer.
            callback.showGiftBox();
            callback.scheduleGiftBox();
        }
    }

    public void release() {
        // The banner is paused before the layout is destroyed. Once the callback is null, a store
        // tap would fall back to opening the shop directly.
        layout.pauseBanner();
        layout.onDestroy();
        callback = null;
    }
}
