// Stand-in for the inpaint SDK's edit view (com.cydelor.inpaint.InpaintView) and its listener type.
package com.cydelor.inpaint

import android.content.Context
import android.view.View

open class InpaintView(context: Context) : View(context) {
    interface InpaintListener {
        fun onInpaintFinish(success: Boolean)
    }
}
