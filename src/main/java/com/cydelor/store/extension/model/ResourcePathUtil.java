/*
 * Maps a store package to its local folder and its download URL. It also builds a package from an
 * editor's ResourceDownloadEvent so that the same download path can be used. The local folder
 * comes from DownloadPaths.getResourceDir, which relies on the AppConfig that init sets up.
 */
package com.cydelor.store.extension.model;

import android.content.Context;

import com.cydelor.advanceditor.editbase.AppConfig;
import com.cydelor.common.resource.ResourceDownloadEvent;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;

import java.io.File;

/** Where a store package lives once downloaded, and where to fetch it from. */
public class ResourcePathUtil {

    public static void init(Context context) {
        AppConfig.getInstance().init(context);
    }

    /** resource folder / category / event name */
    public static String getLocalPath(ShopResourcePackageV2 pkg) {
        // For example, category 3 and event name "spring" under root "/files/resource" give
        // "/files/resource/3/spring".
        return new File(new File(DownloadPaths.getResourceDir(), String.valueOf(pkg.getCategory())),
                String.valueOf(pkg.getEventname())).getAbsolutePath();
    }

    public static String getOnlinePath(ShopResourcePackageV2 pkg) {
        // A package URL that is relative is resolved against the store server; an absolute one is
        // passed through unchanged.
        return DownloadPaths.resolveUrl(null, pkg.getPackageurl());
    }

    public static boolean isDownloaded(Context context, ShopResourcePackageV2 pkg) {
        // list answers null when the path is missing or is not a folder, so both cases count as
        // not downloaded.
        String[] files = new File(getLocalPath(pkg)).list();
        return files != null && files.length > 0;
    }

    /** The package an editor resource stands for. */
    public static ShopResourcePackageV2 toPackage(ResourceDownloadEvent event) {
        // Only the fields copied below are set; every other field keeps the package's defaults.
        ShopResourcePackageV2 pkg = new ShopResourcePackageV2();
        pkg.setId(event.getResId());
        pkg.setShopType(event.getShoptype());
        pkg.setCategory(event.getCategory());
        pkg.setEventName(event.getEventname());
        pkg.setTitle(event.getTitle());
        pkg.setDescription(event.getDescription());
        pkg.setImgUrl(event.getImgurl());
        pkg.setThumbUrl(event.getThumburl());
        pkg.setPackageUrl(event.getPackageurl());
        pkg.setProductId(event.getProductId());
        return pkg;
    }
}
