/*
 * Launches a route from an Activity after first putting the caller's routing info into the route
 * as the extra "current_page_arouter". Each public method calls putPageInfo before it navigates.
 * If the activity is not an ImmersionCallback, an error is logged and the route still runs without
 * that extra. The transition variants call overrideOpenTransition after the navigation call, using
 * animation ids from TaskCacheManager. startForResult and navigateForResult just forward to
 * navigate.
 */
package com.cydelor.base.util

import android.app.Activity
import callback.RouteCallback
import router.TaskCacheManager
import com.cydelor.common.utils.Logger2
import immersion.ImmersionCallback
import route.RouteBuilder

object ARouterHelper {


    private fun putPageInfo(build: RouteBuilder, activity: Activity) {
        if (activity is ImmersionCallback) {
            build.putExtra("current_page_arouter", activity.getRouterInfo())
        } else {
            Logger2.error(
                "ARouter",
                "Use ARouter, you current page mast implement ARouterInfoLoader $activity"
            )
        }
    }

    @JvmStatic
    fun navigate(build: RouteBuilder, activity: Activity, requestCode: Int = -1) {
        // The default requestCode of -1 goes unchanged to navigateForResult, and no transition is
        // set.
        putPageInfo(build, activity)
        build.navigateForResult(activity, requestCode)
    }

    @JvmStatic
    fun startForResult(build: RouteBuilder, activity: Activity, requestCode: Int) = navigate(build, activity, requestCode)

    @JvmStatic
    fun navigateForResult(build: RouteBuilder, activity: Activity, requestCode: Int) = navigate(build, activity, requestCode)

    /** Opens the subscription page; a purchase comes back through the VIP change event. */
    @JvmStatic
    fun startSubscribe(build: RouteBuilder, activity: Activity) {
        putPageInfo(build, activity)
        // Uses plain navigate with no request code and sets no transition animation.
        build.navigate(activity)
    }

    /**
     * 打开activity并设置转场动画
     */
    @JvmStatic
    fun navigateWithTransition(build: RouteBuilder, activity: Activity, requestCode: Int) {
        putPageInfo(build, activity)
        build.navigateForResult(activity, requestCode)
        // The animation override comes after the navigation call so that it applies to the launch
        // just started; navigateWithSlide follows the same order with the side animations.
        activity.overrideOpenTransition(
            TaskCacheManager.enterAnim,
            TaskCacheManager.exitAnim
        )
    }


    /**
     * 打开activity并设置侧滑转场动画
     */
    @JvmStatic
    fun navigateWithSlide(build: RouteBuilder, activity: Activity, requestCode: Int) {
        putPageInfo(build, activity)
        build.navigateForResult(activity, requestCode)
        activity.overrideOpenTransition(
            TaskCacheManager.sideEnterAnim,
            TaskCacheManager.sideExitAnim
        )
    }

    /**
     * 打开activity，可选在到达后关闭当前页面
     */
    @JvmStatic
    fun navigateOptional(
        build: RouteBuilder,
        activity: Activity,
        withCallback: Boolean = false,
        alternateTransition: Boolean = false,
    ) {
        putPageInfo(build, activity)
        if (withCallback) {
            // The current activity is finished only in onArrival; onError, onStart and onInterrupt
            // are empty, so a failed or interrupted route leaves the current page open.
            build.navigateWithCallback(activity, object : RouteCallback {
                override fun onError(builder: RouteBuilder?, exception: Throwable) {
                }

                override fun onStart(builder: RouteBuilder?) {
                }

                override fun onArrival(builder: RouteBuilder?) {
                    activity.finish()
                }

                override fun onInterrupt(builder: RouteBuilder?) {
                }

            })
        } else {
            build.navigate(activity)
        }

        // A transition is set in both branches, after navigation; the flag only picks between the
        // alt pair and the default enter/exit pair.
        if (alternateTransition) {
            activity.overrideOpenTransition(
                TaskCacheManager.altEnterAnim,
                TaskCacheManager.altExitAnim
            )
        } else {
            activity.overrideOpenTransition(
                TaskCacheManager.enterAnim,
                TaskCacheManager.exitAnim
            )
        }
    }


}
