/*
 * instantiateItem makes a fresh view for the page's type, attaches it to the container and only
 * then binds it. The view itself is the key that isViewFromObject matches and destroyItem removes.
 */
package com.melnetor.gallery.adapter

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/** A PagerAdapter whose pages are views made by view type and then bound by position. */
abstract class RecyclerViewPagerAdapter : PagerAdapter() {
    abstract fun getViewType(position: Int): Int
    abstract fun onCreateView(container: ViewGroup, viewType: Int): View
    abstract fun onBindView(position: Int, view: View)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = onCreateView(container, getViewType(position))
        (view.parent as? ViewGroup)?.removeView(view)
        // The view was detached just above if needed, because addView throws when a view still has
        // another parent.
        container.addView(view)
        onBindView(position, view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj
}
