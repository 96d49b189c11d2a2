/*
 * Checks that loadTemplateMedia shows a template's short video as a playing ShortVideoDrawable in
 * an ImageView. A tiny MP4-looking file is written, and ShadowMediaMetadataRetriever is given
 * metadata and frames for the path where the decoder keeps its copy. The view is laid out at 64 by
 * 64. After the drawable appears, it is drawn onto a bitmap and the centre pixel's colour is
 * compared with the frame's colour. Native graphics mode is used so that drawing and reading
 * pixels work on real bitmaps.
 */
package com.cydelor.base.glide

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.cydelor.base.rcycleply.video.ShortVideoDrawable
import com.cydelor.base.util.TemplateShowTracker
import com.cydelor.base.util.loadTemplateMedia
import com.cydelor.store.extension.model.TemplateItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShortVideoThumbnailTest {

    @Test
    fun aTemplatesShortVideoPlaysInItsThumbnail() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // an MP4's first box, then the rest of the file
        val bytes = byteArrayOf(0, 0, 0, 24) + "ftypmp42".toByteArray() + ByteArray(64)
        val clip = File(activity.filesDir, "clip.mp4").apply { writeBytes(bytes) }
        // the decoder keeps the downloaded stream in the cache folder under its MD5
        val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
        val kept = File(activity.cacheDir, "short_video/$md5.mp4").path
        // The shadow retriever is keyed by data source path, so the metadata goes on the kept copy
        // rather than on clip.mp4: 1000 ms long and 64 by 64 pixels.
        ShadowMediaMetadataRetriever.addMetadata(kept, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        ShadowMediaMetadataRetriever.addMetadata(kept, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64")
        ShadowMediaMetadataRetriever.addMetadata(kept, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64")
        val frame = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 160, 220)) }
        // Thirty identical frames 33,000 microseconds apart, from 0 to 957,000, all inside the
        // one-second duration.
        for (i in 0 until 30) ShadowMediaMetadataRetriever.addFrame(kept, i * 33_000L, frame)

        val view = ImageView(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(view, FrameLayout.LayoutParams(64, 64)) })
        view.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 64, 64)
        // The view already has its 64 by 64 size before loading starts.
        view.loadTemplateMedia(clip.path, android.R.color.darker_gray, 3, TemplateItem(id = 1), TemplateShowTracker())

        val deadline = System.currentTimeMillis() + 20_000
        // The wait is up to 20 seconds, sleeping between rounds so that the loader's background
        // work can finish before the main looper runs its posted results.
        while (view.drawable !is ShortVideoDrawable && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // After a timeout, the cast fails the test.
        val video = view.drawable as ShortVideoDrawable
        assertTrue(video.isLoaded())
        assertTrue(video.isRunning)
        // the frame went through I420 and back: its colour stays within rounding
        val shown = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        video.setBounds(0, 0, 64, 64)
        video.draw(Canvas(shown))
        val pixel = shown.getPixel(32, 32)
        // Each channel may be off by up to 6 from the frame's 40, 160, 220.
        assertEquals(40f, Color.red(pixel).toFloat(), 6f)
        assertEquals(160f, Color.green(pixel).toFloat(), 6f)
        assertEquals(220f, Color.blue(pixel).toFloat(), 6f)
        // The drawable is released at the end of the test.
        video.release()
    }
}
