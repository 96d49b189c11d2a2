/*
 * Pop-up view built on BasePopView that lazily reads a 14dp dimension in pixels from the context's
 * resources.
 */
package com.cydelor.base.popwindow

import android.content.Context
import com.cydelor.base.BaseDimens
import com.cydelor.base.view.BasePopView

class CustomPopWindow(private val context: Context) :BasePopView() {

    private val dp14 by lazy {
        context.resources.getDimensionPixelOffset(BaseDimens.dp_14)
    }

    companion object

}
