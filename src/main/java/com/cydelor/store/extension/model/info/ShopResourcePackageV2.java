/*
 * Models one downloadable shop resource package, keeping most string fields URL-encoded and
 * decoding them only in getters. The image and package getters also pass through
 * getTransformedUrl, which expands relative paths against the static resource host.
 * getResourceInfo copies the decoded values into a ResourceDownloadEvent. equals and hashCode
 * identify a package by id in category 9 and by event name otherwise. initDefaultValues turns an
 * instance into an empty placeholder that isDefaultType then reports.
 */
package com.cydelor.store.extension.model.info;

import android.text.TextUtils;

import com.cydelor.base.net.LocalHostConfig;
import com.cydelor.common.resource.ResourceDownloadEvent;
import com.cydelor.store.TitleTranslator;
import com.cydelor.store.util.ResourceTextHelper;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

public class ShopResourcePackageV2 implements Serializable {

    /**
     * Set only by initDefaultValues and read only by isDefaultType.
     */
    boolean defaultValue = false;
    int id;
    /**
     * Shop type code. isResourceLocked tests for 1, isResourceVideo for 2 and
     * isResourceConsumption for 3. It is also the second constructor argument of the
     * ResourceDownloadEvent.
     */
    int shoptype;
    String eventname;
    String title;
    String description;
    int shopTipType;
    /**
     * A value of 1 makes isHotTag true and 2 makes isNewTag true; any other value sets neither.
     */
    int tipType;
    int category;
    String indexImgUrl;
    /**
     * Stored as an int. isRecommended treats only 1 as true, while getRecommended returns the raw
     * value.
     */
    int isRecommended;
    int featureId;
    int status;
    String imgurl;
    String thumburl;
    String packageurl;
    String detailImgUrl;
    List<StickInfo> stickerThumbList;

    int imgResourceId;
    private boolean isShowTargetMask = false;

    String productId;

    // Relative "shop/" and "package/" paths are resolved against the static resource host.
    public static String getTransformedUrl(String imgUrl) {
        // Null or empty input is returned unchanged. Any other string without one of the two
        // prefixes, such as an absolute URL, also passes through untouched.
        if (TextUtils.isEmpty(imgUrl)) {
            return imgUrl;
        } else {
            return
                    imgUrl.startsWith("shop/") || imgUrl.startsWith("package/")
                            ? LocalHostConfig.INSTANCE.resolve("http://statics.resource.example/") + imgUrl
                            : imgUrl;
        }
    }

    /**
     * The receiver's category picks the rule: in category 9 two packages match by id, otherwise by
     * URL-decoded event name. TextUtils.equals counts two null names as equal. It must stay in
     * step with hashCode, which splits on category the same way.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (category == 9) {
            return getId() == ((ShopResourcePackageV2) obj).getId();
        } else {
            return TextUtils.equals(getEventname(), ((ShopResourcePackageV2) obj).getEventname());
        }
    }

    @Override
    public int hashCode() {
        // Mirrors equals. Category 9 hashes the id, and other categories hash the decoded event
        // name, with 0 for a null name, so packages that compare equal give equal hashes.
        if (category == 9) {
            return id;
        }
        String name = getEventname();
        return name != null ? name.hashCode() : 0;
    }

    public int getCategory() {
        return category;
    }

    /**
     * Like the other string getters here, null stays null. URLDecoder.decode turns %xx escapes and
     * '+' into characters using the platform default charset; for example "a+b%21" becomes "a b!".
     */
    public String getDescription() {
        return description != null ? URLDecoder.decode(description) : null;
    }

    public String getDetailImgUrl() {
        return detailImgUrl != null ? getTransformedUrl(URLDecoder.decode(detailImgUrl)) : null;
    }

    /**
     * Decodes the raw title and asks TitleTranslator for its English text. getTitle differs: it
     * resolves the raw title through ResourceTextHelper without URL decoding.
     */
    public String getENTitle() {
        return title != null ? new TitleTranslator(URLDecoder.decode(title)).getText(Locale.ENGLISH) : null;
    }

    public String getEventname() {
        return eventname != null ? URLDecoder.decode(eventname) : null;
    }

    public int getFeatureId() {
        return featureId;
    }

    public int getId() {
        return id;
    }

    public int getImgResourceId() {
        return imgResourceId;
    }

    public String getImgurl() {
        return imgurl != null ? getTransformedUrl(URLDecoder.decode(imgurl)) : null;
    }

    public String getIndexImgUrl() {
        return indexImgUrl != null ? getTransformedUrl(URLDecoder.decode(indexImgUrl)) : null;
    }

    public String getPackageurl() {
        return packageurl != null ? getTransformedUrl(URLDecoder.decode(packageurl)) : null;
    }

    public int getRecommended() {
        return isRecommended;
    }

    /**
     * Builds the event from the raw id, shoptype, tipType, isRecommended and category. The rest is
     * copied through the getters, so text arrives decoded and URLs arrive decoded and
     * host-expanded. title alone is copied raw, bypassing both decoding and ResourceTextHelper.
     */
    public ResourceDownloadEvent getResourceInfo() {
        ResourceDownloadEvent stickerResource =
                new ResourceDownloadEvent<>(
                        id,
                        shoptype,
                        tipType,
                        isRecommended,
                        category);

        stickerResource.setProductId(getProductId());
        stickerResource.setEventName(getEventname());
        stickerResource.title = title;
        stickerResource.setDescription(getDescription());
        stickerResource.setShopTipType(getShopTipType());
        stickerResource.setIndexImgUrl(getIndexImgUrl());
        stickerResource.setImgUrl(getImgurl());
        stickerResource.setThumbUrl(getThumburl());
        stickerResource.setPackageUrl(getPackageurl());
        stickerResource.setDetailImgUrl(getDetailImgUrl());

        return stickerResource;
    }

    public int getShopTipType() {
        return shopTipType;
    }

    public int getShoptype() {
        return shoptype;
    }

    public int getStatus() {
        return status;
    }

    public List<StickInfo> getStickerThumbList() {
        return stickerThumbList;
    }

    public String getThumburl() {
        return thumburl != null ? getTransformedUrl(URLDecoder.decode(thumburl)) : null;
    }

    public int getTipType() {
        return tipType;
    }

    public String getTitle() {
        return ResourceTextHelper.resolveText(title);
    }

    /**
     * Sets title, event name, description and the package, thumb, image and index image URLs to
     * empty strings, and marks the instance so isDefaultType returns true. Numeric fields and
     * detailImgUrl keep their values.
     */
    public void initDefaultValues() {
        defaultValue = true;
        description = "";
        packageurl = "";
        thumburl = "";
        imgurl = "";
        indexImgUrl = "";
        description = "";
        title = "";
        eventname = "";
    }

    public boolean isDefaultType() {
        return defaultValue;
    }

    public boolean isHotTag() {
        return tipType == 1;
    }

    public boolean isNewTag() {
        return tipType == 2;
    }

    public boolean isRecommended() {
        return isRecommended == 1;
    }

    public boolean isResourceConsumption() {
        return shoptype == 3;
    }

    public boolean isResourceLocked() {
        return shoptype == 1;
    }

    public boolean isResourceVideo() {
        return shoptype == 2;
    }

    public boolean isShowTargetMask() {
        return isShowTargetMask;
    }

    public void setCategory(int categoryValue) {
        category = categoryValue;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDetailImgUrl(String detailImgUrl) {
        this.detailImgUrl = detailImgUrl;
    }

    public void setEventName(String eventname) {
        this.eventname = eventname;
    }

    public void setFeatureId(int featureId) {
        this.featureId = featureId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImgResourceId(int imgResourceId) {
        this.imgResourceId = imgResourceId;
    }

    public void setImgUrl(String imgurl) {
        this.imgurl = imgurl;
    }

    public void setIndexImgUrl(String indexImgUrl) {
        this.indexImgUrl = indexImgUrl;
    }

    public void setIsRecommend(int isRecommend) {
        this.isRecommended = isRecommend;
    }

    public void setPackageUrl(String payUrl) {
        this.packageurl = payUrl;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setShopTipType(int shopTipType) {
        this.shopTipType = shopTipType;
    }

    public void setShopType(int shopType) {
        this.shoptype = shopType;
    }

    public void setShowTargetMask(boolean isShowTargetMask) {
        this.isShowTargetMask = isShowTargetMask;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumburl = thumbUrl;
    }

    public void setTipType(int newTag) {
        this.tipType = newTag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Prints the stored fields as they are, still URL-encoded and not host-expanded. The sticker
     * list appears only as its size, or "null" when it is absent.
     */
    @Override
    public String toString() {
        return "id = " + id + "， shoptype = " + shoptype + ", eventname = " + eventname + ", title = " + title
                + ", description = " + description + ", tipType = " + tipType + ", indexImgUrl = " + indexImgUrl
                + ", imgurl = " + imgurl + ", thumburl = " + thumburl
                + ", packageurl = " + packageurl + ", detailImagUrl = " + detailImgUrl + ", stickerThumbList = "
                + (stickerThumbList == null ? "null" : stickerThumbList.size());
    }

    public String getProductId() {
        return "effects_package_001";
    }
}
