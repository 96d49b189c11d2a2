/*
 * Holds the data for one filter entry, or for a group header through FilterGroup. That data
 * includes preview and package URLs, package size, display and internal names, a default
 * intensity, a selection flag and a Filter loaded from local storage. FilterManager fills each
 * field from the remote resource data.
 */
package com.cydelor.edit.filter;

import com.cydelor.mediabridgelib.bean.Filter;

public class FilterItem {

    /**
     * Null when no package for resId exists in the filter directory at the time the item is built.
     */
    private Filter filter;
    private int resourceId;
    /**
     * Names both the download target file and the local filter path in FilterManager.
     */
    private int resId;
    private String previewUrl;
    private String packageUrl;
    private long packageSize;
    /**
     * displayName is the localized name, falling back to GroupNameUtils. internalName comes from
     * GroupNameUtils with its flag set to true.
     */
    private String displayName;
    private String internalName;
    /**
     * Set by FilterManager to the index of the enclosing group, for the group header and its
     * children alike.
     */
    private int position = 0;
    /**
     * Set to 0.75 by FilterManager unless the resource's extra JSON supplies a value.
     */
    private float intensity;

    private boolean selected = false;

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getInternalName() {
        return internalName;
    }

    public Filter getFilter() {
        return filter;
    }

    public float getIntensity() {
        return intensity;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getPackageSize() {
        return packageSize;
    }

    public String getPackageUrl() {
        return packageUrl;
    }

    public int getResId() {
        return resId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setPackageSize(long packageSize) {
        this.packageSize = packageSize;
    }

    public void setPackageUrl(String packageUrl) {
        this.packageUrl = packageUrl;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

}
