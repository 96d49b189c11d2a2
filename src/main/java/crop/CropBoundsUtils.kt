/*
 * getBitmapRect fits the bitmap into the view minus the border on each side, keeping the bitmap's
 * aspect ratio and centring it on the whole view; getCropRect truncates that same rectangle to
 * whole pixels.
 */
package crop

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.view.View

/** Where a bitmap shows inside a crop view: centred and scaled to fit within the border. */
object CropBoundsUtils {
    @JvmStatic
    fun getBitmapRect(bitmap: Bitmap, view: View?, borderThickness: Float): RectF {
        if (view == null || view.width == 0 || view.height == 0) return RectF()
        val areaWidth = view.width - 2 * borderThickness
        val areaHeight = view.height - 2 * borderThickness
        // Example: a 1000x800 view, border 2 and a 400x200 bitmap give scale min(996/400, 796/200)
        // = 2.49, so the rectangle is 996x498 with its top-left at (2, 151).
        val scale = minOf(areaWidth / bitmap.width, areaHeight / bitmap.height)
        val width = bitmap.width * scale
        val height = bitmap.height * scale
        val left = (view.width - width) / 2f
        val top = (view.height - height) / 2f
        return RectF(left, top, left + width, top + height)
    }

    @JvmStatic
    fun getCropRect(bitmap: Bitmap, view: View?, borderThickness: Float): Rect {
        val rect = getBitmapRect(bitmap, view, borderThickness)
        return Rect(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())
    }
}
