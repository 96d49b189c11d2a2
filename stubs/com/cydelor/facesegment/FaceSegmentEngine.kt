// Stand-in for the face segment SDK's native engine (com.cydelor.facesegment.FaceSegmentEngine).
// It separates the subject from the background by colour: pixels that differ from the average
// colour of the photo's border are foreground. Masks are white (opaque) on the subject and
// transparent elsewhere.
package com.cydelor.facesegment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import facefusion.FaceFusionResult2
import kotlin.math.abs

/**
 * segment runs one pass in which foregroundMask builds a fresh mask from the source, copyInto
 * scales it into the caller's mask only when that bitmap is mutable, and cutOut and bounds use it
 * to make the cut-out and its box. smoothMask, getOutlineByMask and applyBokeh all share the same
 * two-pass box blur, each run on a copy or on the target in place. After release or destroy,
 * segment returns null, and applyBokeh, segmentClothes' other arguments and the setters stay
 * unaffected.
 */
class FaceSegmentEngine(private val context: Context) {
    private var cloudEnable = false
    private var released = false

    private var image: Bitmap? = null
    private var mask: Bitmap? = null

    fun setImage(bitmap: Bitmap, index: Int) {
        image = bitmap
    }

    fun setMask(bitmap: Bitmap, index: Int) {
        mask = bitmap
    }

    fun setCloudEnable(enable: Boolean) {
        cloudEnable = enable
    }

    /**
     * Segments the subject of source: draws its mask into mask (when given) and hands back the
     * cut-out, its mask and the subject's bounds.
     */
    fun segment(source: Bitmap, mask: Bitmap?, segmentType: Int, useRefinement: Boolean): FaceFusionResult2? {
        if (released || source.isRecycled) return null
        val found = foregroundMask(source)
        mask?.let { copyInto(found, it) }
        val cut = cutOut(source, found)
        return FaceFusionResult2(cut, true, null).apply {
            resultBitmap = cut
            resultMask = found
            validRect = bounds(found)
        }
    }

    fun segmentClothes(source: Bitmap, mask: Bitmap?, isRatioAdjust: Boolean): FaceFusionResult2? =
        segment(source, mask, 2, false)

    /**
     * Softens the edge of a mask with a box blur of the given radius.
     */
    fun smoothMask(mask: Bitmap?, blurKsize: Int, iterations: Int, ksize: Int): Bitmap? {
        mask ?: return null
        val out = mask.copy(Bitmap.Config.ARGB_8888, true)
        val radius = maxOf(ksize, blurKsize) / 2
        if (radius > 0) boxBlur(out, radius)
        return out
    }

    /**
     * Blurs the background of source in place, where mask is transparent. intensity is the blur
     * radius; kernel is the bokeh shape, which this stand-in does not draw.
     */
    fun applyBokeh(source: Bitmap, mask: Bitmap, kernel: ByteArray, intensity: Int) {
        blurBackground(source, mask, intensity)
    }

    fun release() {
        released = true
    }

    fun destroy() = release()

    companion object {
        private const val THRESHOLD = 60

        @JvmStatic
        fun foregroundMask(source: Bitmap): Bitmap {
            val w = source.width
            val h = source.height
            val pixels = IntArray(w * h)
            source.getPixels(pixels, 0, w, 0, 0, w, h)
            var r = 0L
            var g = 0L
            var b = 0L
            var n = 0L
            for (x in 0 until w) {
                for (y in intArrayOf(0, h - 1)) {
                    val c = pixels[y * w + x]
                    r += Color.red(c); g += Color.green(c); b += Color.blue(c); n++
                }
            }
            for (y in 0 until h) {
                for (x in intArrayOf(0, w - 1)) {
                    val c = pixels[y * w + x]
                    r += Color.red(c); g += Color.green(c); b += Color.blue(c); n++
                }
            }
            val br = (r / n).toInt()
            val bg = (g / n).toInt()
            val bb = (b / n).toInt()
            val out = IntArray(w * h)
            for (i in pixels.indices) {
                val c = pixels[i]
                val d = abs(Color.red(c) - br) + abs(Color.green(c) - bg) + abs(Color.blue(c) - bb)
                out[i] = if (d > THRESHOLD && Color.alpha(c) > 0) Color.WHITE else Color.TRANSPARENT
            }
            return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true)
        }

        @JvmStatic
        fun getOutlineByMask(mask: Bitmap, width: Int): Bitmap {
            val out = mask.copy(Bitmap.Config.ARGB_8888, true)
            boxBlur(out, maxOf(1, width / 2))
            return out
        }

        @JvmStatic
        fun getOutLineByMask(mask: Bitmap, width: Int): Bitmap = getOutlineByMask(mask, width)

        internal fun blurBackground(target: Bitmap, mask: Bitmap?, radius: Int) {
            if (radius <= 0) return
            val blurred = target.copy(Bitmap.Config.ARGB_8888, true)
            boxBlur(blurred, radius)
            val w = target.width
            val h = target.height
            val src = IntArray(w * h)
            val blur = IntArray(w * h)
            target.getPixels(src, 0, w, 0, 0, w, h)
            blurred.getPixels(blur, 0, w, 0, 0, w, h)
            val m = IntArray(w * h)
            val scaled = mask?.let { scaleNearest(it, w, h) }
            scaled?.getPixels(m, 0, w, 0, 0, w, h)
            for (i in src.indices) {
                if (scaled == null || Color.alpha(m[i]) < 128) src[i] = blur[i]
            }
            target.setPixels(src, 0, w, 0, 0, w, h)
        }

        @JvmStatic
        fun boxBlur(bitmap: Bitmap, radius: Int) {
            val w = bitmap.width
            val h = bitmap.height
            val px = IntArray(w * h)
            bitmap.getPixels(px, 0, w, 0, 0, w, h)
            val tmp = IntArray(w * h)
            pass(px, tmp, w, h, radius, true)
            pass(tmp, px, w, h, radius, false)
            bitmap.setPixels(px, 0, w, 0, 0, w, h)
        }

        private fun pass(src: IntArray, dst: IntArray, w: Int, h: Int, radius: Int, horizontal: Boolean) {
            val lines = if (horizontal) h else w
            val len = if (horizontal) w else h
            for (line in 0 until lines) {
                for (i in 0 until len) {
                    var a = 0; var r = 0; var g = 0; var b = 0; var n = 0
                    for (k in maxOf(0, i - radius)..minOf(len - 1, i + radius)) {
                        val c = if (horizontal) src[line * w + k] else src[k * w + line]
                        a += Color.alpha(c); r += Color.red(c); g += Color.green(c); b += Color.blue(c); n++
                    }
                    val idx = if (horizontal) line * w + i else i * w + line
                    dst[idx] = Color.argb(a / n, r / n, g / n, b / n)
                }
            }
        }

        private fun copyInto(from: Bitmap, to: Bitmap) {
            if (!to.isMutable) return
            val w = to.width
            val h = to.height
            val px = IntArray(w * h)
            scaleNearest(from, w, h).getPixels(px, 0, w, 0, 0, w, h)
            to.setPixels(px, 0, w, 0, 0, w, h)
        }

        /**
         * bitmap at w x h, by nearest pixel.
         */
        @JvmStatic
        fun scaleNearest(bitmap: Bitmap, w: Int, h: Int): Bitmap {
            if (bitmap.width == w && bitmap.height == h) return bitmap
            val px = IntArray(w * h)
            for (y in 0 until h) for (x in 0 until w) px[y * w + x] = bitmap.getPixel(x * bitmap.width / w, y * bitmap.height / h)
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true)
        }

        private fun cutOut(source: Bitmap, mask: Bitmap): Bitmap {
            val w = source.width
            val h = source.height
            val s = IntArray(w * h)
            val m = IntArray(w * h)
            source.getPixels(s, 0, w, 0, 0, w, h)
            mask.getPixels(m, 0, w, 0, 0, w, h)
            for (i in s.indices) if (Color.alpha(m[i]) == 0) s[i] = Color.TRANSPARENT
            return Bitmap.createBitmap(s, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true)
        }

        private fun bounds(mask: Bitmap): Rect {
            val w = mask.width
            val h = mask.height
            val m = IntArray(w * h)
            mask.getPixels(m, 0, w, 0, 0, w, h)
            var l = w; var t = h; var r = -1; var b = -1
            for (y in 0 until h) for (x in 0 until w) {
                if (Color.alpha(m[y * w + x]) != 0) {
                    if (x < l) l = x
                    if (x > r) r = x
                    if (y < t) t = y
                    if (y > b) b = y
                }
            }
            return if (r < 0) Rect() else Rect(l, t, r + 1, b + 1)
        }
    }
}
