/*
 * Adds view helpers: a global layout listener that runs once, and attaching the melleZa
 * component's view into a given parent at full width and height.
 */
package com.cydelor.edit

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.calnonex.component.base.component.static_edit.IMelleZaComponent

inline fun View.addGlobalLayoutOnce(listener: Runnable) {
    return viewTreeObserver.addOnGlobalLayoutListener(object :
        ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The listener removes itself before running, so it fires only on the first layout
            // pass.
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            listener.run()
        }
    })
}

inline fun IMelleZaComponent.attachMelleZaView(parent: ViewGroup, failure: (Exception) -> Unit) {
    // Nothing happens when the component has no view.
    getMelleZaView()?.run {
        val lp = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        try {
            // The view is detached from any current parent first, because addView rejects a view
            // that already has one; an IllegalStateException goes to failure instead of
            // propagating.
            if (this.parent is ViewGroup) {
                (this.parent as ViewGroup).removeView(this)
            }
            parent.addView(this, lp)
        } catch (e: IllegalStateException) {
            failure(e)
        }
        // A layout is requested even when attaching failed.
        requestLayout()
    }
}
