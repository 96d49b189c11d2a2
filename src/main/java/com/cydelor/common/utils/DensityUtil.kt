package com.cydelor.common.utils

import android.content.Context

/** Unit conversion and thread helpers of the photo-editor views; the same rules as DensityUtils. */
object DensityUtil {
    @JvmStatic fun dp2px(context: Context, dp: Float): Int = DensityUtils.dp2px(context, dp)
    @JvmStatic fun dp2px(context: Context, dp: Int): Int = DensityUtils.dp2px(context, dp.toFloat())
    @JvmStatic fun dip2px(context: Context, dp: Float): Int = DensityUtils.dp2px(context, dp)
    @JvmStatic fun dpToPx(context: Context, dp: Float): Int = DensityUtils.dp2px(context, dp)
    @JvmStatic fun toPx(context: Context, dp: Float): Int = DensityUtils.dp2px(context, dp)
    @JvmStatic fun spToPx(context: Context, sp: Float): Float = DensityUtils.sp2px(context, sp)
    @JvmStatic fun getScreenWidth(context: Context): Int = DensityUtils.getScreenWidth(context)
    @JvmStatic fun runOnMainThread(task: Runnable) = DensityUtils.runOnMainThread(task)
    @JvmStatic fun runOnUiThread(task: Runnable) = DensityUtils.runOnMainThread(task)
    /** The sticker menu's download results, which update its views, run on the main thread. */
    @JvmStatic fun run(task: Runnable) = DensityUtils.runOnMainThread(task)
    @JvmStatic fun runInBackground(task: Runnable) = DensityUtils.runInBackground(task)
    @JvmStatic fun runOnWorkThread(task: Runnable) = DensityUtils.runInBackground(task)
}
