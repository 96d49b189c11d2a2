package com.calnonex.component.base

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import java.io.File
import kotlin.math.abs

/**
 * Settings shared by the edit components: the size of the template view on screen, the preview
 * scale, the aspect ratio (width / height) of the template being edited, the hosts of the AI
 * services a template's actions call (each read from its "host.<name>" setting until the app sets
 * it), and the device and app descriptions sent with AI tasks.
 */
object ComponentBaseConfig {
    @JvmField var viewWidth = 0
    @JvmField var viewHeight = 0
    @JvmField var previewScaleWith = 0
    @JvmField var previewScaleHeight = 0
    @JvmField var seqImageLimit = 0
    @JvmField var aspectRatio = 0.5625f

    @JvmField var aigcHost: String = System.getProperty("host.aigc") ?: ""
    @JvmField var livePortraitHost: String = System.getProperty("host.liveportrait") ?: ""
    @JvmField var aiVideoLtxHost: String = System.getProperty("host.aivideoltx") ?: ""
    @JvmField var tencentFaceDriverHost: String = System.getProperty("host.tencentfacedriver") ?: ""
    @JvmField var superResolutionHost: String = System.getProperty("host.superresolution") ?: ""

    /** Colour of the segment mask when the template gives none. */
    @JvmField val FACE_SEG_COLOR_DEFAULT: Int = Color.argb(128, 255, 0, 0)
    @JvmField var defaultMaskColor: Int = FACE_SEG_COLOR_DEFAULT

    @JvmStatic
    fun setViewSize(width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
        if (width > 0 && height > 0) aspectRatio = width.toFloat() / height
    }

    @JvmStatic
    fun isFloatEqual(a: Float, b: Float): Boolean = abs(a - b) < 1e-4f

    /** Where the components save their results. */
    @JvmStatic
    fun getSaveDir(context: Context): String =
        File(context.filesDir, "edit").apply { mkdirs() }.absolutePath

    /** Where the face driving resources (.gar) are kept. */
    @JvmStatic
    fun getGarPath(context: Context): String =
        File(context.filesDir, "gar").apply { mkdirs() }.absolutePath

    @JvmStatic
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** The device, as AI tasks report it: brand, model and Android version. */
    @JvmStatic
    fun getDeviceInfo(context: Context): String =
        "${Build.BRAND}/${Build.MODEL}/Android ${Build.VERSION.RELEASE}/${getDeviceId(context)}"

    /** The app, as AI tasks report it: package and version. */
    @JvmStatic
    fun getAppInfo(context: Context): String {
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
        return "${context.packageName}/$version"
    }
}
