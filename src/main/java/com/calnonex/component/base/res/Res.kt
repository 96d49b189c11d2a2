package com.calnonex.component.base.res

/**
 * A downloaded effect resource (makeup, filter ...): its name, its path on disk and its type.
 */
open class Res(var name: String = "", var path: String = "", var type: Int = 0)
