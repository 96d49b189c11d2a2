/*
 * Extends FilterItem with a list of child items and an expanded flag, which starts as false.
 * FilterManager fills it once for each remote resource group.
 */
package com.cydelor.edit.filter;

import java.util.List;

public class FilterGroup extends FilterItem {

    private List<FilterItem> children;
    private boolean expanded = false;

    public List<FilterItem> getChildren() {
        return children;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setChildren(List<FilterItem> children) {
        this.children = children;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

}
