package com.calnonex.component.base.component.res.bean

/** The resource types of the resource server; id is the type id the server and the folders use. */
enum class ResType(val id: Int) {
    FILTER(1),
    FONT(2),
    FLOAT(3),
}
