/*
 * Finds the current process's name, from Application.getProcessName on Android P and up, and
 * otherwise by matching this pid in the running processes; null when neither gives it.
 */
package com.cydelor.common.utils

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

/** The name of the process the app runs in, e.g. "<package>:event". */
object ProcessUtils {
    @JvmStatic
    fun getProcessName(context: Context): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName()?.let { return it }
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        return am?.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
    }
}
