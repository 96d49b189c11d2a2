// Stand-in for the codec SDK's watermark (com.cydelor.codecsdk.bean.GxWatermark).
package com.cydelor.codecsdk.bean

import android.graphics.Bitmap
import android.graphics.RectF

class GxWatermark(val bitmap: Bitmap?, val region: RectF?)
