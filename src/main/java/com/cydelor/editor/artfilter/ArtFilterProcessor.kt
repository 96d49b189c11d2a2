package com.cydelor.editor.artfilter

import android.graphics.Bitmap

/** Pictures for the art filter screen: the blurred backdrop behind its paywall. */
object ArtFilterProcessor {

    /**
     * The picture scaled by [scale] and blurred with a box of [radius] pixels (three passes, close
     * to a gaussian); null for an unusable picture.
     */
    @JvmStatic
    fun blur(source: Bitmap?, scale: Float, radius: Int): Bitmap? {
        if (source == null || source.isRecycled) return null
        val w = (source.width * scale).toInt().coerceAtLeast(1)
        val h = (source.height * scale).toInt().coerceAtLeast(1)
        val small = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true)
        val pixels = IntArray(w * h)
        small.getPixels(pixels, 0, w, 0, 0, w, h)
        val r = radius.coerceAtMost(maxOf(w, h)).coerceAtLeast(1)
        val tmp = IntArray(w * h)
        repeat(3) {
            boxPass(pixels, tmp, w, h, r, true)
            boxPass(tmp, pixels, w, h, r, false)
        }
        small.setPixels(pixels, 0, w, 0, 0, w, h)
        return small
    }

    /** One running-sum box blur along rows (or columns), edges clamped. */
    private fun boxPass(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int, rows: Boolean) {
        val lines = if (rows) h else w
        val len = if (rows) w else h
        val window = 2 * r + 1
        for (line in 0 until lines) {
            fun at(i: Int): Int {
                val c = i.coerceIn(0, len - 1)
                return if (rows) src[line * w + c] else src[c * w + line]
            }
            var a = 0; var red = 0; var g = 0; var b = 0
            for (i in -r..r) {
                val p = at(i)
                a += p ushr 24; red += (p shr 16) and 0xff; g += (p shr 8) and 0xff; b += p and 0xff
            }
            for (i in 0 until len) {
                val out = ((a / window) shl 24) or ((red / window) shl 16) or ((g / window) shl 8) or (b / window)
                if (rows) dst[line * w + i] = out else dst[i * w + line] = out
                val add = at(i + r + 1)
                val sub = at(i - r)
                a += (add ushr 24) - (sub ushr 24)
                red += ((add shr 16) and 0xff) - ((sub shr 16) and 0xff)
                g += ((add shr 8) and 0xff) - ((sub shr 8) and 0xff)
                b += (add and 0xff) - (sub and 0xff)
            }
        }
    }
}
