package com.melnetor.gallery.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** The picture of a gallery cell; a selected one is drawn dimmed. */
class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {
    fun setSelect(select: Boolean) {
        isSelected = select
        alpha = if (select) 0.6f else 1f
    }
}
