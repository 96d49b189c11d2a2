package com.calnonex.component.base.res

/**
 * A downloaded effect resource (makeup, filter ...): its name, its path on disk and its type (the makeup part, e.g. "lipstick").
 */
open class Res(var name: String = "", var path: String = "", var type: String = "")
