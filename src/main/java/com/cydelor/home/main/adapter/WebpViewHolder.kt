package com.cydelor.home.main.adapter

import android.widget.ImageView

/**
 * A holder whose image can play an animated (webp) thumbnail.
 */
internal interface WebpViewHolder {
    fun webpView(): ImageView
}
