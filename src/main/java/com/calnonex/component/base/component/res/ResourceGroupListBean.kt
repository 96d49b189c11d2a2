package com.calnonex.component.base.component.res

/**
 * 资源分类定义
 */
// 0: 免费
const val TEMPLATE_FOR_FREE = 0

// MV 分类
const val TEMPLATE_CATEGORY_MV = 100

/** The resource server's group list answer: code c (200 is success) and the groups. */
class ResourceGroupListBean {
    var c: Int = 0
    var m: String? = null
    var resourceGroupList: List<ResourceGroup> = emptyList()
}
