/*
 * Inpaint settings that supply a brush size, paint, mask and cover colors, and an Android Context.
 */
package com.calnonex.component.base.component.inpaint

import android.content.Context

interface IInpaintConfig {
    var paintSize: Float
    var paintColor: Int
    var maskColor: Int
    var coverColor: Int
    var context: Context
}
