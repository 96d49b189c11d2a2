/*
 * Image view that skips the whole draw when its drawable is a BitmapDrawable whose bitmap is null
 * or recycled. Any other drawable draws normally.
 */
package com.cydelor.editor.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class SafeImageView : AppCompatImageView {

    constructor(ctx: Context) : super(ctx)

    constructor(ctx: Context, attr: AttributeSet?) : super(ctx, attr)

    constructor(ctx: Context, attr: AttributeSet?, defStyle: Int) : super(ctx, attr, defStyle)

    override fun onDraw(canvas: Canvas) {
        if (drawable is BitmapDrawable) {
            // Canvas throws when asked to draw a recycled bitmap, so returning here avoids that
            // exception.
            if ((drawable as BitmapDrawable).bitmap == null
                || (drawable as BitmapDrawable).bitmap.isRecycled()
            ) {
                return
            }
        }

        super.onDraw(canvas)
    }
}
