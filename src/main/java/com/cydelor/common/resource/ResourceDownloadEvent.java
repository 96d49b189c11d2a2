package com.cydelor.common.resource;

import com.cydelor.advanceditor.editbase.base.ResourceInfo;

/**
 * A shop package as the editor sees it, posted on the event bus when its state changes (state 2:
 * bought or unlocked). The type is the package's shop type; the suffix keys its unlock flag.
 */
public class ResourceDownloadEvent<T> extends ResourceInfo<T> {
    private final int resId;
    private final int tipType;
    private final int recommended;
    private int state;
    private String productId;
    private String description;
    private int shopTipType;
    private String detailImgUrl;
    public String title;

    public ResourceDownloadEvent(int id, int shoptype, int tipType, int recommended, int category) {
        super(category, null);
        this.resId = id;
        this.tipType = tipType;
        this.recommended = recommended;
        setShoptype(shoptype);
    }

    public int getResId() { return resId; }

    /** The part of the unlock key after the id: "_" and the lower-case event name. */
    public String getSuffix() {
        return getEventname() == null ? "" : "_" + getEventname().toLowerCase(java.util.Locale.ROOT);
    }

    /** The category of the package (4 filter, 7 sticker ...). */
    public int getType() { return getCategory(); }
    public int getTipType() { return tipType; }
    public int getRecommended() { return recommended; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public int getShopTipType() { return shopTipType; }
    public void setShopTipType(int shopTipType) { this.shopTipType = shopTipType; }
    public String getDetailImgUrl() { return detailImgUrl; }
    public void setDetailImgUrl(String detailImgUrl) { this.detailImgUrl = detailImgUrl; }

    @Override
    public String getTitle() { return title; }

    public void setName(String name) { setResourceName(name); }

    public void setEventName(String name) {
        setEventname(name);
        setResourceName(name);
    }

    public void setImgUrl(String url) { setImgurl(url); }
    public void setThumbUrl(String url) { setThumburl(url); }
    public void setPackageUrl(String url) { setPackageurl(url); }

    @Override
    public ResourceDownloadEvent<T> setAction(int action) {
        super.setAction(action);
        return this;
    }
}
