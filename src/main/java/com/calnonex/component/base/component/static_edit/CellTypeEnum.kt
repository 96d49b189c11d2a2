/*
 * Lists the cell kinds, each carrying the viewType string that IStaticCellView.viewType holds.
 */
package com.calnonex.component.base.component.static_edit

enum class CellTypeEnum(var viewType: String) {
    FRONT("front"),
    BG("background"),
    FLOAT("float"),
    STATIC("static"),
    COPY("copy"),
    DYTEXT("dyText")

}
