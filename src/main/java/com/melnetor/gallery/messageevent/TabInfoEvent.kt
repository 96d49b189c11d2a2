package com.melnetor.gallery.messageevent

/** A gallery tab came into view. */
class TabInfoEvent(private val tabType: Int) : ITabInfo {
    override fun getTabType(): Int = tabType

    override fun getTabName(): String = when (tabType) {
        1 -> "video"
        2 -> "portraits"
        else -> "photo"
    }
}
