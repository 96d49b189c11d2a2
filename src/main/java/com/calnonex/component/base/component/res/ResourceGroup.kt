package com.calnonex.component.base.component.res

/**
 * A group of remote resources of one type, as the resource server lists them.
 */
open class ResourceGroup {
    var id: Int = 0
    var groupName: String? = null
    /** The group's cover image. */
    var smallImgUrl: String? = null
    var resourceList: MutableList<RemoteResource> = mutableListOf()
}
