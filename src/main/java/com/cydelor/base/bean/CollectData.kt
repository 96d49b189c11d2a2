package com.cydelor.base.bean

/** The ids of the templates the user collected, as kept in the preferences. */
data class CollectData(var resids: MutableSet<Int>? = null)
