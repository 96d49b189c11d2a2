/*
 * Lets the user refine one layer's cutout mask with a brush and an eraser, then stores the result.
 * onCreate runs initViews, initSegmentComponent and initBitmaps in that order. initBitmaps fetches
 * the layer's cell view by layerId on a background dispatcher, prepares a mutable picture copy and
 * a mask, and passes both to the segment component. The component then drives this activity
 * through ISegmentCallback: it shows and hides the loading overlay, adds its editing view,
 * refreshes the undo and redo icons and, after a save, triggers saveEditResult. saveEditResult
 * writes the results back and finishes with RESULT_OK.
 */
package com.cydelor.editor.cutout

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.airbnb.lottie.LottieAnimationView
import com.cydelor.editor.view.CircleRingView
import com.cydelor.fxeditor.BaseActivity
import com.cydelor.fxeditor.R
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.segment.ISegmentCallback
import com.calnonex.component.base.component.segment.ISegmentComponent
import com.calnonex.component.base.component.segment.KSizeLevel
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.base.component.segment.SegmentConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serves as the single click listener for undo, redo, brush, eraser and the loading overlay, and
 * routes each by view id in onClick.
 */
class CutoutActivity : BaseActivity(), View.OnClickListener {

    // Action reporting is currently a no-op.
    private fun reportAction(action: String) {
    }

    /**
     * Read from the launching intent. initBitmaps and saveEditResult dereference it with !!, so a
     * launch without this extra throws.
     */
    private var layerId: String? = null

    private lateinit var loadingLayout: ConstraintLayout
    private lateinit var loadingAnimationView: LottieAnimationView
    private lateinit var maskImageView: ImageView


    /**
     * Comes from toBitmap. It is shown in maskImageView while loading and is passed again as the
     * last bitmap to saveSegmentResult.
     */
    private var resultBitmap: Bitmap? = null
    private var sourceBitmap: Bitmap? = null
    /**
     * Path to a stored mask image. When it is empty, initBitmaps builds the mask from the layer's
     * front bitmap instead.
     */
    private var maskPath = ""
    /**
     * Cancelled in onDestroy, so a load still in flight cannot reach doSegment afterwards.
     */
    private val scope = MainScope()

    private lateinit var preSetupView: ImageView
    private lateinit var nextSetupView: ImageView
    private lateinit var paintBrushView: TextView
    private lateinit var rubberView: TextView
    private lateinit var seekBarValueView: TextView

    private lateinit var strengthSeekBar: StrengthSeekBar

    private lateinit var segmentComponent: ISegmentComponent

    private val maskColor = Color.parseColor("#80FCDF00")

    /**
     * Set once, in initViews, when the overlay first appears. finishHandleEffect measures elapsed
     * time from it.
     */
    private var startTime: Long = 0

    private lateinit var sizeView: CircleRingView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cutout_layout)


        // The open flag is read but not used.
        intent.getIntExtra("cutout_edit_open_flag", 10002)
        layerId  = intent.getStringExtra("cutout_edit_layer_id")

        // Views come first because the callbacks and initBitmaps touch them. The component is set
        // up before initBitmaps because that load ends in doSegment.
        initViews()
        initSegmentComponent()
        initBitmaps()
    }

    private fun exitEditor() {
        segmentComponent.cancelSegmentEdit()
        sourceBitmap?.recycle()
        finish()
    }

    /**
     * Only starts the save. The write and finish happen once the component calls saveEditResult.
     */
    private fun applyEdit() {
        showLoadingView()
        segmentComponent.saveSegmentEdit()
    }

    private fun redo() {
        segmentComponent.nextSetup()
        reportAction("redo")
    }

    private fun switchToBrush() {
        // true selects brush mode and false selects eraser mode. The two selected flags keep
        // exactly one of those buttons highlighted.
        segmentComponent.changeEditMode(true)
        rubberView.isSelected = false
        paintBrushView.isSelected = true
        reportAction("brush")
    }

    private fun undo() {
        segmentComponent.preSetup()
        reportAction("undo")
    }


    private fun switchToRubber() {
        segmentComponent.changeEditMode(false)
        paintBrushView.isSelected = false
        rubberView.isSelected = true
        reportAction("rubber")
    }

    /**
     * Returns a bitmap the size of the input, filled with one solid color wherever the input has
     * alpha. DST_IN keeps the destination fill scaled by the source alpha, so a transparent input
     * pixel becomes transparent and a half-opaque one becomes half-opaque.
     */
    private fun createMaskedBitmap(bitmap: Bitmap): Bitmap {
        val paint = Paint(1)
        val intrinsicWidth = bitmap.width
        val intrinsicHeight = bitmap.height
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        val output =
            Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888).apply {
                eraseColor(Color.parseColor("#FCDF00"))
            }

        val canvas = Canvas(output)
        canvas.drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(output, 0.0f, 0.0f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint)
        return output
    }

    private fun hideLoadingView() {
        loadingAnimationView.cancelAnimation()
        loadingLayout.visibility = View.GONE
    }

    override fun onBackPressed() {
        // Back is ignored while the overlay is visible, so the editor cannot be left
        // mid-processing.
        if (this::loadingLayout.isInitialized && loadingLayout.visibility == View.VISIBLE) {
            return
        }
        exitEditor()
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        // Detaching the callback keeps the component from calling into this destroyed activity.
        segmentComponent?.setSegmentCallback(null)
        segmentComponent?.clearRes()
    }

    private fun initBitmaps() {
        // Set inside the background block and read on the main thread only after await returns.
        var bgCopy: Bitmap? = null
        var maskCopy: Bitmap? = null
        scope.launch {
            val initJob = async(Dispatchers.Default) {
                // If the layer has no cell view, the block returns with both copies null, and the
                // coroutine then finishes the activity.
                val bean = ComponentFactory.instance.melleZaComponent!!.getCellViewViaLayerId(layerId!!) ?: return@async

                maskPath = bean.maskBitmapPath ?: ""
                resultBitmap = toBitmap(bean)

                withContext(Dispatchers.Main) {
                    maskImageView.setImageBitmap(resultBitmap)
                }

                val result = resultBitmap
                if (result != null) {
                    // The mutable copy goes to the segment component, while resultBitmap itself is
                    // kept for saving.
                    bgCopy = result.copy(Bitmap.Config.ARGB_8888, true)
                }else{
                    finish()
                    return@async
                }

                if (!maskPath.isNullOrEmpty()) {
                    // If the file is missing or cannot be decoded, getOrNull yields null and the
                    // activity finishes after await.
                    maskCopy = runCatching { java.io.File(maskPath).inputStream().buffered().use { BitmapFactory.decodeStream(it) } }.getOrNull()?.copy(Bitmap.Config.ARGB_8888, true)
                } else {
                    maskCopy = bean.frontBitmap!!.copy(Bitmap.Config.ARGB_8888, true)
                    // With no stored mask, the layer's front bitmap becomes a solid-colored
                    // silhouette of its opaque pixels.
                    maskCopy = createMaskedBitmap(maskCopy!!)
                }
            }
            initJob.await()
            val bgBmp = bgCopy
            val maskBmp = maskCopy
            // Also skips doSegment if the activity started finishing or was destroyed during the
            // load.
            if (bgBmp != null && maskBmp != null && !isFinishing && !isDestroyed) {
                segmentComponent.doSegment(bgBmp, maskBmp)
            }else{
                finish()
            }
        }
    }

    /** The layer's picture as it stands (filtered once a filter came back), which the brush edits the cutout of. */
    private fun toBitmap(cell: IStaticCellView): Bitmap? {
        // If the file exists but decodeStream returns null, the chain falls through to
        // frontBitmap.
        return cell.p2_1Bitmap ?: cell.staticElement?.localImageSrcPath?.let { path ->
            java.io.File(path).takeIf { it.exists() }?.inputStream()?.buffered()?.use { BitmapFactory.decodeStream(it) }
        } ?: cell.frontBitmap
    }

    private fun initSeekBar() {
        strengthSeekBar = this.findViewById(R.id.ss_edit_cutout)
        strengthSeekBar.setShowText(false)
        strengthSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
                // Hides the size ring and the component's size preview. It is posted 500 ms after
                // a drag ends.
                private val hideRunnable = Runnable {
                    sizeView.visibility = View.GONE
                    segmentComponent.showPaintSize(false)
                }
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Progress 0 is clamped to 1 for the radius only; the label still shows 0. The
                    // radius runs from about 20.45 to 65. For example, progress 50 gives 20 + 22.5
                    // = 42.5, and the ring is drawn 25 smaller, at 17.5.
                    val realProgress = if (progress == 0) 1 else progress
                    val radius = 20 + 45.0f * realProgress / 100.0f
                    sizeView.setCrRadius(radius - 25)
                    segmentComponent.setSegmentSize(radius)
                    seekBarValueView.text = progress.toString()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    // Drops a pending hide, so a drag started within 500 ms of the last one keeps
                    // the ring visible.
                    strengthSeekBar.removeCallbacks(hideRunnable)
                    sizeView.visibility = View.VISIBLE
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    strengthSeekBar.postDelayed(hideRunnable, 500)
                }

            })
    }

    private fun initSegmentComponent() {
        segmentComponent = ComponentFactory.instance.segmentComponent!!
        segmentComponent.setSegmentCallback(object : ISegmentCallback{
            override fun updateEditRecord() {
                // Sets both enabled flags from the component and swaps in the press images when a
                // step is unavailable.
                nextSetupView.isEnabled = segmentComponent.isNextSetupEnable()
                if(nextSetupView.isEnabled){
                    nextSetupView.setImageResource(R.drawable.selector_next_setup)
                }else{
                    nextSetupView.setImageResource(R.drawable.editor_next_press)
                }

                preSetupView.isEnabled = segmentComponent.isPreSetupEnable()
                if(preSetupView.isEnabled){
                    preSetupView.setImageResource(R.drawable.selector_pre_setup)
                }else{
                    preSetupView.setImageResource(R.drawable.editor_previous_press)
                }
            }

            // Keeps the overlay up for at least one second after startTime. If processing ends at
            // 300 ms, the overlay hides 700 ms later; at 1500 ms it hides at once.
            override fun finishHandleEffect() {
                scope.launch {
                    // The preview picture is cleared because the component's own view now shows
                    // the result.
                    maskImageView.setImageBitmap(null)
                    maskImageView.visibility = View.GONE
                    val endTime = System.currentTimeMillis() - startTime
                    if (endTime < 1000) {
                        val delayTime = 1000 - endTime
                        val container = findViewById<FrameLayout>(R.id.fl_segment_container)
                        container.postDelayed({
                            hideLoadingView()
                        }, delayTime)
                    } else {
                        hideLoadingView()
                    }
                }
            }

            override fun startHandleEffect() {
                showLoadingView()
            }

            override fun conditionReady() {
                // The component's editing view becomes visible only once it is added to this
                // container.
                val setupView = segmentComponent.getSegmentView()
                if (setupView != null) {
                    val container = findViewById<FrameLayout>(R.id.fl_segment_container)
                    container.addView(setupView)
                }
            }

            override fun actionUp() {
                // Unlike updateEditRecord, this only switches icons to the enabled ones. Disabled
                // icons are restored only by updateEditRecord.
                preSetupView.isEnabled = segmentComponent.isPreSetupEnable()
                nextSetupView.isEnabled = segmentComponent.isNextSetupEnable()
                if(preSetupView.isEnabled){
                    preSetupView.setImageResource(R.drawable.selector_pre_setup)
                }
                if(nextSetupView.isEnabled){
                    nextSetupView.setImageResource(R.drawable.selector_next_setup)
                }
            }

            override fun saveEditResult() {
                val thumbnailBitmap = segmentComponent.getSegmentResult()
                // Index 1 and index 0 must be non-null. Index 2 falls back to index 1. The
                // completion lambda returns an empty RESULT_OK intent, hides the overlay and
                // closes the activity.
                ComponentFactory.instance.melleZaComponent!!.saveSegmentResult(layerId!!, thumbnailBitmap[1]!!, (thumbnailBitmap[2] ?: thumbnailBitmap[1])!!, thumbnailBitmap[0]!!, resultBitmap!!, KSizeLevel.NONE){
                    val data = Intent()
                    setResult(Activity.RESULT_OK, data)
                    hideLoadingView()
                    finish()
                }
            }

            override fun cancelEdit() {

            }
        })
        // The same maskColor fills two config slots.
        segmentComponent.setSegmentConfig(SegmentConfig(this, maskColor, maskColor, Color.parseColor("#FCDF00"), 31.25f, "http://api.example"))
    }

    private fun initViews() {
        loadingLayout = findViewById(R.id.cl_loading_container)
        // A click listener makes the overlay clickable. Taps on it land in onClick's empty else
        // branch instead of reaching the buttons beneath.
        loadingLayout.setOnClickListener(this)
        loadingAnimationView = findViewById(R.id.lav_loading)
        maskImageView = findViewById(R.id.iv_cutout_mask)

        preSetupView = findViewById(R.id.iv_cutout_pre)
        preSetupView.setImageResource(R.drawable.editor_previous_press)
        nextSetupView = findViewById(R.id.iv_cutout_next)
        nextSetupView.setImageResource(R.drawable.editor_next_press)

        paintBrushView = findViewById(R.id.tv_edit_cutout_paint_brush)
        seekBarValueView = findViewById(R.id.tv_stroke_value)
        rubberView = findViewById(R.id.tv_edit_cutout_rubber)

        preSetupView.setOnClickListener(this)
        nextSetupView.setOnClickListener(this)

        paintBrushView.setOnClickListener(this)
        rubberView.setOnClickListener(this)
        initSeekBar()
        paintBrushView.isSelected = true
        // The overlay stays up from launch until the component first reports finishHandleEffect.
        showLoadingView()
        startTime = System.currentTimeMillis()

        sizeView = findViewById(R.id.view_size)
        // The save button is hidden and the confirm button is shown, with cutout-specific icons on
        // confirm and cancel.
        findViewById<LinearLayout>(R.id.editor_button_save).visibility = View.GONE
        findViewById<ImageView>(R.id.editor_button_confirm).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.editor_button_confirm).setImageResource(R.drawable.selector_adedit_cutout_confirm)
        findViewById<ImageView>(R.id.editor_button_cancel).setImageResource(R.drawable.selector_adedit_cutout_close)
    }

    private fun showLoadingView() {
        loadingLayout.visibility = View.VISIBLE
        loadingAnimationView.playAnimation()
    }

    fun onCancelClick(view: View) {
        // Same overlay guard as onBackPressed, so cancel is ignored while processing.
        if (this::loadingLayout.isInitialized && loadingLayout.visibility == View.VISIBLE) {
            return
        }
        exitEditor()
    }

    fun onSureClick(view: View) {
        // Confirm is ignored while the overlay is visible, which also blocks a second save request
        // during one already running.
        if (this::loadingLayout.isInitialized && loadingLayout.visibility == View.VISIBLE) {
            return
        }
        applyEdit()
    }

    override fun onClick(v: View) {
        // Ids not listed, including the loading overlay's, fall into else and do nothing.
        when (v.id) {
            R.id.iv_cutout_pre -> {
                undo()
            }
            R.id.iv_cutout_next -> {
                redo()
            }
            R.id.tv_edit_cutout_paint_brush -> {
                switchToBrush()
            }
            R.id.tv_edit_cutout_rubber -> {
                switchToRubber()
            }
            else -> {

            }
        }
    }

}
