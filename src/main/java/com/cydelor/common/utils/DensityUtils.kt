/*
 * Converts dp and sp to pixels with the display metrics of the Context given, reads screen size
 * and dimension resources, finds the current process name, and hands Runnables to the main thread
 * or a background pool. The main-thread helpers share one Handler on the main Looper, and the
 * background helpers share one cached thread pool; both are made on first use.
 */
package com.cydelor.common.utils

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.TypedValue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Unit conversion, screen size and the main/background thread helpers of the current app. */
object DensityUtils {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    internal val background: ExecutorService by lazy { Executors.newCachedThreadPool() }

    /**
     * applyDimension gives a float and toInt truncates it: at density 1.5, 3 dp is 4.5 px and
     * returns 4.
     */
    @JvmStatic
    fun dp2px(context: Context, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

    @JvmStatic fun dp2px(context: Context, dp: Int): Int = dp2px(context, dp.toFloat())
    @JvmStatic fun dpToPx(context: Context, dp: Float): Int = dp2px(context, dp)
    @JvmStatic fun dpToPx(context: Context, dp: Int): Int = dp2px(context, dp.toFloat())
    /**
     * Unlike dp2px, keeps the fraction: at density 1.5, 3 dp returns 4.5.
     */
    @JvmStatic fun dp(context: Context, dp: Float): Float = CornerRadiusHelper.dpToPx(context, dp)

    @JvmStatic
    fun sp2px(context: Context, sp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics)

    @JvmStatic fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels
    @JvmStatic fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
    @JvmStatic fun getDimenPx(context: Context, id: Int): Int = context.resources.getDimensionPixelSize(id)
    @JvmStatic fun getDimensionPixel(context: Context, id: Int): Int = context.resources.getDimensionPixelSize(id)

    /** The name of the process this code runs in. */
    @JvmStatic
    fun getProcessName(): String? {
        // From Android P the platform gives the name directly; earlier versions search the running
        // processes through the Context from AppContextHolder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName()
        val am = AppContextHolder.getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Matches this process by pid; null when the system gives no list or no entry matches.
        return am.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
    }

    /** Runs [task] at once when called on the main thread, else posts it there. */
    @JvmStatic
    fun runOnMainThread(task: Runnable) {
        // On the main thread the task runs before this call returns; from any other thread it is
        // queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else mainHandler.post(task)
    }

    @JvmStatic fun runDelayed(task: Runnable, delayMillis: Long) {
        mainHandler.postDelayed(task, delayMillis)
    }

    @JvmStatic fun runInBackground(task: Runnable) {
        background.execute(task)
    }

    @JvmStatic fun runOnBackground(task: Runnable) = runInBackground(task)
    @JvmStatic fun runOnWorkThread(task: Runnable) = runInBackground(task)

    /** Corner radius of the native ad's call-to-action shape. */
    object CornerRadiusHelper {
        @JvmStatic
        fun dpToPx(context: Context, dp: Float): Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
    }
}
