/*
 * An image view that scales its drawable uniformly so that it fills the view's width, anchored at
 * the top left. For example, a 1080-wide drawable in a 540-wide view is scaled by 0.5 on both
 * axes. The height follows the same ratio, so the image can be cropped or leave space at the
 * bottom.
 */
package com.cydelor.home.main.view

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

class HomeTemplatesBackground @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val matrix = Matrix()

    init {
        // Android applies imageMatrix only when the scale type is MATRIX.
        scaleType = ImageView.ScaleType.MATRIX
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw || h != oldh) {
            val drawable = drawable ?: return
            // This check prevents division by zero when the drawable has no intrinsic width.
            if (drawable.intrinsicWidth <= 0) return
            matrix.reset()
            matrix.postScale(
                w.toFloat() / drawable.intrinsicWidth,
                w.toFloat() / drawable.intrinsicWidth,
            )
            imageMatrix = matrix
        }
    }
}
