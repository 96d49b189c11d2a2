/*
 * Carries the context, mask and background bitmaps, and mask color that BlurComponent reads when
 * it builds its view.
 */
package com.calnonex.component.blur

import android.content.Context
import android.graphics.Bitmap
import com.calnonex.component.base.blur.api.IBlurConfig

class BlurConfig(override var context: Context, override var maskBitmap: Bitmap, override var bgBitmap: Bitmap,
                 override var maskColor: Int)
    : IBlurConfig
