/*
 * Describes a downloadable or bundled editor resource: metadata such as type, lock, category and
 * URLs, plus a download state kept in memory. getResPath chooses the bundled asset location or the
 * download location from the asset flag, and the download queries build on that path. Equality and
 * hashing compare the metadata fields only, so the download status and the asset flag do not
 * affect identity.
 */
package com.cydelor.editor.filter;

import android.content.Context;
import android.text.TextUtils;

import com.cydelor.resource.BaseResource;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;

public class Resource extends BaseResource implements Serializable {

    public static final int STATUS_DOWNLOAD_NONE = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOADED = 2;
    /**
     * Holds one of the STATUS_ constants; it changes only through updateDownloadStatus and is
     * never checked against the files on disk.
     */
    private int downloadStatus = STATUS_DOWNLOAD_NONE;
    public static final int RESOURCE_TYPE_MAKEUP = 100;
    public static final int RESOURCE_TYPE_FILTER = 6;

    protected int resourceType;
    protected String description;
    protected int category;
    protected int lockType;
    protected int isRecommend;
    protected int resourceCount;
    protected String fileName;
    protected String packageUrl;
    protected String iconUrl;
    protected int tipType;

    /**
     * Switches getResPath and the download checks: an asset resource always counts as downloaded
     * and never as downloading.
     */
    private boolean isAssetResource = false;
    protected int strategy;
    protected int subscriptType;

    public Resource(Context context) {
        // Passes the application context to the base class rather than the caller's context, which
        // may be an Activity.
        super(context.getApplicationContext(), null);
    }

    public String getDescription() {
        return description;
    }

    public int getCategory() {
        return category;
    }

    public String getPackageUrl() {
        return packageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getLockType() {
        return lockType;
    }

    public int getTipType() {
        return tipType;
    }

    public int getResourceType() {
        return resourceType;
    }

    public int getIsRecommend() {
        return isRecommend;
    }

    public int getResourceCount() {
        return resourceCount;
    }

    public String getFileName() {
        return fileName;
    }

    public int getStrategy() {
        return strategy;
    }

    public int getSubscriptType() {
        return subscriptType;
    }

    public boolean isZipResource() {
        // A plain text suffix test with no dot required, so both a.zip and a.7z count; a null or
        // empty URL is never a zip resource.
        return !TextUtils.isEmpty(packageUrl) && (packageUrl.endsWith("zip") || packageUrl.endsWith("7z"));
    }

    public String getResSuffix() {
        String[] strings = packageUrl.split("\\.");
        return strings.length > 0 ? strings[strings.length - 1] : "";
    }

    public final String getResPath() {
        // Final, so every subclass reads and checks files at the location chosen here.
        return isAssetResource() ? ResourcePaths.getAssetPath(this) : ResourcePaths.getDownloadPath(this);
    }

    public boolean isDownloading() {
        return !isAssetResource() && downloadStatus == STATUS_DOWNLOADING;
    }

    public boolean isDownloaded() {
        if (isAssetResource()) {
            return true;
        }

        // A directory needs at least one entry and a plain file a non-zero length; a missing path
        // is not downloaded.
        File file = new File(getResPath());
        if (file.exists()) {
            if (file.isDirectory()) {
                int length = file.list().length;
                return length > 0;
            } else {
                return file.length() > 0;
            }
        } else {
            return false;
        }
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void updateDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public boolean isAssetResource() {
        return isAssetResource;
    }

    public void setAssetResource(boolean mIsAssetResource) {
        isAssetResource = mIsAssetResource;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass is compared rather than instanceof, so a FilterResource never equals a plain
        // Resource with the same fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Resource resource = (Resource) o;
        // resourceCount, downloadStatus and the asset flag are left out of the comparison.
        return resourceType == resource.resourceType &&
                tipType == resource.tipType &&
                subscriptType == resource.subscriptType &&
                lockType == resource.lockType &&
                strategy == resource.strategy &&
                isRecommend == resource.isRecommend &&
                category == resource.category &&
                TextUtils.equals(description, resource.description) &&
                TextUtils.equals(iconUrl, resource.iconUrl) &&
                TextUtils.equals(packageUrl, resource.packageUrl) &&
                TextUtils.equals(fileName, resource.fileName);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the eleven fields equals compares, so equal resources always share a
        // hash.
        return Arrays.hashCode(new Object[]{resourceType, tipType, subscriptType, lockType, strategy,
                isRecommend, category, description, iconUrl, packageUrl, fileName});
    }

    public void setResourceType(int resourceType) {
        this.resourceType = resourceType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setLockType(int lockType) {
        this.lockType = lockType;
    }

    public void setIsRecommend(int isRecommend) {
        this.isRecommend = isRecommend;
    }

    public void setResourceCount(int resourceCount) {
        this.resourceCount = resourceCount;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setPackageUrl(String packageUrl) {
        this.packageUrl = packageUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setTipType(int tipType) {
        this.tipType = tipType;
    }

    public void setStrategy(int strategy) {
        this.strategy = strategy;
    }

    public void setSubscriptType(int subscriptType) {
        this.subscriptType = subscriptType;
    }
}
