package utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect

/**
 * The bounds of the bitmap's visible (not fully transparent) pixels; empty when there are none.
 */
fun Bitmap.getRect(): Rect {
    val w = width
    val h = height
    val px = IntArray(w * h)
    getPixels(px, 0, w, 0, 0, w, h)
    var l = w
    var t = h
    var r = -1
    var b = -1
    for (y in 0 until h) for (x in 0 until w) {
        if (Color.alpha(px[y * w + x]) != 0) {
            if (x < l) l = x
            if (x > r) r = x
            if (y < t) t = y
            if (y > b) b = y
        }
    }
    return if (r < 0) Rect() else Rect(l, t, r + 1, b + 1)
}

/**
 * Whether segmentation may use the cloud engine: only with a network connection.
 */
@Suppress("DEPRECATION")
fun Context.isCloudEngineEnable(): Boolean {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager ?: return false
    return cm.activeNetworkInfo?.isConnected == true
}
