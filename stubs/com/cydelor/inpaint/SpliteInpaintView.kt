// Stand-in for the inpaint SDK's split edit view (com.cydelor.inpaint.SpliteInpaintView).
package com.cydelor.inpaint

import android.content.Context

class SpliteInpaintView(context: Context) : InpaintView(context)
