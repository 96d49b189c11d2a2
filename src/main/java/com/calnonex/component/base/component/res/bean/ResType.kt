package com.calnonex.component.base.component.res.bean

/**
 * The kinds of component resources, by the type id the resource server and the local resource
 * folders use (fonts are kept under type 3).
 */
enum class ResType(val id: Int) {
    FILTER(1),
    FLOAT(2),
    FONT(3);
}
