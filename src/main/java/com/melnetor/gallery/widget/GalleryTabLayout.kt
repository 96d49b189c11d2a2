package com.melnetor.gallery.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.material.tabs.TabLayout

/**
 * The gallery's tab strip. A tapped tab is first handed to the tab callback, which answers whether
 * the tab may be selected.
 */
class GalleryTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TabLayout(context, attrs) {
    private var tabCallBack: ((View?, Int) -> Boolean)? = null

    fun setTabCallBack(callback: (View?, Int) -> Boolean) {
        tabCallBack = callback
    }

    override fun selectTab(tab: Tab?, updateIndicator: Boolean) {
        val callback = tabCallBack
        if (tab != null && tab.position != selectedTabPosition && callback != null &&
            !callback.invoke(tab.view, tab.position)
        ) {
            return
        }
        super.selectTab(tab, updateIndicator)
    }
}
