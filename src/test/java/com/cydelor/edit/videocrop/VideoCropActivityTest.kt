/*
 * Drives the video crop screen with a 10 s red test video reported as 1280×720 and a 9:16 template
 * slot whose clip lasts 3 s. It first checks a pixel of the drawn time line. It then moves the
 * clip start to 4 s and the crop frame to the right end, confirms, and polls until the screen
 * finishes. The result must carry the new start and a non-empty clip file. Its normalised crop
 * rectangle and padding must match a 9:16 window at the right edge of a 16:9 frame.
 */
package com.cydelor.edit.videocrop

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.os.Looper
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.fxeditor.screen
import com.melnetor.gallery.TestMediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VideoCropActivityTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theClipsNewStartAndFrameReachTheEditor() {
        val app = RuntimeEnvironment.getApplication()
        AppContextHolder.init(app)
        // a 10 s landscape video in a 9:16 slot, whose clip lasts 3 s
        val video = TestMediaStore.writeVideo(File(app.filesDir, "slot.mp4"), 10_000, Color.RED)
        val source = DataSource.toDataSource(video.path)
        // Robolectric's retriever reports only metadata registered with addMetadata for the data
        // source, so the video's size is added here.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720")
        val intent = Intent(app, VideoCropActivity::class.java)
            .putExtra("key_clip_path", video.path).putExtra("key_clip_start", 0L)
            .putExtra("key_clip_duration", 3000L).putExtra("key_clip_area", RectF(0f, 0f, 1f, 1f))
            .putExtra("key_clip_padding", PointF(0f, 0f)).putExtra("template_ratio", 9f / 16)
        val controller = Robolectric.buildActivity(VideoCropActivity::class.java, intent).setup()
        val activity = controller.get()
        // The raw numbers act as measure specs, and the layout at 1080×1920 gives the views the
        // window positions the pixel read needs.
        activity.window.decorView.apply { measure(1080, 1920); layout(0, 0, 1080, 1920) }
        val crop = activity.findViewById<VideoCropView>(picture.editor.pictureeditor.pics.fx.R.id.video_crop_view)
        val timeline = activity.findViewById<VideoTimeLineLayout>(picture.editor.pictureeditor.pics.fx.R.id.video_crop_timeline)
        // the drawn screen shows the time line's track on its black, right of the thumb at 0 s too
        val drawn = screen(activity)
        val bar = timeline.seekBar
        // Window coordinates of the seek bar, matching the pixels of the drawn screen.
        val at = IntArray(2).also { bar.getLocationInWindow(it) }
        // Samples the track three quarters across the bar at half its height; its red channel must
        // be at least 0x40.
        val track = drawn.getPixel(at[0] + bar.width * 3 / 4, at[1] + bar.height / 2)
        assertTrue(Integer.toHexString(track), Color.red(track) >= 0x40)

        // the user moves the clip to 4 s and the frame to the right end of the video
        timeline.seekBar.progress = 4000
        crop.onClipRangeChanged(4000)
        // moveArea(1f, 0f) pushes the frame fully right with no vertical move.
        crop.moveArea(1f, 0f)
        assertTrue(crop.hasChanged())
        activity.onSureClick(crop)
        val deadline = System.currentTimeMillis() + 20_000
        // Polls for up to 20 s with 20 ms sleeps and main-looper idling until the screen finishes.
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals(4000L, result.getLongExtra("key_clip_start", -1))
        assertTrue(File(result.getStringExtra("key_clip_path")!!).length() > 0)
        // the frame shows the right end of the wide video: a 9:16 part of 16:9
        val area = result.getParcelableExtra<RectF>("key_clip_area")!!
        assertEquals(1f, area.right, 0.01f)
        // 1280/720 is 16:9. A 9:16 window at full height is 720 × 9/16 = 405 px wide, and 405 /
        // 1280 = 81/256 ≈ 0.316, the 9/16 × 9/16 asserted. With its right edge at 1, its left edge
        // is about 0.684.
        assertEquals(9f / 16 * 9f / 16, area.width(), 0.02f)
        // The padding's x must equal the frame's left edge.
        assertEquals(area.left, result.getParcelableExtra<PointF>("key_clip_padding")!!.x, 0.001f)
    }
}
