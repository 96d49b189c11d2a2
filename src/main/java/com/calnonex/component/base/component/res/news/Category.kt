package com.calnonex.component.base.component.res.news

import com.calnonex.component.base.component.res.ResourceGroup

/**
 * A category of remote resource groups.
 */
open class Category {
    var id: Int = 0
    var name: String? = null
    var groupList: MutableList<ResourceGroup> = mutableListOf()
}
