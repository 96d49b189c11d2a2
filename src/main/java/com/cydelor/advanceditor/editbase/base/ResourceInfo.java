/*
 * Describes one resource for the editor views. The category and payload are given at construction,
 * and shop details such as type, action, status, title and image or package URLs are filled in
 * later. Name and event name both start as the payload's toString text, or null for a null
 * payload, and change independently afterwards. setResourceName and setAction return this so they
 * can be chained; the other setters return nothing.
 */
package com.cydelor.advanceditor.editbase.base;

/**
 * A paid or downloadable resource that an editor view uses: its category (4 filter, 7 sticker,
 * 12 font, 16 makeup ...), its name and, once known, its shop package details.
 */
public class ResourceInfo<T> {
    /**
     * Final, so the category cannot change after construction. The payload has a getter but no
     * setter.
     */
    private final int category;
    private T data;
    private String resourceName;
    private int shoptype;
    private int action;
    private int status;
    private String eventname;
    private String title;
    private String imgurl;
    private String indexImgUrl;
    private String packageurl;
    private String thumburl;

    public ResourceInfo(int category, T data) {
        this.category = category;
        this.data = data;
        // A payload whose toString gives "heart" starts both resourceName and eventname as
        // "heart".
        this.resourceName = data != null ? data.toString() : null;
        // Copies the starting name only, so a later setResourceName leaves eventname as it was.
        this.eventname = resourceName;
    }

    public int getCategory() { return category; }
    public T getData() { return data; }
    public String getResourceName() { return resourceName; }
    /**
     * Returns this, allowing chains such as new ResourceInfo<>(7,
     * item).setResourceName(n).setAction(a).
     */
    public ResourceInfo<T> setResourceName(String resourceName) { this.resourceName = resourceName; return this; }
    public int getShoptype() { return shoptype; }
    public void setShoptype(int shoptype) { this.shoptype = shoptype; }
    public int getAction() { return action; }
    public ResourceInfo<T> setAction(int action) { this.action = action; return this; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public String getEventname() { return eventname; }
    public void setEventname(String eventname) { this.eventname = eventname; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getImgurl() { return imgurl; }
    public void setImgurl(String imgurl) { this.imgurl = imgurl; }
    public String getIndexImgUrl() { return indexImgUrl; }
    public void setIndexImgUrl(String indexImgUrl) { this.indexImgUrl = indexImgUrl; }
    public String getPackageurl() { return packageurl; }
    public void setPackageurl(String packageurl) { this.packageurl = packageurl; }
    public String getThumburl() { return thumburl; }
    public void setThumburl(String thumburl) { this.thumburl = thumburl; }
}
