package com.cydelor.editor

/** Names the drawable an editor's resource list shows for an item. */
interface DrawableProvider {
    fun getDrawableRes(position: Int, resourceData: ResourceData): Int
}
