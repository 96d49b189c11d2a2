/*
 * A template offered by the shop: it keeps MakeupTemplate2's folder and availability logic and
 * adds the shop's titles, package URL, thumbnail URL and resource package, all set by the caller
 * after construction.
 */
package com.cydelor.beautyedit.makeup;

import android.content.Context;

import com.cydelor.store.extension.model.info.ShopResourcePackageV2;

/** A makeup template offered by the shop; it becomes available once downloaded. */
public class ShopTemplate extends MakeupTemplate2 {
    private String title;
    private String enTitle;
    private String packageUrl;
    private String thumbUrl;
    /**
     * TemplateLoader.download refuses a template whose package is null.
     */
    private ShopResourcePackageV2 resourcePackage;

    public ShopTemplate(Context context, String path) {
        super(context, path);
    }

    public void setTitle(String title) { this.title = title; }
    public void setEnTitle(String enTitle) { this.enTitle = enTitle; }
    public void setPackageUrl(String packageUrl) { this.packageUrl = packageUrl; }
    public String getPackageUrl() { return packageUrl; }
    public void setThumbUrl(String thumbUrl) { this.thumbUrl = thumbUrl; }
    public String getThumbUrl() { return thumbUrl; }
    public void setResourcePackage(ShopResourcePackageV2 pkg) { this.resourcePackage = pkg; }
    public ShopResourcePackageV2 getResourcePackage() { return resourcePackage; }

    @Override
    public String getName() {
        // Name order: enTitle, then title, then the config.json name or folder name; e.g. only
        // title set gives title.
        return enTitle != null ? enTitle : title != null ? title : super.getName();
    }
}
