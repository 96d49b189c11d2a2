/*
 * Rewrites image URLs to ask an image server for resized copies by appending a "_s<size>.<format>"
 * suffix, with the size chosen from the screen width. buildImageUrl is the entry point: an empty
 * URL gives "", a "local/" path becomes an asset URL, and anything else goes through
 * resolveResizedUri with list sizing, is switched from http to https, and gets the cp and platform
 * query parameters. A suffix is added only when a format is known, the size is supported, the URL
 * has no suffix yet and it contains one of DOMAINS.
 */
package com.cydelor.base.util

import android.os.Build
import android.text.TextUtils
import device.BitmapLoader
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.ScreenUtils

/**
 * description：云端图片处理
 */
object VibeBitmapServerUtil {

    enum class Scale(val width: Int, val height: Int) {
        C_100_100(100, 100),
        C_300_300(300, 300),
        C_640_640(640, 640)
    }

    enum class Type(val type: String) {
        JPG("jpg"),
        PNG("png"),
        WEBP("webp")
    }

    private val SIZES = intArrayOf(10, 20, 25, 50, 75, 100)

    private val IMAGE_EXTENSIONS = arrayOf("jpg", "png", "webp")

    private val DOMAINS = arrayOf("img-one.example", "img-two.example", "img-three.example")

    /**
     * A domain matches if it appears anywhere in the URL string.
     */
    private fun isAllowedDomain(uri: String): Boolean {
        for (domain in DOMAINS) {
            if (uri.contains(domain)) {
                return true
            }
        }
        return false
    }

    private fun isSupportedSize(size: Int): Boolean {
        return when (size) {
            10, 20, 25, 50, 75, 100 -> true
            else -> false
        }
    }

    private fun sizeForPreview(screenWidth: Int): Int {
        return when {
            screenWidth <= 72 -> 10   //= 74W * 90H

            screenWidth <= 144 -> 20  // = 147W * 180H

            screenWidth <= 180 -> 25  // = 184W * 230H

            screenWidth <= 360 -> 50  // = 368W * 460H

            screenWidth <= 540 -> 75  // = 552W * 690H

            else -> 100    //= 736W * 920H
        }
    }

    /**
     * On API 23 and above the result is always webp, whatever the source extension. Below that,
     * jpg and png are kept by extension and anything else returns null, which turns resizing off;
     * the memory size is only logged.
     */
    private fun pickFormat(uri: String): String? {
        Logger2.debug("dev", "getType memorySize = ${BitmapLoader.getMemorySize()}")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Type.WEBP.type
        } else {
            when {
                uri.endsWith(Type.JPG.type) -> Type.JPG.type
                uri.endsWith(Type.PNG.type) -> Type.PNG.type
                else -> {
                    null
                }
            }
        }
    }

    /**
     * 判断是否是原始的url,未加尺寸后缀
     *
     * @param uri 待判断的url
     * @return 是原始url且域名受支持返回true
     */
    fun isOriginalUrl(uri: String): Boolean {
        // Example: "a.jpg_s50.webp" ends with a known suffix and returns false, so an already
        // resized URL is never suffixed twice.
        for (i in SIZES.indices) {
            for (j in IMAGE_EXTENSIONS.indices) {
                if (uri.endsWith("_s" + SIZES[i] + "." + IMAGE_EXTENSIONS[j])) {
                    return false
                }
            }
        }
        return isAllowedDomain(uri)
    }

    fun buildImageUrl(url: String?): String {
        return when {
            url.isNullOrEmpty() -> ""
            url.startsWith("local/") -> {
                "file:///android_asset/$url"  //从assets拿小图
            }
            else -> {
                val finalUri: String? = resolveResizedUri(false, url, ScreenUtils.getScreenWidth())
                if (finalUri != null && finalUri.contains("http://")) {
                    finalUri.replace("http://", "https://") + "?cp=" + AppContextHolder.getContext().packageName + "&platform=1"
                } else {
                    finalUri + "?cp=" + AppContextHolder.getContext().packageName + "&platform=1"
                }
            }
        }
    }

    fun resolveResizedUri(isPreviewPage: Boolean, uri: String, screenSize: Int): String? {
        if (TextUtils.isEmpty(uri)) {
            return null
        }
        //gif 不做尺寸处理
        if (uri.endsWith("gif")) {
            return uri
        }
        val format = pickFormat(uri)
        val newSize: Int = if (isPreviewPage) sizeForPreview(screenSize) else sizeForList(screenSize)
        val newUri: String
        if (!format.isNullOrEmpty() && VibeBitmapServerUtil.isSupportedSize(newSize) && VibeBitmapServerUtil.isOriginalUrl(uri)) {
            // Example: size 100 with a jpg URL on API 23 or above still becomes "a.jpg_s100.webp",
            // because the chosen format differs from the extension; only a matching extension
            // keeps the original URL.
            if (newSize == 100) { //尺寸为100且后缀一致，直接返回原始url即可
                if (uri.endsWith(format)) {
                    return uri
                }
            }
            Logger2.debug("dev", "resize bitmap before : $uri")
            newUri = uri + "_s" + newSize + "." + format
            Logger2.debug("dev", "resize bitmap after : $newUri")
        } else {
            // 原封不动地使用 url
            newUri = uri
        }
        return newUri
    }

    /**
     * Traced through the nesting, widths up to 180 give 10, 181 to 360 give 20, 361 to 720 give 50
     * and wider give 75. For example, 1080 gives 75, so list sizing never picks 25 or 100.
     */
    fun sizeForList(screenWidth: Int): Int {
        var size = 10
        if (screenWidth > 72) {
            if (screenWidth > 144) {
                if (screenWidth > 180) {
                    if (screenWidth <= 360) {
                        size = 20
                    } else if (screenWidth > 540) {
                        size = if (screenWidth > 720) {
                            75
                        } else {
                            50
                        }
                    } else {
                        size = 50
                    }
                }
            }
        }
        return size
    }
}
