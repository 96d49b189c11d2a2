package com.melnetor.gallery.version2

import android.view.View

/** Told when a gallery tab is tapped. */
fun interface TabCallBack {
    fun onTabClick(view: View?, position: Int)
}
