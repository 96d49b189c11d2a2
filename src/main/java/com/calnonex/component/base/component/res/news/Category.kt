package com.calnonex.component.base.component.res.news

/**
 * A category of remote resource groups.
 */
open class Category {
    var id: Int = 0
    var name: String? = null
}
