/*
 * Collects device and app details as display strings and saves this process's logcat output to a
 * file for the feedback email. The getters are stateless lookups on Build, Locale, ActivityManager
 * and PackageManager. saveLogToFile dumps the log buffer, keeps the lines that mention the current
 * pid and writes them under cacheDir/log/. It then clears the buffer and reports failures by
 * posting toasts to the main looper.
 */
package com.lanrovo.feedback.lib

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.io.BufferedReader
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class FeedbackDeviceHelper {
    companion object {

        fun getOsVersionName(): String {
            // Only API levels 21 through 30 have names; any other level, older or newer, yields
            // "N/A".
            return when (Build.VERSION.SDK_INT) {
                Build.VERSION_CODES.LOLLIPOP -> "Android 5.0"
                Build.VERSION_CODES.LOLLIPOP_MR1 -> "Android 5.1"
                Build.VERSION_CODES.M -> "Android 6.0"
                Build.VERSION_CODES.N -> "Android 7.0"
                Build.VERSION_CODES.N_MR1 -> "Android 7.1"
                Build.VERSION_CODES.O -> "Android 8.0.0"
                Build.VERSION_CODES.O_MR1 -> "Android 8.1.0"
                Build.VERSION_CODES.P -> "Android 9.0"
                Build.VERSION_CODES.Q -> "Android 10.0"
                Build.VERSION_CODES.R -> "Android 11.0"
                else -> "N/A"
            }
        }

        fun getDeviceModel(): String {
            return android.os.Build.MODEL
        }

        fun getTotalRamMb(context: Context): String {
            val activityManager = context.getSystemService(
                Context.ACTIVITY_SERVICE
            ) as ActivityManager? ?: return "-"
            val info = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(info)
            // totalMem is in bytes, so 4294967296 becomes "4096".
            return (info.totalMem / 1024L / 1024L).toString()
        }

        fun getAppVersionCode(context: Context): String {
            // longVersionCode exists only from API 28, so older devices read the int versionCode.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            // noinspection deprecation
                context.packageManager.getPackageInfo(
                    context.packageName, 0
                ).longVersionCode.toString()
            else
            // noinspection deprecation
                context.packageManager.getPackageInfo(
                    context.packageName, 0
                ).versionCode.toString()
        }

        fun getOsLanguage(): String {
            return Locale.getDefault().language
        }

        fun saveLogToFile(context: Context): File {
            val date = Date()
            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ITALY)
            // The name is the date followed by appLog.log, so every call on the same day writes to
            // the same file.
            val fileName = formatter.format(date) + "appLog.log"

            val logDir = File(context.cacheDir.toString() + "/log/")
            if (!logDir.exists()) {
                logDir.mkdirs()
            }

            val logFile = File(context.cacheDir.toString() + "/log/", fileName)
            // Deleting the file first leaves it holding only the latest capture.
            if (logFile.exists()) {
                logFile.delete()
            }
            val pid = Process.myPid()
            try {
                // -d dumps the current buffer and exits instead of streaming, and the threadtime
                // format includes a pid column.
                val cmd = String.format(
                    "logcat -d -v threadtime *:*"
                )
                val process = Runtime.getRuntime().exec(cmd)
                val bufferedReader = BufferedReader(
                    InputStreamReader(process.inputStream)
                )
                var line: String? = null
                val result = StringBuilder()
                try {
                    while (bufferedReader.readLine().also { line = it } != null) {
                        // A line is kept when the pid's digits appear anywhere in it, which covers
                        // the pid column of this process's entries.
                        if (line!!.contains(Integer.toString(pid))) {
                            result.append(line)
                            result.append("\n")
                        }
                    }
                } finally {
                    bufferedReader.close()
                    process.destroy()
                }
                FileWriter(logFile).use { it.write(result.toString()) }
            } catch (e: IOException) {
                // saveLogToFile runs on a background thread; a toast needs the main looper.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context.applicationContext, e.toString(), Toast.LENGTH_SHORT).show()
                }
            }
            try {
                // Clearing the buffer after the dump means the next capture holds only entries
                // logged since this call.
                Runtime.getRuntime().exec("logcat -c")
            } catch (e: IOException) {
                // saveLogToFile runs on a background thread; a toast needs the main looper.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context.applicationContext, e.toString(), Toast.LENGTH_SHORT).show()
                }
            }
            // The File is returned even if the capture failed, and in that case it may not exist
            // on disk.
            return logFile
        }
    }
}
