package com.cydelor.base.util

/**
 * Urls of the content server's images, resized for the screen (see VibeBitmapServerUtil).
 */
object ImagePathUtil {
    /** The url of [url] resized for a list on a screen [screenWidth] pixels wide. */
    @JvmStatic
    fun getResizedUrl(url: String?, screenWidth: Int): String? {
        if (url.isNullOrEmpty()) return url
        return VibeBitmapServerUtil.resolveResizedUri(false, url, screenWidth)
    }
}
