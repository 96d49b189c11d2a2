package com.cydelor.base.bean

/**
 * The ids of the templates the user disliked, as kept in the app config.
 */
data class DislikeData(val dislikeIds: Set<Int>)
