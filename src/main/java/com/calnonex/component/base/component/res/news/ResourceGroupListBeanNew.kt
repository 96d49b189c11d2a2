package com.calnonex.component.base.component.res.news

/** The resource server's category list answer: code c (200 is success) and the categories. */
class ResourceGroupListBeanNew {
    var c: Int = 0
    var m: String? = null
    var resourceCategoryList: List<Category> = emptyList()
}
