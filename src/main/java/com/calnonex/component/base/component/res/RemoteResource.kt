package com.calnonex.component.base.component.res

/**
 * One downloadable resource of a group as the resource server lists it; origin tells where the
 * listed copy came from ("REMOTE" for the server's list).
 */
class RemoteResource {
    var id: Int = 0
    var resId: Int = 0
    var resShowName: String? = null
    var v1PreviewUrl: String? = null
    var packageUrl: String? = null
    var packageSize: Long = 0
    var chargeLevel: String? = null
    var extra: String? = null
    var origin: String? = null
}
