/*
 * Runs the cutout editing screen. Loading is shown while views are set up. Once the component
 * reports ready, the front layer's cutout path is applied to melleZaComponent and its cutout layer
 * is kept. The code then checks whether the layer's mask yields any outline, runs one deferred
 * action if one is waiting, and hides the loading indicator. The remaining overrides set the asset
 * directory and config name, and they log analytics events.
 */
package com.cydelor.editor.cutout

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import analytics.Analytics
import com.cydelor.editor.EditComponentBaseActivity
import com.cydelor.editor.ResourceData
import com.cydelor.facesegment.FaceSegmentEngine
import com.cydelor.fxeditor.R
import com.calnonex.component.base.component.static_edit.IStaticCellView
import java.io.File

class EditCutoutActivity : EditComponentBaseActivity() {

    private val TAG = "EditCutoutActivity"

    /**
     * Created on the first findCachedView call and keyed by view id.
     */
    private var viewCache: HashMap<Int, View?>? = null

    private var maskBitmap: Bitmap? = null
    private var cutoutComponent: IStaticCellView? = null
    /**
     * Read and cleared in onComponentReady, so a queued action runs at most once there.
     */
    private var pendingAction: Runnable? = null

    override fun initViews() {
        super.initViews()
        showLoading()
    }

    override fun onComponentReady() {
        // Both !! throw if there is no front layer or it has no cutout path, and in that case
        // loading is never dismissed.
        val cutoutLayer = findFrontLayer()!!
        val cutoutPath = cutoutLayer.getCutoutPath()!!
        melleZaComponent.applyCutoutPath(cutoutPath)
        cutoutComponent = melleZaComponent.obtainCutoutLayer()
        // The result is ignored here; the only effects are caching the mask and possibly showing
        // the error toast.
        checkCanStroke()
        val runnable = pendingAction
        // Cleared before running, so the same action cannot be picked up again by a later ready
        // call.
        pendingAction = null
        if (runnable != null) {
            runnable.run()
        }
        dismissLoading()
    }

    // Stroking is only possible when the mask yields a non-empty outline.
    private fun checkCanStroke(): Boolean {
        // The mask is decoded only once and reused on later calls; a null or empty path leaves it
        // null.
        if (maskBitmap == null) {
            val maskImgPath = cutoutComponent?.maskImgPath
            Log.d(TAG, "xbbo::checkWeatherCanStroke. mask path=$maskImgPath")
            if (!maskImgPath.isNullOrEmpty()) {
                maskBitmap = File(maskImgPath).inputStream().buffered().use { BitmapFactory.decodeStream(it) }
            }
        }
        Log.d(TAG, "xbbo::checkWeatherCanStroke. mask=$maskBitmap")
        // With no mask it returns false without showing the toast.
        val mask = maskBitmap ?: return false
        val outline = FaceSegmentEngine.getOutLineByMask(mask, 0)
        Log.d(TAG, "xbbo::checkWeatherCanStroke. outline=$outline")

        // Scans every pixel in row-major order, where index i maps to x = i % width and y = i /
        // width. For example, width 4 and index 9 give pixel (1, 2). Only indices of non-zero
        // pixels are kept.
        val pointList = outline?.let { o -> (0 until o.width * o.height).filter { o.getPixel(it % o.width, it / o.width) != 0 } }
        // Counts as closed whenever at least one outline pixel is non-zero; a null outline counts
        // as not closed.
        val isClosed = pointList != null && pointList.isNotEmpty()
        if (!isClosed) {
            Toast.makeText(this.applicationContext, R.string.str_cutout_error, Toast.LENGTH_SHORT).show()
        }
        return isClosed
    }

    override fun getAssetDir(): String {
        return "cutout/component"
    }

    override fun isTemplateDirValid(templateDir: File): Boolean {
        // Every template directory is rejected.
        return false
    }

    override fun getConfigFileName(): String {
        return "ratio_16_9"
    }

    override fun proceedAfterAd() {
        super.proceedAfterAd()
        // The template id falls back to the config name when there is no template item or its file
        // name is null.
        Analytics.onEventWithParam(applicationContext, "edit_cutout_save", "templateid", templateItem?.fileName ?: getConfigFileName())
    }

    override fun onResourceChanged(position: Int, data: ResourceData): Boolean {
        super.onResourceChanged(position, data)
        // The base handler still runs, but this screen always returns false.
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLabel(getString(R.string.str_title_cutout))
    }

    override fun onCutoutClick(view: View) {
        super.onCutoutClick(view)
        Analytics.onEvent(applicationContext, "edit_cutout_adjust")
    }

    override fun onResume() {
        super.onResume()
        Analytics.onEvent(applicationContext, "edit_cutout_onresume")
    }

    fun findCachedView(id: Int): View? {
        val cache = this.viewCache ?: HashMap<Int, View?>().also {
            this.viewCache = it
        }
        var view = cache[id]
        // An id missing from the layout is cached as null, so it is looked up again on every call.
        if (view == null) {
            view = this.findViewById<View?>(id)
            cache[id] = view
        }

        return view
    }

}
