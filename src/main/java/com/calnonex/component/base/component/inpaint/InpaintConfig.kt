/*
 * Implements IInpaintConfig as a mutable context, paint, cover and mask colors, and paint size.
 */
package com.calnonex.component.base.component.inpaint

import android.content.Context

class InpaintConfig(
    override var context: Context,
    override var paintColor: Int,
    override var coverColor: Int,
    override var maskColor: Int,
    override var paintSize: Float
) : IInpaintConfig {

}
