package com.cydelor.base.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/**
 * Opens a link (an app deep link or a web page) in whatever app handles it.
 */
object UrlNavigator {

    @JvmStatic
    fun open(activity: Activity, url: String) {
        openWithCallback(activity, url) {}
    }

    /** [callback] learns whether an app took the link. */
    @JvmStatic
    fun openWithCallback(activity: Activity, url: String?, callback: (Boolean) -> Unit) {
        val opened = !url.isNullOrEmpty() && try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
        callback(opened)
    }

    /** The fallback when the app of a deep link is missing: its web form in the browser. */
    @JvmStatic
    fun openFallback(activity: Activity, url: String) {
        val uri = Uri.parse(url)
        val web = if (uri.scheme == "http" || uri.scheme == "https") uri
            else Uri.parse("https://www.tiktok.com/" + (uri.path ?: "").trimStart('/'))
        openWithCallback(activity, web.toString()) {}
    }
}
