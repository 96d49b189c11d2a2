/*
 * Holds one home-page banner entry. Its fields carry the activity id, title, icon, image URLs,
 * category, shop id and detail type, and plain getters read them back. toString prints the entry
 * for logs.
 */
package com.cydelor.store.extension.model.info;

import java.io.Serializable;

public class ShopHomePageBanner implements Serializable {
    /**
     * The fields are public and mutable, so callers or a deserializer may write them directly as
     * well as through the getters.
     */
    public int actId = 0;
    public String actTitle;
    public String actIcon;
    public String imgUrl;
    public String detailImgUrl;
    public int category = 0;
    public int shopId = 0;
    public int detailType;

    public String getActIcon() {
        return actIcon;
    }

    public int getActId() {
        return actId;
    }

    public String getActTitle() {
        return actTitle;
    }

    public int getCategory() {
        return category;
    }

    public String getDetailImgUrl() {
        return detailImgUrl;
    }

    public int getDetailType() {
        return detailType;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public int getShopId() {
        return shopId;
    }

    @Override
    public String toString() {
        return "actId = " + actId
                + ", actTitle = " + actTitle
                + ", actIcon = "+ actIcon
                + ", imgUrl = "+ imgUrl
                + ", detailImgUrl = "+ detailImgUrl
                + ", category = "+ category
                + ", shopId = "+ shopId;
    }
}
