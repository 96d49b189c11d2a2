package com.cydelor.base.bean

/** The answer of the update check. */
data class UpdateVersionBean(val information: UpdateInformation?)

/** An offered app update. */
data class UpdateInformation(
    val versionCode: Int = 0,
    val versionName: String? = null,
    val content: String? = null,
    val forceUpdate: Boolean = false,
    val url: String? = null
)
