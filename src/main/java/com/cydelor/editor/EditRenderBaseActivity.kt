/*
 * Base activity that decodes the image named by its intent, shows it in an EditRenderView added to
 * the display container, and sets up a tracking detector for still images. onCreate builds the
 * detector and starts the load. The render view's prepared callback and the finished load each
 * raise a flag. Whichever of the two arrives second triggers one forced refresh through
 * forceUpdateIfReady. saveImage reads the rendered pixels back and passes the written file to
 * onImageSaved, and all load and save coroutines run in one main-thread scope that onDestroy
 * cancels.
 */
package com.cydelor.editor

import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.cydelor.rttracker.RtTrackDetector
import com.cydelor.common.util.BitmapUtil
import com.cydelor.common.utils.ToastUtil
import com.cydelor.fxeditor.R
import com.cydelor.mediabridgelib.detect.PrecisionType
import com.cydelor.render.listener.SaveImageListener
import com.cydelor.render.view.EditRenderView
import com.cydelor.render.view.RenderViewBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

abstract class EditRenderBaseActivity : EditBaseActivity() {

    companion object {
        private const val TAG = "EditRenderBaseActivity"
    }

    /**
     * Assigned by initRtTracker in onCreate and released in onDestroy.
     */
    private lateinit var rtTrackDetector: RtTrackDetector
    /**
     * Assigned in initViews; onDestroy, onPause and onResume all use it, so initViews must have
     * run first.
     */
    private lateinit var renderView: EditRenderView
    /**
     * Bounds both the width and the height passed to the decoder.
     */
    private var maxImageWidth = ImageSizeConfig.getMaxImageSize()
    /**
     * Set by the render-prepared callback and cleared again by forceUpdateIfReady.
     */
    private var renderPrepared = false
    /**
     * Set once the decoded bitmap has been handed to the view and detection has finished; cleared
     * by forceUpdateIfReady.
     */
    private var bitmapReady = false
    private val scope = MainScope()

    protected fun getRenderView(): EditRenderView = renderView

    protected fun getRtTrackDetector(): RtTrackDetector = rtTrackDetector

    override fun initViews() {
        super.initViews()
        seekBar.visibility = View.VISIBLE
        // The anonymous subclass keeps the last bitmap given to setImage, so destroy recycles the
        // decoded image together with the view.
        renderView = object : EditRenderView(this) {
            private var bitmap: Bitmap? = null
            override fun destroy() {
                super.destroy()
                Log.d(TAG, "xbbo::render view destroy.")
                bitmap?.recycle()
                bitmap = null
            }

            override fun setImage(image: Bitmap?) {
                super.setImage(image)
                bitmap = image
            }
        }
        renderView.setDebugMode(false)
        renderView.setRenderPreparedCallback(object : RenderViewBase.RenderPreparedCallback {
            override fun onRenderPrepared() {
                renderPrepared = true
                // The refresh is queued onto the render thread instead of running on the UI
                // thread.
                renderView.runOnRenderThread(Runnable { renderView.refreshRender() })
                Log.d(TAG, "xbbo::Save image done. render view prepared.")
                forceUpdateIfReady()
                onImageLoaded()
                runPendingAction()
            }
        })
        displayContainer.addView(renderView)
        Log.d(TAG, "xbbo::render view added.")
    }


    private fun initRtTracker() {
        //Create detect for editor.
        rtTrackDetector = RtTrackDetector(this, true)
            .apply {
                setTrackEnabled(false)
                setRotation(90)
                setDetectMode(0)
                setPrecisionType(PrecisionType.MIDDLE)
                setImageMode(true)
            }
    }

    /**
     * Runs only when both flags are true, then clears them, so each pair of events causes one
     * update. It toggles comparison on and then off to force a redraw.
     */
    private fun forceUpdateIfReady() {
        if (renderPrepared && bitmapReady) {
            renderPrepared = false
            bitmapReady = false
            onCompareChanged(true)
            onCompareChanged(false)
            Log.d(TAG, "xbbo::forceUpdate done.")
        }
    }


    fun saveImage() {
        val imageWidth = renderView.imageWidth
        // ARGB_8888 uses 4 bytes per pixel, so a 1000x800 image allocates about 3.2 MB here.
        val targetBitmap = Bitmap.createBitmap(imageWidth, renderView.imageHeight, Bitmap.Config.ARGB_8888)
        showLoading()
        renderView.captureImage(targetBitmap, object : SaveImageListener {
            override fun onSaveDone(success: Boolean) {
                Log.d(TAG, "xbbo::Save image done. success=$success")
                if (success) {
                    // The file is written off the main thread, and the bitmap is recycled only
                    // after saveBitmap returns. The UI callback receives only the file.
                    scope.launch(Dispatchers.Default) {
                        val file = saveBitmap(targetBitmap)
                        runOnUiThread {
                            dismissLoading()
                            onImageSaved(file)
                        }
                        targetBitmap.recycle()
                    }
                } else {
                    // A failed capture still dismisses loading and reports null to onImageSaved.
                    runOnUiThread {
                        dismissLoading()
                        onImageSaved(null)
                    }
                    targetBitmap.recycle()
                }
            }
        })
    }

    private fun loadBitmap() {
        val uri = intent.data
        // A non-empty path extra takes precedence over the intent's data URI.
        val path = this.intent.getStringExtra("path")
        onBeforeLoad()
        scope.launch {
            showLoading()
            val bmp = async(Dispatchers.Default) {
                if (!TextUtils.isEmpty(path)) {
                    BitmapUtil.decodeFromPath(path, maxImageWidth, maxImageWidth)
                } else {
                    BitmapUtil.decodeFromUri(uri, this@EditRenderBaseActivity, maxImageWidth, maxImageWidth)
                }
            }.await()
            Log.d(TAG, "xbbo::load bitmap done. path=$path, bitmap=$bmp")
            // A null or already recycled result shows a toast and closes the activity.
            if (bmp == null || bmp.isRecycled) {
                dismissLoading()
                ToastUtil.show(this@EditRenderBaseActivity, R.string.edt_tst_load_failed)
                finish()
                return@launch
            }

            renderView.setImage(bmp)
            // Detection runs on the main dispatcher and is skipped if the bitmap was recycled in
            // the meantime, for example by the view's destroy.
            async (Dispatchers.Main) {
                if (bmp.isRecycled.not()) onBitmapDetect(bmp)
            }.await()

            val renderView = getRenderView()
            // Set only after detection has completed, so the forced update follows it.
            bitmapReady = true
            Log.d(TAG, "xbbo::Save image done. bitmap prepared.")
            renderView.post(Runnable { renderView.refreshRender() })
            forceUpdateIfReady()
            dismissLoading()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "xbbo::max image width = $maxImageWidth")
        /* Create rtTracker */
        initRtTracker()
        /* Load image for display and detect */
        loadBitmap()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any load or save coroutine still suspended before the view and detector are torn
        // down.
        scope.cancel()
        renderView.destroy()
        rtTrackDetector.release()
    }

    override fun onPause() {
        super.onPause()
        renderView.pause()
    }

    override fun onResume() {
        super.onResume()
        renderView.resume()
    }

    /**
     * Callback on loading image
     */
    abstract fun onBeforeLoad()

    /**
     * Callback when the render view is prepared
     */
    abstract fun onImageLoaded()

    /**
     * Callback on bitmap detect
     */
    abstract fun onBitmapDetect(bitmap: Bitmap?)
}
