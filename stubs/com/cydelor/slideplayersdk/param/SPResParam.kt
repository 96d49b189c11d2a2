// Stand-in for the slide player SDK's resource replacement parameter (com.cydelor.slideplayersdk.param.SPResParam).
package com.cydelor.slideplayersdk.param

/** A resource that replaces the one of a layer; resType tells its kind. */
open class SPResParam {
    var layerId: Int = -1
    var resPath: String? = null
    var resType: String? = null
}
