/*
 * Hosts the editing screen's bottom panels: spiral, background and stroke panels, plus blur and
 * filter, which open as separate activities. The tab intercept sends the blur and filter tabs to
 * their activities once the component is ready. Every other tab goes to the tab listener, which
 * builds a panel on first use, caches it in layers by tab id, and swaps it into the bottom content
 * area. onComponentReady stores the cell view, copies its overlay bitmap, sets ready and
 * configures the tabs. onActivityResult passes crop, blur, filter and image-choice results back to
 * whichever cached panels exist.
 */
package com.cydelor.editor.stroke

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import analytics.Analytics
import com.cydelor.common.util.NetworkUtil
import com.cydelor.common.utils.ToastUtil
import com.cydelor.advanceditor.editbase.util.LogUtil
import com.cydelor.editor.EditComponent
import com.cydelor.editor.EditComponentBaseActivity
import com.cydelor.editor.cutout.SpiralView
import com.cydelor.editor.filter.FilterActivity
import com.cydelor.editor.filter.FilterResourceManager
import com.cydelor.editor.view.EditComponentsBottom
import com.cydelor.editor.view.SafeImageView
import com.cydelor.fxeditor.R
import com.calnonex.component.base.component.static_edit.IStaticCellView as StaticCellView
import java.io.File
import java.io.FilenameFilter
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class EditComponentActivity : EditComponentBaseActivity() {

    companion object {
        private const val TAG = "EditComponentActivity"

        /**
         * Request codes matched against requestCode in onActivityResult to decide which panel to
         * update.
         */
        private const val REQ_FILTER = 10009

        private const val REQ_BLUR = 10008

        private const val REQ_CHOOSE_IMG = 10007

        private const val REQ_CROP_IMG = 10002

        /**
         * Tab ids from EditComponentsBottom, also used as keys into layers.
         */
        private const val SPIRAL_ID = 0
        private const val BACKGROUND_ID = 1
        private const val STROKE_ID = 2
        private const val BLUR_ID = 3
        private const val FILTER_ID = 4

        private const val EXTRA_COMPONENT_PREFER_FUNCTION_ID = "component_prefer_function_id"
        private const val EXTRA_COMPONENT_FILTER_PATH = "component_filter_path"
        private const val EXTRA_COMPONENT_FILTER_STRENGTH = "component_filter_strength"

        /**
         * Accepts only entries named exactly "spiral" or "stroke", so isTemplateDirValid can count
         * them.
         */
        private object SpiralStrokeDirFilter : FilenameFilter {
            override fun accept(dir: File?, name: String?): Boolean {
                return name == "spiral" || name == "stroke"
            }
        }
    }

    /**
     * Taken from the launching intent; it picks the config file name and the starting tab when
     * there is no template.
     */
    private var preferFunctionId = SPIRAL_ID

    /**
     * The panel attached to the bottom content; it is made non-editable and detached before
     * another panel replaces it.
     */
    private var currentLayer: EditComponent? = null

    private var cellView: StaticCellView? = null
    /**
     * Stays false until onComponentReady has a cell view; until then the intercept returns false
     * for every tab.
     */
    private var ready = false
    /**
     * A mutable ARGB_8888 copy of the cell's bitmap, shown in the compare overlay and recycled in
     * onDestroy.
     */
    private var overlayBitmap: Bitmap? = null

    /**
     * Last result from FilterActivity, sent back to it so it reopens on the previous choice; both
     * are null before any filter result.
     */
    private var filterStrength: Float? = null
    private var filterPath: String? = null
    /**
     * Only ever changes from false to true, once a preset filter has been picked; isVip reads it.
     */
    private var filterApplied = false

    /**
     * Panel cache keyed by tab id, so each panel is built once and keeps its state across tab
     * switches.
     */
    private val layers = SparseArray<EditComponent>(4)

    override fun initViews() {
        // Read before super.initViews() so the preference is already set when the base setup runs.
        preferFunctionId =
            intent.getIntExtra(EXTRA_COMPONENT_PREFER_FUNCTION_ID, SPIRAL_ID)
        super.initViews()
        showLoading()
        // Returning true consumes the click, so the blur and filter tabs never reach the tab
        // listener while ready is true.
        findViewById<EditComponentsBottom>(R.id.edit_bottom_tab).mIntercept = {
            if (ready) {
                when (it) {
                    BLUR_ID -> {
                        // Makes the front layer current before BlurActivity starts; the double
                        // bang throws if there is no front layer or it has no id.
                        val frontLayerId = findFrontLayer()!!.layerId!!
                        melleZaComponent.setCurrentLayerId(frontLayerId)
                        startActivityForResult(
                            Intent(this@EditComponentActivity, BlurActivity::class.java),
                            REQ_BLUR
                        )
                        true
                    }
                    FILTER_ID -> {
                        melleZaComponent.setCurrentLayerId(findFrontLayer()!!.layerId!!)
                        startActivityForResult(
                            Intent(
                                this@EditComponentActivity,
                                FilterActivity::class.java
                            ).apply {
                                putExtra(EXTRA_COMPONENT_FILTER_PATH, filterPath)
                                putExtra(EXTRA_COMPONENT_FILTER_STRENGTH, filterStrength)
                            }, REQ_FILTER
                        )
                        true
                    }
                    else -> false
                }
            } else {
                false
            }
        }
        // Runs in a coroutine because it may have to suspend until the outgoing panel unlocks.
        findViewById<EditComponentsBottom>(R.id.edit_bottom_tab).mTabListener = { tab ->
            scope.launch {
                currentLayer?.run {
                    // A locked panel keeps the loading indicator up and suspends here until its
                    // runWhenReady callback fires.
                    if (isLocked()) {
                        showLoading()
                        awaitReady(this)
                        dismissLoading()
                    }
                    findViewById<FrameLayout>(R.id.edit_bottom_content).removeAllViews()
                    setEditable(false);
                }
                // A cached panel is reused; otherwise one is built for SPIRAL_ID, BACKGROUND_ID or
                // STROKE_ID, and any other id throws.
                val layer = layers[tab] ?: when (tab) {
                    // The spiral panel works on the float layer, while the background and stroke
                    // panels work on the front layer.
                    SPIRAL_ID -> SpiralView(this@EditComponentActivity).apply {
                        onCellSelected(cellView!!)
                        setTemplate(templateItem)
                        mLayerProvider = { findFloatLayer() }
                        mOnSpiralChanged = {
                            refreshTouchForLayer(it)
                            updateSaveIcon()
                        }
                        mShowLayer = { setFloatLayerHidden(!it) }
                        mTouchEnable = { enableFloatTouch() }
                        mReset = { recoverDefaultFloat() }
                    }
                    BACKGROUND_ID -> BackgroundView(this@EditComponentActivity).apply {
                        applyCellView(cellView!!)
                        mLayerProvider = { findFrontLayer() }
                        mTouchEnable = { enableFrontTouch() }
                    }
                    STROKE_ID -> StrokeView(this@EditComponentActivity).apply {
                        bindCellView(cellView!!)
                        mLayerProvider = { findFrontLayer() }
                        mOnStrokeTypeChanged = {
                            updateSaveIcon()
                        }
                        mTouchEnable = { enableFrontTouch() }
                    }
                    else -> throw IllegalArgumentException("This is impossible!")
                }.also { layers.put(tab, it) }
                // Rebinding the shared seekBar each time makes it drive whichever panel is now
                // shown.
                layer.setEditable(true)
                layer.bindSeekBar(seekBar)
                currentLayer = layer
                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.gravity = Gravity.TOP or Gravity.START
                findViewById<FrameLayout>(R.id.edit_bottom_content).addView(currentLayer as View, params)
                Log.d(TAG, "xbbo::tab click, item=$currentLayer")
            }
        }
    }

    override fun initBottomList() {
        findViewById<ConstraintLayout>(R.id.edit_bottom_resources).removeAllViews()
        findViewById<ConstraintLayout>(R.id.edit_bottom_resources).visibility = View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.edit_bottom_overlay).visibility = View.VISIBLE
    }

    /**
     * True if any cached panel under keys 0 to 3 reports isReady, or else if a preset filter was
     * applied.
     */
    override fun isVip(): Boolean {
        for (i in 0 until 4) {
            val layer = layers[i]
            if (layer != null && layer.isReady()) {
                return true
            }
        }
        return filterApplied
    }

    override fun getConfigFileName(): String {
        // Any preference other than SPIRAL_ID selects "stroke".
        return if (preferFunctionId == SPIRAL_ID) {
            "spiral"
        } else {
            "stroke"
        }
    }

    /**
     * Valid when fewer than two matching entries exist: a dir with both "spiral" and "stroke"
     * gives 2 and is rejected, while one or none passes; a null list counts as 0.
     */
    override fun isTemplateDirValid(templateDir: File): Boolean {
        val list = templateDir.list(SpiralStrokeDirFilter)
        return (list?.size ?: 0) < 2
    }

    override fun onComponentReady() {
        Log.d(TAG, "xbbo::onAutoProcessEffectDone.")
        // The front layer is made current first, so getCurrentEditCellView returns that layer's
        // cell.
        melleZaComponent.setCurrentLayerId(findFrontLayer()!!.layerId!!)
        melleZaComponent.getCurrentEditCellView()?.let {
            scope.launch {
                // cellView is set before ready becomes true, so the cellView!! calls in the panel
                // constructors only run once it is non-null.
                cellView = it
                it.p2_1Bitmap?.run {
                    // The copy gives the overlay its own mutable bitmap, which onDestroy recycles.
                    overlayBitmap = copy(Bitmap.Config.ARGB_8888, true)
                    findViewById<FrameLayout>(R.id.edit_display_overlay)
                        .findViewById<SafeImageView>(R.id.iv_content_bg).setImageBitmap(overlayBitmap);
                }
                // Segmentation is started by hand only when the network is available; without it a
                // toast is shown, but ready still becomes true.
                if (!it.isSegmentDone()) {
                    Log.d(TAG, "xbbo::checkState. segmentImgManual")
                    if (NetworkUtil.isNetworkAvailable(this@EditComponentActivity)) {
                        segmentImgManual(it)
                    } else {
                        ToastUtil.showShortToast(this@EditComponentActivity, R.string.common_network_error)
                    }
                }
                ready = true
                // With a template, the spiral tab depends on a float layer existing, unsupported
                // features are passed to configure, and the first visible tab is selected; without
                // one, all tabs are enabled and the preferred tab is selected.
                if (null != templateItem) {
                    val list = melleZaComponent.getTemplateUnsupportedFeature(findFrontLayer()!!.layerId!!) ?: emptyList()
                    val spiralAvailable = findFloatLayer() != null
                    findViewById<EditComponentsBottom>(R.id.edit_bottom_tab).run {
                        configure(spiralAvailable, list)
                        mCurrentTab = getFirstVisibleTab()
                    }
                } else {
                    findViewById<EditComponentsBottom>(R.id.edit_bottom_tab).run {
                        configure(true, ArrayList())
                        mCurrentTab = preferFunctionId
                    }
                }
                dismissLoading()
            }
        } ?: run {
            dismissLoading()
        }
    }

    override fun onCompareChanged(compare: Boolean) {
        // The overlay holding the copied bitmap is shown only while compare is on.
        findViewById<FrameLayout>(R.id.edit_display_overlay).visibility =
            if (compare) View.VISIBLE else View.GONE
        if (compare) {
            Analytics.onEvent(applicationContext, "cutEdit_origin_click")
        }
    }

    override fun proceedAfterAd() {
        super.proceedAfterAd();
        Analytics.onEvent(applicationContext, "cutEdit_save_click")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On RESULT_OK each request updates only panels already in the cache; the as? casts skip
        // missing ones.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // After a crop, both the stroke effect and the custom background are refreshed.
                REQ_CROP_IMG -> {
                    (layers[STROKE_ID] as? StrokeView)?.refreshStrokeEffect()
                    (layers[BACKGROUND_ID] as? BackgroundView)?.reloadCustomBackground()
                }
                REQ_BLUR -> {
                    (layers[BACKGROUND_ID] as? BackgroundView)?.resetToDefault()
                }
                REQ_FILTER -> {
                    data?.run {
                        filterPath = getStringExtra(EXTRA_COMPONENT_FILTER_PATH)
                        // Strength defaults to 1F when the extra is absent.
                        filterStrength = getFloatExtra(EXTRA_COMPONENT_FILTER_STRENGTH, 1F);
                        LogUtil.logD(TAG, "xbbo::component. saved path=$filterPath, strength=$filterStrength")
                        // filterApplied is set only when the path resolves to a known filter that
                        // is a preset; an unknown path leaves the save icon and background as they
                        // were.
                        filterPath?.let { path ->
                            FilterResourceManager.getInstance().findFilterByPath(path)?.let {
                                filterApplied =
                                    filterApplied or FilterResourceManager.getInstance().isPresetFilter(
                                        it.englishName
                                    )
                                updateSaveIcon()
                                (layers[BACKGROUND_ID] as? BackgroundView)?.resetToDefault()
                            }
                        }
                    }
                }
                REQ_CHOOSE_IMG -> {
                    data?.run {
                        getStringExtra("path")?.apply {
                            // The path must be non-empty and exist on disk, and it is applied only
                            // if the shown panel is a BackgroundView.
                            if (isNotEmpty() && File(this).exists()) {
                                (currentLayer as? BackgroundView)?.updateCustomBackground(this)
                            }
                        }
                    }
                }
                else -> {
                    // Do nothing
                }
            }
        } else {
            // A crop that does not return RESULT_OK makes the background panel reapply its
            // selected bitmap.
            if (requestCode == REQ_CROP_IMG) {
                (layers[BACKGROUND_ID] as? BackgroundView)?.applySelectedBitmap()
            }
        }
    }

    override fun onCutoutClick(v: View) {
        Analytics.onEvent(applicationContext, "cutEdit_cutout_adjust_click")
        for (i in 0 until 4) {
            layers[i]?.isTouchable()
        }
        super.onCutoutClick(v)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each cached panel is destroyed after super.onDestroy(), and then the overlay copy is
        // recycled.
        for (i in 0 until 4) {
            layers[i]?.onDestroy()
        }
        recycleBitmap(overlayBitmap)
    }

    // Suspends until the layer reports that it is ready.
    suspend fun awaitReady(layer: EditComponent) {
        // Turns the panel's runWhenReady callback into a suspension point for the tab listener.
        suspendCancellableCoroutine<Unit> {
            layer.runWhenReady(ResumeRunnable(it))
        }
    }

    /**
     * Resumes the suspended awaitReady call with Unit when the panel runs it.
     */
    private class ResumeRunnable(private val cont: CancellableContinuation<Unit>) : Runnable {
        override fun run() {
            cont.resume(Unit)
        }
    }

    override fun getAssetDir(): String {
        return "stroke/component"
    }
}
