package com.calnonex.component.base.component.res

/**
 * A resource registered from the app's assets: its type, name and path.
 */
class LocalResource(var resTypeId: Int = 0, var name: String = "", var path: String = "")
