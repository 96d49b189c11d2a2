/*
 * Activity that applies a hair effect to a loaded image and lets the user choose a hair resource
 * and its strength. onBeforeLoad creates the native effect and fetches its HairParam.
 * onBitmapDetect runs face and hair detection and hands the result to the render view. Picking a
 * resource sets the param's path and strength; if the image is not loaded yet, that step is held
 * until onImageLoaded. Moving the seek bar changes the strength, which strengthMap remembers per
 * path.
 */
package com.cydelor.editor.hair

import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import analytics.Analytics
import com.cydelor.common.utils.ToastUtil
import com.cydelor.editor.AssetsResourceManager
import com.cydelor.editor.EditRenderBaseActivity
import com.cydelor.editor.ResourceData
import com.cydelor.fxeditor.R
import com.cydelor.render.param.HairParam
import com.cydelor.render.param.HairTrackInfo

class EditHairActivity : EditRenderBaseActivity() {

    /**
     * Belongs to effect nativeId; field changes reach the renderer only after dirty = true,
     * updateParam and requestRender, the order used in both onSeekProgress and onResourceChanged.
     */
    private lateinit var renderParam: HairParam
    private var imageLoaded: Boolean = false
    /**
     * Holds only the newest selection made before the image loaded; a later one replaces it.
     */
    private var pendingRunnable: Runnable? = null
    private var nativeId = -1
    private val hairTrackInfo = HairTrackInfo()
    /**
     * Lets switching back to a resource restore its earlier slider value; cleared when the empty
     * resource is chosen.
     */
    private val strengthMap = mutableMapOf<String, Float>()

    override fun initViews() {
        super.initViews()
        bottomAdapter.applyItemLayout(R.layout.edit_resource_item_no_name)
    }

    override fun hasUnsavedChanges(): Boolean {
        // Before onBeforeLoad there is no effect, so nothing counts as changed.
        if (!::renderParam.isInitialized) {
            return false
        }
        return renderParam.alpha != 0f
    }

    override fun onCompareChanged(pressed: Boolean) {
        super.onCompareChanged(pressed)
        Log.d(TAG, "jdoe::onComparePressed. pressed=$pressed")
        getRenderView().showOriginal(nativeId, pressed)
    }

    override fun onSeekProgress(progress: Int) {
        super.onSeekProgress(progress)
        val renderView = getRenderView()
        // Maps slider 0–100 to alpha 0.0–1.0, e.g. progress 35 gives 0.35.
        renderParam.alpha = progress * 1.0f / 100
        renderParam.dirty = true
        // Requires a path already set by onResourceChanged; with path still null the !! throws.
        strengthMap[renderParam.path!!] = renderParam.alpha
        Log.d(TAG, "jdoe::strength. path=${renderParam.path}, alpha=${renderParam.alpha}")
        getRenderView().updateParam(nativeId)
        getRenderView().requestRender()
    }

    override fun proceedAfterAd() {
        super.proceedAfterAd()
        saveImage()
        Analytics.logEventWithParam(applicationContext, "edit_hair_save", "templateid", bottomAdapter.currentTemplateId())
    }

    override fun onBitmapDetect(bmp: Bitmap?) {
        getRtTrackDetector().detectFace(bmp)
        getRtTrackDetector().detectHair(bmp)
        hairTrackInfo.faceRects = getRtTrackDetector().faceRects()
        hairTrackInfo.faceCount = getRtTrackDetector().faceCount()
        hairTrackInfo.width = getRtTrackDetector().imageWidth()
        hairTrackInfo.height = getRtTrackDetector().imageHeight()
        hairTrackInfo.hairRect = getRtTrackDetector().hairRect()
        getRenderView().setHairTrackInfo(hairTrackInfo)
        getRenderView().refreshTrackInfo()

        Log.d(TAG, "jdoe::detect=${hairTrackInfo.hairRect.contentToString()}, w=${hairTrackInfo.width}  h=${hairTrackInfo.height}")

        val pos = hairTrackInfo.hairRect
        // Null, or a rect whose first+third and second+fourth elements both sum to zero (an
        // all-zero rect does), counts as no hair; the toast is delayed 500 ms.
        if (pos==null || pos[0]+pos[2] == 0f && pos[1]+pos[3] == 0f) {
            getRenderView().postDelayed({ ToastUtil.show(this@EditHairActivity, R.string.str_no_hair_detect) }, 500)
        }
    }

    override fun onImageLoaded() {
        imageLoaded = true
        // Taken and cleared before running, so a stored selection runs at most once.
        val runnable = pendingRunnable
        pendingRunnable = null
        Log.d(TAG, "jdoe::onRenderPrepared. delay=$runnable")
        runnable?.run()
    }

    override fun onBeforeLoad() {
        // The returned id addresses this effect in every later render-view call.
        nativeId = getRenderView().createEffect(147, -1)
        renderParam = getRenderView().getParamById(nativeId) as HairParam
    }

    override fun onResourceChanged(position: Int, resource: ResourceData): Boolean {
        super.onResourceChanged(position, resource)
        Analytics.logEventWithParam(applicationContext, "edit_hair_template", "templateid", resource.name)

        val runnable = Runnable {
            Log.d(TAG, "jdoe::Hair click. path=${resource.path}, ratio=${strengthMap[resource.path] ?: 0.5f}")

            val renderView = getRenderView()
            if (!TextUtils.isEmpty(resource.path)) {
                // An unseen path starts at 0.5 (slider 50); a path chosen before resumes its
                // stored value, e.g. 0.8 gives progress 80.
                renderParam.alpha = strengthMap[resource.path] ?: 0.5f
                renderParam.path = resource.path
                strengthMap[resource.path!!] = renderParam.alpha
                seekBar.visibility = View.VISIBLE
                seekBar.setProgress((renderParam.alpha * 100).toInt(), false)
            } else {
                // An empty path means no effect: alpha 0 hides it and makes hasUnsavedChanges
                // false, and all remembered strengths are dropped.
                renderParam.alpha = 0f
                strengthMap.clear()
                seekBar.visibility = View.INVISIBLE
            }
            renderParam.dirty = true
            Log.d(TAG, "jdoe::resource. alpha=${renderParam.alpha}, path=${renderParam.path}")
            getRenderView().updateParam(nativeId)
            getRenderView().requestRender()
        }

        // Returns true either way; before load the work is stored for onImageLoaded.
        if (!imageLoaded) {
            pendingRunnable = runnable
            return true
        }
        runnable.run()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLabel(getString(R.string.str_title_hair))
        // Matches the 0.5 default strength a new resource starts with.
        seekBar.setProgress(50, false)
        AssetsResourceManager.instance.loadHairList {
            // Moves the adapter update onto the main thread whatever thread the callback arrives
            // on.
            runOnUiThread {
                bottomAdapter.selectItem(0)
                bottomAdapter.updateData(it, false)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Analytics.logEvent(applicationContext, "edit_hair_onresume")
    }

    companion object {
        private const val TAG = "EditHairActivity"
    }
}
