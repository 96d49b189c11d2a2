/*
 * Adds openScanCodePage, which takes an Activity, to BitmapPoolHolder.
 */
package com.calnonex.component.base.component.test

import android.app.Activity
import com.calnonex.component.base.BitmapPoolHolder

interface ITestComponent : BitmapPoolHolder {

    fun openScanCodePage(activity: Activity)
}
