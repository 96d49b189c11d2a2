/*
 * Checks that the full-screen crop screen shows the crop area it was given and returns it in photo
 * pixels with the template's 16:9 ratio kept. A 1600 by 900 JPEG, a 16:9 ratio and an 800 by 450
 * area at 400,100 go in as extras. The crop container is measured and laid out at 720 by 1000,
 * confirm is clicked, and the test polls the looper until the activity finishes before reading the
 * returned RectF.
 */
package com.cydelor.edit.aiphoto

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.os.Looper
import android.view.View
import com.cydelor.common.utils.ClickGuard
import java.io.File
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import picture.editor.pictureeditor.pics.fx.R

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FullScreenCropActivityTest {
    @Test
    fun cropWindowKeepsTheTemplateRatioAndReturnsTheAreaInPhotoPixels() {
        val app = RuntimeEnvironment.getApplication()
        val photo = File(app.cacheDir, "wide.jpg")
        val bitmap = Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.CYAN) }
        FileOutputStream(photo).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // 800 × 450 is itself 16:9, so keeping the ratio needn't move it. Its right edge at 1200
        // and bottom at 550 lie inside the 1600 × 900 photo.
        val area = RectF(400f, 100f, 1200f, 550f)
        val intent = Intent(app, FullScreenCropActivity::class.java)
            .putExtra("key_singlegallery_path", photo.path)
            .putExtra("template_ratio", Pair(16, 9))
            .putExtra("key_crop_image_rect", area)
        val controller = Robolectric.buildActivity(FullScreenCropActivity::class.java, intent).setup().visible()
        val activity = controller.get()
        val container = activity.findViewById<android.view.ViewGroup>(R.id.cropContainer)
        // If the 16:9 photo is fitted to the 720 width, it shows at 720 × 405, a scale of 0.45.
        // Each view pixel then covers about 2.2 photo pixels, which is why the checks below allow
        // up to 2 of rounding.
        container.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        container.layout(0, 0, 720, 1000)

        // The last click of an earlier test is static and could swallow this one.
        ClickGuard.reset()
        activity.findViewById<View>(R.id.btnConfirm).performClick()
        val end = System.currentTimeMillis() + 10_000
        // Confirm may finish later from posted work, so the loop runs the looper until the
        // activity finishes or ten seconds pass.
        while (!activity.isFinishing && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent.getParcelableExtra<RectF>("key_crop_image_rect")!!
        // The area handed in is shown and handed back in the photo's pixels (within a pixel of rounding).
        assertEquals(area.left, result.left, 2f)
        assertEquals(area.top, result.top, 2f)
        assertEquals(area.width(), result.width(), 2f)
        assertEquals(area.height(), result.height(), 2f)
        // 16 / 9 is about 1.778. The range from 1.76 to 1.79 allows for rounding on both sides.
        assertTrue(result.width() / result.height() in 1.76f..1.79f)
    }
}
