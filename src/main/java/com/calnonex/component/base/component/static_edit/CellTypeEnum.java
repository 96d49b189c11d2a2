package com.calnonex.component.base.component.static_edit;

/**
 * The kinds of cells of a static template, by their view type name. A Java enum, so that callers
 * may use both getViewType() and the property form.
 */
public enum CellTypeEnum {
    FRONT("front"),
    BG("background"),
    FLOAT("float"),
    STATIC("static"),
    COPY("copy"),
    DYTEXT("dyText");

    private String viewType;

    CellTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
