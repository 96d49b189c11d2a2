/*
 * Maps shop packages and ResourceInfo records to download folders, URLs, download states and
 * display names. A record's folder is <resource dir>/<category>/<eventname>, and it counts as
 * downloaded when that folder lists at least one entry. Package paths and states come from
 * ResourcePathUtil, and several methods simply forward to another one with the same result.
 */
package com.cydelor.advanceditor.editbase.resource.shop.path;

import android.content.Context;
import android.text.TextUtils;

import com.cydelor.advanceditor.editbase.base.ResourceInfo;
import com.cydelor.advanceditor.editbase.event.EventLogger;
import com.cydelor.store.extension.model.DownloadPaths;
import com.cydelor.store.extension.model.ResourcePathUtil;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;

import java.io.File;

/** Where the editor finds a shop resource: its download folder or its server URL. */
public class ResourcePathResolver {
    /** The makeup packages' folder, ending with a separator. */
    public static String rootPath = DownloadPaths.getResourceDir() + File.separator + 16 + File.separator;

    public static String getLocalPath(ShopResourcePackageV2 pkg) {
        return ResourcePathUtil.getLocalPath(pkg);
    }

    public static String resolve(ShopResourcePackageV2 pkg) {
        return getLocalPath(pkg);
    }

    /** 2 when the package is downloaded, else 0. */
    public static int getStatus(Context context, ShopResourcePackageV2 pkg) {
        // Only two values come back: 2 for downloaded, 0 otherwise.
        return ResourcePathUtil.isDownloaded(context, pkg) ? 2 : 0;
    }

    public static int resolveStatus(Context context, ShopResourcePackageV2 pkg) {
        return getStatus(context, pkg);
    }

    public static String getCategoryName(ResourceInfo info) {
        return EventLogger.getCategory(info.getCategory());
    }

    public static String getDownloadedPath(ResourceInfo info) {
        // Example: category 7 and eventname "hearts" give <resource dir>/7/hearts as an absolute
        // path.
        return new File(new File(DownloadPaths.getResourceDir(), String.valueOf(info.getCategory())),
                String.valueOf(info.getEventname())).getAbsolutePath();
    }

    public static String getResourcePath(ResourceInfo info) {
        return getDownloadedPath(info);
    }

    public static String getDefaultPath(ResourceInfo info) {
        // The URL is resolved with a null context.
        return DownloadPaths.resolveUrl(null, info.getPackageurl());
    }

    public static boolean isDownloaded(Context context, ResourceInfo info) {
        // list() is null when the folder is missing or not a directory, and an empty folder also
        // counts as not downloaded.
        String[] files = new File(getDownloadedPath(info)).list();
        return files != null && files.length > 0;
    }

    /**
     * True exactly when the folder holds something, so the event name is used only for downloaded
     * records.
     */
    public static boolean shouldUseFileName(Context context, ResourceInfo info) {
        return isDownloaded(context, info);
    }

    public static String getFileName(ResourceInfo info) {
        return info.getEventname();
    }

    public static String getDisplayName(ResourceInfo info) {
        // The resource name is shown when the title is null or empty.
        return TextUtils.isEmpty(info.getTitle()) ? info.getResourceName() : info.getTitle();
    }
}
