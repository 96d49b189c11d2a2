/*
 * Extends the banner with its own banner URL, title, description, id, resource and tip type, held
 * in package-private fields behind getters and setters. Title and description are stored raw. They
 * pass through ResourceTextHelper.resolveText each time they are read, so a getter does not simply
 * return what its setter stored.
 */
package com.cydelor.store.extension.model.info;

import com.cydelor.store.util.ResourceTextHelper;

public class ShopHomePageBannerV2 extends ShopHomePageBanner {

    String bannerUrl;
    String title;
    String description;
    int id;
    int resource;
    int tipType;

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getDescription() {
        return ResourceTextHelper.resolveText(description);
    }

    public int getId() {
        return id;
    }

    public int getResource() {
        return resource;
    }

    public int getTipType() {
        return tipType;
    }

    /**
     * Resolution happens on every read rather than on set, so changing the raw title later changes
     * what this returns.
     */
    public String getTitle() {
        return ResourceTextHelper.resolveText(title);
    }

    public void setBannerUrl(String url) {
        this.bannerUrl = url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    public void setTipType(int tipType) {
        this.tipType = tipType;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
