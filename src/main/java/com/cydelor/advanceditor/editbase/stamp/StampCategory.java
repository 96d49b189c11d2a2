/*
 * A stamp category whose stamps are the picture files in its folder mRoot, listed again on every
 * getStamps call. Its name starts as the folder's last path part and can be replaced; shop ("yun")
 * categories also carry a resId, thumbnail and package URLs and a shop event. Both validity checks
 * come from that listing, so an empty folder means the pictures are not there yet.
 */
package com.cydelor.advanceditor.editbase.stamp;

import android.content.Context;

import com.cydelor.common.resource.ResourceDownloadEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A stamp category: the pictures in its folder (mRoot). Shop ("yun") categories are downloaded
 * into that folder first.
 */
public class StampCategory {
    public String mRoot;
    protected final Context context;
    private String name;
    private int resId;
    private boolean yunStamp;
    private String thumbNetUrl;
    private String packageNetUrl;
    private ResourceDownloadEvent shopResource;

    public StampCategory(Context context, String root) {
        this.context = context;
        // A null root becomes "", so later File calls never get null and the name is then "".
        this.mRoot = root == null ? "" : root;
        this.name = new File(mRoot).getName();
    }

    public List<Stamp> getStamps() {
        List<Stamp> stamps = new ArrayList<>();
        // Matching is case-insensitive: "Heart.PNG" is kept, while "thumb.png" and "Thumb_1.jpg"
        // are skipped as thumbnails.
        File[] files = new File(mRoot).listFiles((dir, n) -> {
            String l = n.toLowerCase();
            return !l.startsWith("thumb") && (l.endsWith(".png") || l.endsWith(".jpg") || l.endsWith(".webp"));
        });
        // listFiles gives null for a missing folder, which yields an empty list.
        if (files != null) {
            // Sorting by path keeps the stamp order stable between calls.
            Arrays.sort(files);
            for (File f : files) {
                stamps.add(new Stamp(f.getAbsolutePath()));
            }
        }
        return stamps;
    }

    /** True when the folder holds no stamp yet, so the category must be downloaded. */
    public boolean isLocalStampsInvalid() {
        // Rescans the folder on every call.
        return getStamps().isEmpty();
    }

    /** True when a downloaded shop category lost its pictures and must be fetched again. */
    public boolean isNeedUpdate(Context context, int resId) {
        // True only for a yun category with a package URL whose folder has no picture.
        return yunStamp && packageNetUrl != null && isLocalStampsInvalid();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public int getShopType() {
        // 0 when no shop event has been set.
        return shopResource != null ? shopResource.getShoptype() : 0;
    }

    public boolean isYunStamp() {
        return yunStamp;
    }

    public void setYunStamp(boolean yunStamp) {
        this.yunStamp = yunStamp;
    }

    public String getThumbNetUrl() {
        return thumbNetUrl;
    }

    public void setThumbNetUrl(String thumbNetUrl) {
        this.thumbNetUrl = thumbNetUrl;
    }

    public String getPackageNetUrl() {
        return packageNetUrl;
    }

    public void setPackageNetUrl(String packageNetUrl) {
        this.packageNetUrl = packageNetUrl;
    }

    public void setShopResourcePackageV2(ResourceDownloadEvent shopResource) {
        this.shopResource = shopResource;
    }
}
