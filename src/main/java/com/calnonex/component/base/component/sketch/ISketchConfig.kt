package com.calnonex.component.base.component.sketch

import android.graphics.Bitmap
import com.calnonex.component.base.EffectConfig

/**
 * Set-up of the sketch component: beside the one-pixel container, source and decrypt flag, the
 * effect bitmap and whether the border shows at first.
 */
interface ISketchConfig : EffectConfig {
    var effect: Bitmap?
    var defaultBorder: Boolean
}
