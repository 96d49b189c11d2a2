/*
 * A singleton ExportHost that runs the combine-edit video export. Callers first call prepare to
 * store the template group and id, the player manager and a preview bitmap. exportSlide then
 * registers a callback on that player and starts writing to FileUtil.exportPath. Finishing,
 * cancelling or failing goes through resetExport, which clears the player, the preview and the
 * flag, so prepare must run again before a later export.
 */
package com.cydelor.edit

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.cydelor.base.util.FileUtil
import com.cydelor.base.view.aiface.AiFaceHelper
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.component.player.IExportCallback
import com.calnonex.component.base.component.player.IPlayerManager
import export.ExportHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import slidecontrol.SlideExporter
import java.io.File

/**
 * For combine edit export feature.
 */
object CombineExportHelper : ExportHost {

    private val context: Application by lazy { AppContextHolder.getApplication() }

    /**
     * These are lateinit and are read on a successful finish, so prepare must have run first.
     */
    private lateinit var templateGroup: String
    private lateinit var templateId: String
    private var previewBitmap: Bitmap? = null

    private var playerManager: IPlayerManager? = null

    /**
     * Volatile makes each write visible to reads on other threads without locking.
     */
    @Volatile
    private var exporting = false

    private val isExporting get() = exporting

    /**
     * Asks the media scanner to index the saved file.
     */
    private fun scanMediaFile(path: String) {
        val uri = Uri.fromFile(File(path))
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.data = uri
        context.sendBroadcast(intent)
    }

    /**
     * Returns true only if an export was running. Local state is cleared right away, without
     * waiting for onExportCancel.
     */
    private fun cancelExport(): Boolean {
        Logger2.debug(TAG, "Cancel export! $exporting")
        if (exporting) {
            playerManager?.cancelExport()
            resetExport()
            return true
        }
        return false
    }

    /**
     * A release of true destroys the player and frees its codec, which happens only after a
     * successful finish. The callback is detached so later player events no longer reach this
     * object.
     */
    private fun resetExport(release: Boolean = false) {
        exporting = false
        playerManager?.apply {
            if (release) {
                this.onDestroy()
                this.releaseCodec()
            }
            this.setExportCallback(null)
        }
        playerManager = null
        previewBitmap = null
    }

    override fun getSlideResolution(): Point {
        // Falls back to 0x1 when no player is prepared.
        return playerManager?.slideResolution ?: Point(0, 1)
    }

    override fun exportSlide(onExporting: (Int) -> Unit, onExportDone: (String?) -> Unit) {
        // With no prepared player, nothing starts and neither callback is ever invoked.
        if (playerManager == null) return

        val dstPath = FileUtil.exportPath(context)
        playerManager?.let { playerManager ->
            val startTime = System.currentTimeMillis()
            playerManager.setExportCallback(object : IExportCallback {
                override fun onExportStart() {
                    Logger2.info(TAG, "Export start!")
                    exporting = true
                }

                override fun onExportProgress(progress: Float) {
                    Logger2.verbose(TAG, "Export progress=$progress")
                    // Progress arrives as a fraction, so 0.456 becomes 45 because toInt truncates.
                    onExporting.invoke((progress * 100).toInt())
                }

                override fun onExportFinish(success: Boolean, outputCount: Int) {
                    Logger2.info(TAG, "Export finish! $success, $outputCount")
                    // The reset runs before the result is delivered, so the player is already
                    // released when onExportDone runs.
                    resetExport(success)
                    if (success) {
                        LiveEventBus.get<String>("finish_combine_edit").post("ignore")
                        // This path is replaced by resolvePath's result when that is non-null.
                        // Only the scan uses it; onExportDone and saveStoryRecord get dstPath.
                        var savedPath = FileUtil.tempPath()
                        val resolvedPath = FileUtil.resolvePath(
                            context,
                            dstPath,
                            savedPath,
                            FileUtil.mode
                        )
                        if (resolvedPath != null) {
                            savedPath = resolvedPath
                        }

                        // The scan and the record are launched on the IO dispatcher without
                        // waiting, so onExportDone may be called first.
                        CoroutineScope(Dispatchers.IO).launch {
                            scanMediaFile(savedPath)
                            AiFaceHelper.saveStoryRecord(dstPath, templateGroup, templateId)
                        }

                        val useTime = (System.currentTimeMillis() - startTime) / 1000
                        onExportDone.invoke(dstPath)
                    } else {
                        onExportDone.invoke(null)
                    }
                }

                override fun onExportCancel() {
                    Logger2.debug(TAG, "Export cancelled!")
                    resetExport()
                }

                override fun onSlideExportErrorInfo(
                    exporter: SlideExporter,
                    code: Int,
                    info: String?
                ) {
                    // This only logs and does not reset state.
                    Log.e(TAG, "Export error! $code, $info")
                }

                override fun onSlideExportFailure(exporter: SlideExporter, code: Int) {
                    Log.e(TAG, "Export failure! $code")
                    resetExport()
                }
            })

            // Intermediate export files go to the app cache directory.
            val dstFolder = context.cacheDir.absolutePath
            playerManager.setTempExportDir(dstFolder)
            playerManager.startExport(dstPath)
            // The flag is also set here so onBackPressed can cancel before onExportStart arrives.
            exporting = true
        }
    }

    override fun showPreview(imageView: ImageView) {
        imageView.setImageBitmap(previewBitmap)
    }

    override fun onBackPressed(): Boolean {
        if (isExporting) {
            cancelExport()
            return true
        }
        return false
    }

    private const val TAG = "CombineExportHelper"

    /**
     * A repeat call replaces the previous player without resetting or detaching it.
     */
    fun prepare(
        group: String,
        id: String,
        player: IPlayerManager,
        previewBitmap: Bitmap?
    ) {
        templateGroup = group
        templateId = id
        this.playerManager = player
        this.previewBitmap = previewBitmap
    }
}
