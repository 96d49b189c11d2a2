/*
 * Supplies an OkHttp interceptor that replaces any User-Agent header on each outgoing request with
 * one built from the Android SDK level, the app's package name and version code, and the device
 * model. getInterceptor wraps intercept, which copies the request, removes the old header, adds
 * the new value and sends the rebuilt request down the chain.
 */
package com.cydelor.base.other

import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.cydelor.common.utils.AppContextHolder
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class UserAgent {

    companion object {

        fun getInterceptor(): Interceptor {
            return Interceptor { chain: Interceptor.Chain -> intercept(chain) }
        }

        private fun intercept(chain: Interceptor.Chain): Response {
            val request: Request = chain.request()
            val newBuilder: Request.Builder =
                request.newBuilder().removeHeader("User-Agent").method(
                    request.method, request.body
                )
            try {
                newBuilder.addHeader("User-Agent", buildUserAgent())
            } catch (e: IllegalArgumentException) {
                // Reached when OkHttp rejects the built value, for example a model name with
                // characters not allowed in a header, so the request still goes out with this
                // fixed value.
                newBuilder.addHeader("User-Agent", "device_unknow")
            }
            return chain.proceed(newBuilder.build())
        }

        private fun buildUserAgent(): String {
            val sb = StringBuilder()
            sb.append("Android/").append(Build.VERSION.SDK_INT).append(" ")
                .append(AppContextHolder.get().packageName)
            sb.append("/")
            val packageManager = AppContextHolder.get().packageManager
            try {
                sb.append(
                    packageManager.getPackageInfo(AppContextHolder.get().packageName, 0).versionCode
                )
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                sb.append("None")
            }
            // Spaces in the model become underscores so the model stays one token, giving for
            // example Android/33 com.example.app/7 Model_X.
            sb.append(" ").append(Regex(" ").replace(Build.MODEL, "_"))
            val result: String = sb.toString()
            Log.d("getUserAgent", "getUserAgent: $result")
            return result
        }
    }
}
