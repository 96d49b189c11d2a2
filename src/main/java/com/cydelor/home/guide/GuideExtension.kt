/*
 * Decides whether the style-selection guide should appear, and opens it. shouldShowGuideStyle
 * returns true only when the style switch is on, the selection screen has not been shown yet, and
 * a stored first-open time falls on an earlier calendar day. openStyleGuide sets the shown flag
 * before routing, so every later check returns false.
 */
package com.cydelor.home.guide

import android.app.Activity
import com.cydelor.base.AppConfigCache
import com.cydelor.base.RouterHelper
import com.cydelor.base.util.ARouterHelper
import com.cydelor.base.util.TimeUtils
import com.cydelor.common.utils.Logger2

class GuideExtension {
    companion object {

        fun shouldShowGuideStyle(): Boolean {
            val showGuideStyle = AppConfigCache.isSwitchGuideStyle
            val showSelected = AppConfigCache.isShowGuideStyleSelect
            Logger2.log("GuideExtension", "showGuideStyle: $showGuideStyle, $showSelected")
            if (!showGuideStyle || showSelected) return false
            val firstTime = AppConfigCache.getFirstOpenStyleTime(-1L)
            Logger2.log("GuideExtension", "Style first open: $firstTime")
            // The default of -1 stands for no stored time, so nothing shows until a time is saved;
            // a time from today also returns false.
            return firstTime > 0 && !TimeUtils.isSameDay(firstTime, System.currentTimeMillis())
        }

        fun openStyleGuide(activity: Activity, subscribe: Boolean = false) {
            AppConfigCache.isShowGuideStyleSelect = true
            val builder = RouterHelper.getInstance().build("/home/splashguidestyle")
                .withBoolean("style_intercept_subscribe", subscribe)
            ARouterHelper.navigateOptional(builder, activity, true)
        }
    }
}
