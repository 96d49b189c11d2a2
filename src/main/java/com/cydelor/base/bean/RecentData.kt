package com.cydelor.base.bean

/**
 * The ids of the templates the user made lately, newest first, as kept in the app config.
 */
data class RecentData(var resids: MutableSet<Int>? = null)
