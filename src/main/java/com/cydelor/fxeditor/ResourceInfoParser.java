/*
 * Static conversions between the editor's resource type and the shop's download events. parse
 * copies an event's fields into a new ResourceInfo. toShopResource does the reverse and returns an
 * info that already is an event unchanged. createDownloadListener moves every download callback
 * onto the activity's UI thread, and on success posts the package's event through EventBus before
 * telling the listener.
 */
package com.cydelor.fxeditor;

import android.app.Activity;

import com.cydelor.advanceditor.editbase.base.ConfirmCallback;
import com.cydelor.advanceditor.editbase.base.ResourceInfo;
import com.cydelor.advanceditor.editbase.base.ResourceShopListener;
import com.cydelor.common.download.ShopDownloadListener;
import com.cydelor.common.resource.ResourceDownloadEvent;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;

import org.greenrobot.eventbus.EventBus;

/** Converts between the editor's resources and the shop's packages and events. */
public class ResourceInfoParser {

    /** The plain editor resource of a shop event (a different type, so it can be reposted). */
    public static ResourceInfo parse(ResourceDownloadEvent event) {
        // Category and event name go to the constructor; the event name is also set again below.
        ResourceInfo<String> info = new ResourceInfo<>(event.getCategory(), event.getEventname());
        info.setShoptype(event.getShoptype());
        info.setAction(event.getAction());
        info.setStatus(event.getState());
        info.setEventname(event.getEventname());
        info.setTitle(event.getTitle());
        info.setImgurl(event.getImgurl());
        info.setThumburl(event.getThumburl());
        info.setPackageurl(event.getPackageurl());
        info.setIndexImgUrl(event.getIndexImgUrl());
        return info;
    }

    /** The shop event for an editor resource. */
    public static ResourceDownloadEvent toShopResource(ResourceInfo info) {
        // The same object is returned, not a copy, so later changes to the event also change the
        // caller's info.
        if (info instanceof ResourceDownloadEvent) {
            return (ResourceDownloadEvent) info;
        }
        // Only the shop type and category come from the info; the other constructor arguments are
        // fixed at 0.
        ResourceDownloadEvent<String> event = new ResourceDownloadEvent<>(0, info.getShoptype(), 0, 0, info.getCategory());
        // A missing event name falls back to the resource name.
        event.setEventName(info.getEventname() != null ? info.getEventname() : info.getResourceName());
        event.title = info.getTitle();
        event.setImgUrl(info.getImgurl());
        event.setThumbUrl(info.getThumburl());
        event.setPackageUrl(info.getPackageurl());
        event.setIndexImgUrl(info.getIndexImgUrl());
        return event;
    }

    /** The unlock answer passed on to the view that asked. */
    public static ConfirmCallback toUnlockCallback(final ConfirmCallback callback) {
        return new ConfirmCallback() {
            @Override
            public void onConfirm(boolean confirmed) {
                // With a null callback the answer is dropped.
                if (callback != null) {
                    callback.onConfirm(confirmed);
                }
            }
        };
    }

    /** Reports a package download to the view, and posts the finished package to the editor. */
    public static ShopDownloadListener createDownloadListener(final Activity activity, final ShopResourcePackageV2 pkg,
                                                              final ResourceShopListener listener) {
        return new ShopDownloadListener() {
            @Override
            public void onProgress(int progress) {
                // The activity and listener are used inside the posted task, so both must be
                // non-null when the download reports.
                activity.runOnUiThread(() -> listener.onDownloadProgress(progress));
            }

            @Override
            public void onSuccess(String localPath) {
                activity.runOnUiThread(() -> {
                    // The package's own event is marked with action 1 and posted before the
                    // listener hears of success.
                    ResourceDownloadEvent event = pkg.getResourceInfo();
                    event.setAction(1);
                    EventBus.getDefault().post(event);
                    listener.onDownloadSucceed();
                });
            }

            @Override
            public void onFailure(String error) {
                // The error text reaches the listener unchanged.
                activity.runOnUiThread(() -> listener.onDownloadFailed(error));
            }
        };
    }
}
