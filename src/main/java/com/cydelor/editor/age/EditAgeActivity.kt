/*
 * Drives an age-effect editing screen: it registers one effect with the render view before
 * loading, keeps its AgeParam, and feeds it a resource path and a 0–1 strength taken from a
 * slider. A resource choice that arrives before the image has loaded is stored as one pending
 * runnable and run from onImageLoaded; later choices apply at once. Face detection on the loaded
 * bitmap fills a reused FaceInfo that is handed to the renderer. Strengths are cached per path, so
 * switching back to a resource restores its slider position.
 */
package com.cydelor.editor.age

import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
import androidx.recyclerview.widget.RecyclerView
import analytics.Analytics
import com.cydelor.common.utils.ToastUtil
import com.cydelor.editor.AssetsResourceManager
import com.cydelor.editor.EditRenderBaseActivity
import com.cydelor.editor.ResourceData
import com.cydelor.editor.view.SeekBarLayout
import com.cydelor.fxeditor.R
import com.cydelor.render.param.AgeParam
import com.cydelor.render.param.FaceInfo

class EditAgeActivity : EditRenderBaseActivity() {
    companion object {
        internal const val TAG = "EditAgeActivity"
    }

    /**
     * Set in onImageLoaded; until then onResourceChanged defers its work into pendingRunnable.
     */
    private var imageLoaded = false
    /**
     * Holds at most one deferred resource change, so a newer choice made before loading replaces
     * an older one.
     */
    private var pendingRunnable: Runnable? = null
    /**
     * Effect handle returned by addEffect and passed to every updateParam, setEffectDisabled and
     * getParamById call; it stays -1 until onBeforeLoad runs.
     */
    private var nativeId = -1
    private var mParam: AgeParam? = null

    private val faceInfo = FaceInfo()
    /**
     * Last strength chosen for each resource path; it is cleared when an empty path is selected.
     */
    private val floatValues = mutableMapOf<String, Float>()

    override fun initBottomList() {
        // Hides the inherited bar; seekBar is replaced by a new SeekBarLayout below.
        seekBar.visibility = View.GONE

        // Inflated without attaching so it can be added below with constraint params; the inflated
        // root must be a TextView for the cast that follows.
        val inflate = LayoutInflater.from(this).inflate(
            R.layout.edit_panel_seekbar_progress,
            findViewById(R.id.root_layout),
            false
        )
        val tvProgress = inflate as TextView

        val layoutParams = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.leftToLeft = LayoutParams.PARENT_ID
        layoutParams.rightToRight = LayoutParams.PARENT_ID
        // Pins the progress label to the bottom edge of the display frame, centred by the left and
        // right parent constraints.
        layoutParams.bottomToBottom = findViewById<FrameLayout>(R.id.edit_display).id
        layoutParams.leftMargin = resources.getDimensionPixelOffset(R.dimen.dp_18)
        layoutParams.rightMargin = resources.getDimensionPixelOffset(R.dimen.dp_18)
        val root = findViewById<ConstraintLayout>(R.id.root_layout)
        root.addView(tvProgress, layoutParams)

        val rvMenu = findViewById<RecyclerView>(R.id.rv_bottom)
        rvMenu.visibility = View.GONE

        // Reassigns the inherited slider property, so every later read of seekBar refers to this
        // new layout.
        seekBar = SeekBarLayout(this)
        seekBar.setTextDisplay(tvProgress)
        // The default of 50 matches the 0.5 strength given to a path with no cached value.
        seekBar.setDefaultValue(50)
        seekBar.setOnSeekBarChangeListener(object : SeekBarLayout.SimpleOnSeekBarChangeListener() {
            override fun onProgressChanged(seeBar: SeekBar?, progress: Int, fromUser: Boolean) {
                onSeekProgress(progress)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                super.onStopTrackingTouch(seekBar)
                // Logged once, when a drag ends, rather than on each progress step.
                Analytics.onEvent(applicationContext, "edit_aging_adjust")
            }
        })
        val seekBarParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        seekBarParams.leftMargin = resources.getDimensionPixelOffset(R.dimen.dp_18)
        seekBarParams.rightMargin = resources.getDimensionPixelOffset(R.dimen.dp_18)
        seekBarParams.leftToLeft = LayoutParams.PARENT_ID
        seekBarParams.rightToRight = LayoutParams.PARENT_ID
        seekBarParams.topToTop = LayoutParams.PARENT_ID
        // The slider spans the parent's width and sits above the gap view.
        seekBarParams.bottomToTop = findViewById<View>(R.id.gap).id

        val rvBottom = findViewById<ConstraintLayout>(R.id.edit_bottom_resources)
        rvBottom.addView(seekBar, seekBarParams)
    }

    /**
     * Counts as changed only when a non-empty path is set, so an empty or null path means nothing
     * to save.
     */
    override fun hasUnsavedChanges(): Boolean {
        if (mParam == null) return false

        return !TextUtils.isEmpty(mParam!!.path)
    }

    override fun onCompareChanged(isCompare: Boolean) {
        super.onCompareChanged(isCompare)
        // Turns the age effect off while compare mode is active and back on when it ends.
        getRenderView().setEffectDisabled(nativeId, isCompare)
    }

    /**
     * Maps progress to strength, so progress 73 gives 0.73; resChanged is set false to mark a
     * strength-only update, unlike onResourceChanged, which sets it true; nothing happens when no
     * path is set.
     */
    override fun onSeekProgress(progress: Int) {
        super.onSeekProgress(progress)
        val path = mParam!!.path
        if (path != null) {
            val strength = progress * 1.0f / 100
            mParam!!.strength = strength
            mParam!!.resChanged = false

            floatValues[path] = strength
            getRenderView().updateParam(nativeId)
            getRenderView().renderRequest()
        }
    }

    override fun proceedAfterAd() {
        super.proceedAfterAd()
        Log.d(TAG, "xbbo::onSureClick.")
        saveImage()
        // Reports the slider progress at save time as the extent value.
        Analytics.onEventWithParam(applicationContext, "edit_aging_save", "extent", seekBar.progress.toString())
    }

    /**
     * Runs the detector on the bitmap, copies each of its results into the shared faceInfo and
     * passes that object to the renderer.
     */
    public override fun onBitmapDetect(bmp: Bitmap?) {
        getRtTrackDetector().detect(bmp)
        faceInfo.faceRect = getRtTrackDetector().getFaceRect()
        faceInfo.marks = getRtTrackDetector().getMarks()
        faceInfo.faceCount = getRtTrackDetector().getFaceCount()
        faceInfo.euler = getRtTrackDetector().getEuler()
        faceInfo.rotation = getRtTrackDetector().getRotation()
        faceInfo.marks3D = getRtTrackDetector().getMarks3D()
        faceInfo.transform = getRtTrackDetector().getTransform()
        faceInfo.marksIris = getRtTrackDetector().getMarksIris()
        faceInfo.imageWidth = getRtTrackDetector().getImageWidth()
        faceInfo.imageHeight = getRtTrackDetector().getImageHeight()

        getRenderView().setFaceInfo(faceInfo)

        // No face found: tell the user after a short delay
        if (faceInfo.faceCount <= 0) {
            // Shows the message after a 500 ms delay on the render view.
            getRenderView().postDelayed({ ToastUtil.show(this@EditAgeActivity, R.string.str_no_age_detect) }, 500)
        }
    }

    override fun onImageLoaded() {
        imageLoaded = true

        // Clears the field before running, so a deferred change runs only once.
        val runnable = pendingRunnable
        pendingRunnable = null
        Log.d(TAG, "xbbo::onRenderPrepared. delay=$runnable")
        runnable?.run()
    }

    override fun onBeforeLoad() {
        // Must run before any resource or slider handler, because those read nativeId and mParam.
        nativeId = getRenderView().addEffect(142, -1)
        mParam = getRenderView().getParamById(nativeId) as AgeParam
    }

    /**
     * Wraps the change in a runnable so it can either wait for the image to load or run at once.
     */
    public override fun onResourceChanged(position: Int, data: ResourceData): Boolean {
        super.onResourceChanged(position, data)
        val runnable = Runnable{
            Log.d(TAG, "xbbo::onResourceClick. path=" + data.path)

            mParam!!.disabled = false
            mParam!!.resChanged = true

            val path = data.path
            if (!TextUtils.isEmpty(path)) {
                // An unseen path starts at 0.5, shown as progress 50; a cached 0.3 restores
                // progress 30.
                val strength: Float = floatValues[path] ?: 0.5f
                mParam!!.strength = strength
                mParam!!.path = path
                // Stores the value back so this path now has a cache entry.
                floatValues[path!!] = strength
                seekBar.visibility = View.VISIBLE
                seekBar.setProgress((strength * 100).toInt(), false)
            } else {
                // An empty path sets strength to 0, drops every cached strength and hides the
                // slider while keeping its space in the layout.
                mParam!!.strength = 0f
                mParam!!.path = path
                floatValues.clear()
                seekBar.visibility = View.INVISIBLE
            }

            getRenderView().updateParam(nativeId)
            getRenderView().renderRequest()
        }
        // Defer until the renderer is ready
        if (!imageLoaded) {
            pendingRunnable = runnable
        } else {
            runnable.run()
        }
        // Reports the change as handled even when it is only deferred.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLabel(getString(R.string.str_title_age))
        // Selects the first loaded age resource on the UI thread; if the image has not loaded yet,
        // this becomes the pending change.
        AssetsResourceManager.instance.loadAgeList { resourceList ->
            runOnUiThread { onResourceChanged(0, resourceList[0]) }
        }
    }


    override fun onResume() {
        super.onResume()
        Analytics.onEvent(applicationContext, "edit_aging_onresume")
    }
}
