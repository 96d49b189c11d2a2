package com.cydelor.plutussdk

import android.widget.ImageView
import com.bumptech.glide.Glide

/** Loads the images of native ads (icons, covers) into their views. */
class AdImageLoader {
    fun load(view: ImageView, url: String?) {
        if (url.isNullOrEmpty()) return
        Glide.with(view).load(url).into(view)
    }
}
