/*
 * Exports a previewed video for an export host screen. When a watermark is required and not
 * skipped, it transcodes the source through a VideoExporter that burns in a watermark bitmap, then
 * copies the result into the mv directory and triggers media scans. Otherwise it only moves the
 * file while a two-second fake progress animation runs. setExportConfig must run before doExport
 * or stuffCover, since both read the stored path. The helper observes the activity lifecycle to
 * pause, resume and cancel the running exporter, and onBackPressed cancels the exporter and the
 * fake animator.
 */
package com.cydelor.edit

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.text.TextUtils
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import category.CategoryUtils
import com.cydelor.base.KeyValueStore
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.engine.ImageEngine
import com.cydelor.base.engine.VideoExporter
import com.cydelor.base.other.MediaScanner
import com.cydelor.base.util.FileUtil
import com.cydelor.base.util.isActivityDestroyed
import com.cydelor.base.view.aiface.AiFaceHelper
import com.cydelor.base.view.aiface.AiFaceState
import com.cydelor.codecsdk.GxMediaTranscoder
import com.cydelor.codecsdk.bean.GxMediaTrack
import com.cydelor.codecsdk.bean.GxWatermark
import com.cydelor.codecsdk.util.GxMediaUtil
import com.cydelor.common.utils.Logger
import com.cydelor.common.utils.SavePathUtils
import com.cydelor.common.utils.ScreenUtils
import export.ExportHost
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import thumbnail.VideoThumbnails
import toast.ToastUtils

class PreviewExportHelper(context: FragmentActivity) :
    LifecycleEventObserver,
    ExportHost {
    val activity: FragmentActivity = context
    private var templateItem: TemplateItem? = null
    private var videoPath: String? = null
    private var previewSize: Point? = null
    /**
     * Holds the in-flight transcoder. It is replaced on each watermark export and nulled in
     * onFinish, onError and ON_DESTROY, so lifecycle calls only reach a live one.
     */
    private var exporter: VideoExporter? = null
    /**
     * Only the fake-progress animator is stored here, so onBackPressed can cancel it and suppress
     * completion.
     */
    private var progressAnimator: ValueAnimator? = null

    init {
        // Registering in init ties pause, resume and cancel to the activity without the caller
        // doing it.
        context.lifecycle.addObserver(this)
    }

    /**
     * Falls back to a 0 by 1 point when setExportConfig gave no size, so callers always get a
     * non-null Point.
     */
    override fun getPreviewSize(): Point = previewSize ?: Point(0, 1)

    override fun doExport(onExporting: (progress: Int) -> Unit, onExportDone: (path: String?) -> Unit) {
        // relocateToMvDir tests the same condition, which is why only the else branch below
        // relocates.
        if (KeyValueStore.getInstance().needWatermark(activity) && !CategoryUtils.skipWatermark) {
            activity.lifecycleScope.launch(Dispatchers.IO) {
                exportWithWatermark(videoPath, onExporting) { path ->
                    if (activity.isActivityDestroyed()) {
                        Logger.d("PreviewExportHelper", "Activity destroyed.")
                        // If the activity is gone, neither saveMyStory nor onExportDone runs for
                        // this export.
                        return@exportWithWatermark
                    }
                    path?.let { savePath ->
                        AiFaceHelper.saveMyStory(savePath, templateItem)
                    }
                    // The exporter's callback thread is not assumed, so the result is relaunched
                    // on the lifecycle scope's main dispatcher.
                    activity.lifecycleScope.launch {
                        onExportDone(path)
                    }
                }
            }
        } else {
            // Fake progress while the video is moved to the mv directory.
            activity.lifecycleScope.launch {
                // These flags are shared between the animator listener and this coroutine, and
                // both run on the main thread.
                var exportDone = false
                var path: String? = null
                var canceled = false
                // Progress climbs from 0 to 99 over 2000 ms. The value 100 is sent only once both
                // the animation and the file move are finished.
                val fakeExporting = ValueAnimator.ofInt(0, 99).apply {
                    duration = 2000L
                    addUpdateListener {
                        onExporting((it.animatedValue as Int))
                    }
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) = Unit

                        // Whichever finishes last reports completion. If the move is already done
                        // when the animation ends, this listener reports; otherwise the coroutine
                        // below does.
                        override fun onAnimationEnd(animation: Animator) {
                            Logger.d("PreviewExportHelper", "Fake animator end. export done? $exportDone, canceled? $canceled")
                            // Cancelling an animator fires onAnimationCancel before
                            // onAnimationEnd, so canceled is already true here and nothing is
                            // reported.
                            if (!exportDone || canceled) return
                            onExporting(100)
                            onExportDone(path)
                            CategoryUtils.skipWatermark = false
                        }

                        override fun onAnimationStart(animation: Animator) = Unit

                        override fun onAnimationCancel(animation: Animator) {
                            canceled = true
                        }
                    })
                }.apply {
                    start()
                }
                progressAnimator = fakeExporting

                withContext(Dispatchers.IO) {
                    path = videoPath?.relocateToMvDir()
                    if (activity.isActivityDestroyed()) {
                        Logger.d("PreviewExportHelper", "Activity destroyed.")
                        // Returning here skips only saveMyStory. exportDone is still set below, so
                        // completion can still be reported.
                        return@withContext
                    }
                    path?.let { savePath ->
                        AiFaceHelper.saveMyStory(savePath, templateItem)
                    }
                }
                exportDone = true

                // Example: if the move takes 500 ms, the animator is still running, so the
                // listener reports at 2000 ms. If the move takes 3 s, the animator has ended, so
                // this block reports. Together these checks ensure completion is reported once.
                progressAnimator?.run {
                    Logger.d("PreviewExportHelper", "Animator state. $isStarted , $isRunning")
                    if (isStarted || isRunning || canceled) return@launch
                    onExporting(100)
                    onExportDone(path)
                    // skipWatermark is reset only after a non-watermark export completes, so the
                    // next export checks it again.
                    CategoryUtils.skipWatermark = false
                }
            }
        }
    }

    override fun stuffCover(imageView: ImageView) {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            // The frame is decoded on IO. A null frame leaves the ImageView unchanged.
            val coverBitmap = VideoThumbnails.getFrame(activity, videoPath)
            if (coverBitmap == null) {
                return@launch
            }
            Logger.d("PreviewExportHelper", "Cover image inflated.")
            activity.lifecycleScope.launch {
                imageView.setImageBitmap(coverBitmap)
            }
        }
    }

    /**
     * Copies into the mv directory and deletes the source only when the copy returned a path. If
     * the copy fails, the original path is scanned and returned. The file is scanned twice, once
     * by broadcast and once through MediaScanner.
     */
    fun saveVideo(videoPath: String): String {
        val mvDir = FileUtil.getMvVideoSavedPath()
        val dstPath = FileUtil.copyToDir(activity, videoPath, mvDir, FileUtil.COPY_TYPE)
        var newPath = videoPath
        if (dstPath != null) {
            newPath = dstPath
            File(videoPath).deleteRecursively()
        }

        val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        scanIntent.data = Uri.fromFile(File(newPath))
        activity.sendBroadcast(scanIntent)

        val scanner = MediaScanner(activity)
        scanner.scanFile(File(newPath), "video/mp4")
        return newPath
    }

    /**
     * Returns true in every case. Cancelling the animator sets canceled, so neither fake-export
     * completion path reports.
     */
    override fun onBackPressed(): Boolean {
        Logger.d("PreviewExportHelper", "onBackPressed.")
        progressAnimator?.cancel()
        exporter?.cancel()
        return true
    }

    /**
     * ON_STOP pauses the exporter and ON_START resumes it. ON_DESTROY cancels and releases it,
     * then drops the reference.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                exporter?.resume()
            }
            Lifecycle.Event.ON_STOP -> {
                exporter?.pause()
            }
            Lifecycle.Event.ON_DESTROY -> {
                exporter?.cancel()
                exporter?.release()
                exporter = null
            }
            else -> {
                // ignore
            }
        }
    }

    /**
     * All three values are replaced together and null is accepted. A null videoPath makes both
     * export branches report a null path.
     */
    fun setExportConfig(templateItem: TemplateItem?, videoPath: String?, previewSize: Point?) {
        this.templateItem = templateItem
        this.videoPath = videoPath
        this.previewSize = previewSize
    }

    private fun exportWithWatermark(
        originPath: String?,
        onExporting: (Int) -> Unit,
        onExportDone: ((path: String?) -> Unit)?
    ) {
        // A null or empty path reports null at once, on the caller's IO thread.
        if (TextUtils.isEmpty(originPath)) {
            onExportDone?.invoke(null)
            return
        }
        val srcPath = originPath!!
        // The output goes into the exported folder, named with a millisecond timestamp.
        val dstName = "${activity.resources.getString(R.string.exported_folder_name)}" +
            "${File.separator}${System.currentTimeMillis()}.mp4"
        val dstPath = "${SavePathUtils.getSavePath()}/$dstName"
        val srcMediaInfo = GxMediaUtil.getMediaInfo(srcPath)
        if (srcMediaInfo.getDuration() <= 0 || srcMediaInfo.getWidth() <= 0 || srcMediaInfo.getHeight() <= 0) {
            // Invalid source media.
            onExportDone?.invoke(null)
            return
        }
        // Source dimensions are rounded down to multiples of 16 to form the watermark area.
        // Example: a 1080 by 1920 source gives 1072 by 1920.
        val playStartX: Int = srcMediaInfo.getWidth() / 16 * 16
        val playStartY: Int = srcMediaInfo.getHeight() / 16 * 16
        val marginWidth = activity.resources.getDimension(R.dimen.maxVideoMarginHorizontal)
        // Available screen width divided by source width, in integers, is clamped to 1 through 4.
        // Example: a 1080 screen with 20 px margins and a 480-wide source gives 1040 / 480 = 2.
        val scaleFactor: Int = ((ScreenUtils.getScreenWidth() - marginWidth * 2).toInt() / srcMediaInfo.getWidth()).coerceAtLeast(1).coerceAtMost(4)
        val transConfig = GxMediaTranscoder.Config()
        transConfig.dstPath = dstPath
        transConfig.srcPath = srcPath
        transConfig.videoTrack = srcMediaInfo.getTrack(2).run {
            // Output size is scaleFactor times the source size, rounded down to a multiple of 16,
            // at the source frame rate. Example: 480 by 854 at factor 2 gives 960 by 1696.
            GxMediaTrack.create(scaleFactor * getWidth() / 16 * 16, scaleFactor * getHeight() / 16 * 16, getFrameRate(), 0)
        }
        transConfig.audioTrack = srcMediaInfo.getTrack(1)

        // Do watermark.
        val markPort = Rect(0, 0, playStartX, playStartY)
        // The watermark is laid out against the unscaled, 16-aligned source size. The param's
        // normalized area is what places it on the output.
        val markParam = ImageEngine.createWatermarkParam(activity, markPort)!!
        val watermark = markParam.getWatermarkBitmap(activity)
        val region = markParam.getNormalizeArea()

        transConfig.watermark = GxWatermark(watermark, region)

        // Any earlier exporter is released before a new one is created.
        exporter?.release()
        exporter = VideoExporter(activity.applicationContext)
        exporter?.export(
            config = transConfig,
            onProgress = { progress ->
                activity.lifecycleScope.launch {
                    onExporting.invoke((progress * 100).toInt())
                }
            },
            onFinish = { cancelled ->
                val prevExporter = exporter
                exporter = null
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    prevExporter?.release()
                }
                if (cancelled) {
                    activity.lifecycleScope.launch {
                        // Cancellation shows a toast and never calls onExportDone.
                        ToastUtils.show(activity, "保存取消")
                    }
                } else {
                    // On success the transcoded file is copied to the mv directory and scanned
                    // again. The original source is deleted before the final path is reported.
                    val finalPath = saveVideo(dstPath)
                    Logger.d("PreviewExportHelper", "export success $finalPath")
                    scanMediaFile(finalPath)
                    File(srcPath).deleteRecursively() // delete the source video after export success
                    onExportDone?.invoke(finalPath)
                    AiFaceState.cancel()
                }
            },
            onError = { code, msg ->
                val prevExporter = exporter
                exporter = null
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    prevExporter?.release()
                }
                activity.lifecycleScope.launch {
                    // The failure toast includes the exporter's code and message, and the export
                    // then reports a null path.
                    ToastUtils.show(activity, "保存失败！code: $code, msg: $msg")
                }
                onExportDone?.invoke(null)
            }
        )
    }

    /**
     * Only broadcasts a scan request; unlike saveVideo, it uses no MediaScanner.
     */
    private fun scanMediaFile(path: String) {
        val uri = Uri.fromFile(File(path))
        activity.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).also {
            it.data = uri
        })
    }

    /**
     * Moves the video to the mv directory unless a watermark is needed and [CategoryUtils.skipWatermark] is `false`.
     * Returns the resulting path.
     */
    private fun String.relocateToMvDir(): String {
        // Mirrors the doExport condition, so in watermark mode the path is returned unchanged. If
        // the copy fails, the original file is kept and its path returned.
        if (KeyValueStore.getInstance().needWatermark(activity) && !CategoryUtils.skipWatermark) {
            return this
        } else {
            val mvDir: String = FileUtil.getMvVideoSavedPath()
            val path = FileUtil.copyToDir(activity.applicationContext, this, mvDir, FileUtil.COPY_TYPE) ?: return this
            File(this).deleteRecursively()
            return path
        }
    }

    companion object
}
