/*
 * Runs a blur editing screen for the cell that the static edit component is currently editing. It
 * loads the cell's bitmap and mask, hands them to a blur component, and lets the user pick a bokeh
 * shape or an eraser from a horizontal list that shares one seek bar. Control flows from the
 * coroutine in onCreate into bindBlurComponent, whose callbacks show the loading dialog, attach
 * the splite view and enable Sure once the effect finishes. The seek bar sets blur strength for
 * shapes and brush size for the eraser, and each mode remembers its own progress. Saving calls
 * saveBlurResult on the blur component; onSaveFinish then writes the result back to the cell's
 * layer and closes with RESULT_OK.
 */
package com.cydelor.editor.stroke

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.common.utils.DensityUtil
import com.cydelor.common.view.CommonDialog
import com.cydelor.editor.DrawableProvider
import com.cydelor.editor.ItemClickListener
import com.cydelor.editor.RecyclerUtils
import com.cydelor.editor.ResourceAdapter
import com.cydelor.editor.ResourceData
import com.cydelor.editor.view.CircleRingView
import com.cydelor.editor.view.SeekBarLayout
import com.cydelor.facesegment.FaceSegmentView
import com.cydelor.facesegment.SpliteView
import com.cydelor.fxeditor.BaseActivity
import com.cydelor.fxeditor.R
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.static_edit.IStaticCellView as StaticCellView
import com.calnonex.component.base.component.static_edit.IMelleZaComponent as MelleZaComponent
import com.calnonex.component.base.component.blur.IBlurCallback as BlurCallback
import com.calnonex.component.blur.BlurComponent
import com.calnonex.component.blur.BlurConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Suppress("DEPRECATION")
class BlurActivity : BaseActivity() {

    /**
     * MainScope dispatches on the main thread, so views can be touched inside its launches. It is
     * cancelled in onDestroy, which also drops any bokeh update still waiting on its delay.
     */
    private val scope = MainScope()

    private var blurComponent: BlurComponent? = null
    private lateinit var staticComponent: MelleZaComponent
    private lateinit var cellView: StaticCellView
    private var spliteView: SpliteView? = null

    private lateinit var compareView: View
    private lateinit var mSpliteViewContainer: FrameLayout
    private lateinit var mMaskImgView: ImageView

    /**
     * Set only after setBlurConfig returns; until then runPendingCallback returns without doing
     * anything.
     */
    private var blurReady = false
    /**
     * Gates onSureClick and is turned on only in the delayed block of onEffectFinish.
     */
    private var sureEnabled = false

    /**
     * Chooses what the seek bar drives: brush size when true, blur strength for bokehType when
     * false.
     */
    private var eraserMode = false

    /**
     * Mutable ARGB_8888 copy of the cell's bitmap, which mMaskImgView shows before the effect is
     * ready.
     */
    private var sourceBitmap: Bitmap? = null
    /**
     * A second copy of sourceBitmap made on Dispatchers.Default; it replaces the image in
     * mMaskImgView once the effect finishes, so pressing compare shows the unblurred picture.
     */
    private var blurredBitmap: Bitmap? = null
    private var maskBitmap: Bitmap? = null
    private lateinit var mResourceList: RecyclerView
    private lateinit var mAdapter: ResourceAdapter
    private val resourceDataList = ArrayList<ResourceData>()
    /**
     * Position last passed to applyResource; the delayed selection update in updateBokeh reads it
     * when it runs, so a later click wins.
     */
    private var selectedIndex = 0

    private lateinit var seekBarLayout: SeekBarLayout
    private lateinit var mLoadingDialog: CommonDialog
    private lateinit var mSizeView: CircleRingView
    private lateinit var titleView: TextView
    /**
     * Starts as DISK to match the "round" entry, and it is the shape that onSaveFinish stores with
     * the layer.
     */
    private var bokehType = FaceSegmentView.BokehType.DISK

    /**
     * Seek bar positions from 0 to 100, kept per mode so that switching between a shape and the
     * eraser restores each mode's value.
     */
    private var shapeProgress = 50
    private var eraserProgress = 50

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blur_layout)

        initViews()

        // The !! throws if the factory holds no static edit component, while a missing current
        // cell is handled by finishing early.
        staticComponent = ComponentFactory.instance.melleZaComponent!!
        if (staticComponent.getCurrentEditCellView() == null) {
            Log.e("BlurActivity", "xbbo::cell failed")
            finish()
            return
        }
        cellView = staticComponent.getCurrentEditCellView()!!
        scope.launch {
            // Copying gives a mutable ARGB_8888 bitmap; a null p2_1Bitmap leaves sourceBitmap
            // null, which the check below catches.
            sourceBitmap = cellView.p2_1Bitmap?.copy(Bitmap.Config.ARGB_8888, true)
            mMaskImgView.setImageBitmap(sourceBitmap)

            // The mask lookup runs on Dispatchers.Default because it may decode a file; the
            // in-memory mask is preferred, and the path is tried only when it is non-empty.
            val maskBitmap = async(Dispatchers.Default) {
                var maskBitmap = cellView.maskBitmap
                if (maskBitmap == null) {
                    cellView.maskBitmapPath?.let {
                        if (it.isNotEmpty()) {
                            maskBitmap = BitmapFactory.decodeFile(it)
                        }
                    }
                }
                maskBitmap
            }.await()

            // If either bitmap is missing, the screen ends before any component is bound.
            if (sourceBitmap == null || maskBitmap == null) {
                Log.e("BlurActivity", "xbbo::bitmap failed")
                finish()
                return@launch
            }

            bindBlurComponent()

            // 生成blur图
            val beginTime = System.currentTimeMillis()
            blurComponent?.setBlurConfig(
                BlurConfig(applicationContext, maskBitmap, sourceBitmap!!, Color.parseColor("#664BA2FF"))
            )
            blurReady = true // 标记已经完成
            Log.e("BlurActivity", "xbbo::blur elapse=${System.currentTimeMillis() - beginTime}.")

            // Skipped if the activity is already closing; otherwise the scroll-to-first-item
            // callback runs now if the list has children, or later from onLayoutCompleted.
            if (!isFinishing) {
                runPendingCallback()
                blurredBitmap = async(Dispatchers.Default) {
                    sourceBitmap!!.copy(Bitmap.Config.ARGB_8888, true)
                }.await()
            }
        }
    }

    /**
     * Back both finishes through super and cancels the blur work through onCancelClick.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        onCancelClick(null)
    }

    fun onCancelClick(@Suppress("UNUSED_PARAMETER") view: View?) {
        Log.e("BlurActivity", "xbbo::cancel blur.")
        blurComponent?.cancelBlur()
        finish()
    }

    /**
     * The scope is cancelled first, so any coroutine still suspended on the mask load or the 500
     * ms bokeh delay stops before the bitmaps are recycled.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        spliteView = null
        sourceBitmap?.recycle()
        blurredBitmap?.recycle()
        maskBitmap?.recycle()

        // 释放资源
        blurComponent?.clearRes()
    }

    /**
     * Taps before the effect has finished do nothing; the saved result arrives later in
     * onSaveFinish.
     */
    fun onSureClick(@Suppress("UNUSED_PARAMETER") v: View) {
        if (sureEnabled) {
            blurComponent?.saveBlurResult()
        }
    }

    /**
     * If the factory's component is not a BlurComponent, the field stays null and every later
     * blurComponent?. call in this class does nothing.
     */
    private fun bindBlurComponent() {
        val c = ComponentFactory.instance.blurComponent as? BlurComponent
        this.blurComponent = c
        c ?: return
        c.setBlurCallback(object : BlurCallback {
            override fun onEffectFinish() {
                // The block is posted through the container, so it runs even before the splite
                // view is set. Until it runs, the loading dialog stays up and Sure stays disabled.
                mSpliteViewContainer.postDelayed({
                    mMaskImgView.setImageBitmap(blurredBitmap)
                    mMaskImgView.visibility = View.GONE
                    dismissLoadingDialog()
                    sureEnabled = true
                }, 500)
            }

            // Showing the dialog goes through the main scope, so it happens on the main thread
            // whatever thread calls this.
            override fun onEffectStart() {
                if (!this@BlurActivity.isFinishing) {
                    scope.launch {
                        showLoadingDialog()
                    }
                }
            }

            // The splite view is fetched and added on the main thread; until then spliteView is
            // null and the seek bar's preview-hide call is skipped.
            override fun onConfigReady() {
                scope.launch {
                    spliteView = c.getSpliteView()
                    spliteView?.let {
                        mSpliteViewContainer.addView(it)
                    }
                }
            }

            // If getBlurResult returns null, nothing happens and the screen stays open. Otherwise
            // the result is written to the cell's layer with the current shape and shapeProgress,
            // and the activity finishes with RESULT_OK when that completes.
            override fun onSaveFinish() {
                val bitmap = c.getBlurResult()
                bitmap?.let {
                    ComponentFactory.instance.melleZaComponent!!.saveBlurResult(cellView.layerId, bokehType, shapeProgress.toFloat(), it) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            }
        })
    }

    private fun dismissLoadingDialog() {
        mLoadingDialog.dismiss()
    }

    private fun initViews() {
        // Back presses and outside touches cannot cancel it, so it stays up until onEffectFinish
        // dismisses it.
        mLoadingDialog = CommonDialog(this)
        mLoadingDialog.setCanceledOnTouchOutside(false)
        mLoadingDialog.setCancelable(false)

        // The path strings are keys matched by applyResource and BlurDrawableProvider; list order
        // gives the positions, with round at 0 and eraser at 4.
        resourceDataList.add(ResourceData("", "round", false, roundLabel))
        resourceDataList.add(ResourceData("", "triangle", false, triangleLabel))
        resourceDataList.add(ResourceData("", "hexagon", false, hexagonLabel))
        resourceDataList.add(ResourceData("", "heart", false, heartLabel))
        resourceDataList.add(ResourceData("", "eraser", false, eraserLabel))

        initSeekBar()
        mMaskImgView = findViewById(R.id.iv_mask)
        mSpliteViewContainer = findViewById(R.id.edit_display)
        mSizeView = findViewById(R.id.view_size)
        titleView = findViewById(R.id.editor_title)
        titleView.setText(getString(R.string.str_home_title_blur))

        compareView = findViewById(R.id.edit_compare)
        // Hold to compare: ACTION_DOWN shows mMaskImgView, which holds the unblurred copy, and
        // returns true so the view keeps receiving the gesture. UP or CANCEL hides it again, and
        // only UP counts as a click.
        compareView.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                mMaskImgView.visibility = View.VISIBLE
                v.isPressed = true
                true
            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                v.isPressed = false
                mMaskImgView.visibility = View.GONE
                if (event.action == MotionEvent.ACTION_UP) v.performClick()
                false
            } else {
                false
            }
        }

        mResourceList = findViewById(R.id.rv_bottom)
        mResourceList.layoutManager =
            object : LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) {
                // Each completed layout that has children retries the pending callback, so the
                // scroll runs once both the list is laid out and blurReady is set, whichever comes
                // last.
                override fun onLayoutCompleted(state: RecyclerView.State?) {
                    super.onLayoutCompleted(state)
                    if (childCount > 0) {
                        if (!this@BlurActivity.isFinishing) {
                            runPendingCallback()
                        }
                    }
                }
            }
        mResourceList.itemAnimator = null
        mAdapter = object : ResourceAdapter(this) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResourceAdapter.ViewHolder {
                val viewHolder = super.onCreateViewHolder(parent, viewType)
                // The width is a fifth of the screen, so the five entries fill one row; the height
                // is 92 dp.
                viewHolder.itemView.layoutParams = ConstraintLayout.LayoutParams(
                    DensityUtil.getScreenWidth(this@BlurActivity) / 5, DensityUtil.dp2px(
                        this@BlurActivity, 92f
                    )
                )
                return viewHolder
            }
        }
        mAdapter.applyItemLayout(R.layout.edit_component_resource_item_blur)
        mAdapter.setDrawableProvider(BlurDrawableProvider())
        mAdapter.setItemClickListener(object : ItemClickListener {
            override fun onItemClick(position: Int, resourceData: ResourceData): Boolean {
                applyResource(position, resourceData)
                return false
            }
        })
        // clicking the already selected item only re-applies it in eraser mode
        mAdapter.setOnSelectedItemClickListener { position, resourceData ->
            if (eraserMode) {
                applyResource(position, resourceData)
            }
        }
        // Starts with nothing selected; the first applyResource call selects an item.
        mAdapter.selectItem(-1)
        mAdapter.updateData(resourceDataList, false)
        mResourceList.adapter = mAdapter
    }

    private fun initSeekBar() {
        seekBarLayout = findViewById(R.id.edit_seekbar)
        seekBarLayout.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (eraserMode) {
                    // Progress is raised to at least 1, then mapped linearly so that 1..100
                    // becomes 20.45..65. For example, 50 gives a brush of 42.5 and a ring radius
                    // of 32.5.
                    val p = if (progress == 0) 1 else progress
                    val brushValue = p * 45f / 100 + 20f

                    blurComponent?.updatePaintSize(brushValue)
                    mSizeView.setCrRadius(brushValue - 10)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                if (eraserMode) {
                    mSizeView.visibility = View.VISIBLE
                }
            }

            // The value is stored only on release, and for shapes it is also applied then.
            // Progress maps to 0..9 and is truncated, so 50 gives 4.5 and then 4, and 100 gives 9.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (eraserMode) {
                    eraserProgress = seekBar.progress
                } else {
                    shapeProgress = seekBar.progress
                    val value = 0 + (9 - 0) * (seekBar.progress / 100f)
                    blurComponent?.updateBlurEffect(bokehType, value.toInt())
                }
                // In both modes, the paint preview and the size ring are hidden 500 ms after
                // release.
                seekBarLayout.postDelayed({
                    spliteView?.showPaintPreview(false)
                    mSizeView.visibility = View.GONE
                }, 500)
            }
        })
    }

    /**
     * Shape entries restore shapeProgress, set bokehType, leave eraser mode and reapply the blur
     * after a delay. The eraser restores eraserProgress, shows the mask tint and updates the
     * selection at once. Any other path changes only selectedIndex.
     */
    private fun applyResource(position: Int, resourceData: ResourceData) {
        selectedIndex = position
        when (resourceData.path) {
            "round" -> {
                seekBarLayout.setProgress(shapeProgress, false)
                bokehType = FaceSegmentView.BokehType.DISK
                eraserMode = false
                updateBokeh()
            }

            "triangle" -> {
                seekBarLayout.setProgress(shapeProgress, false)
                bokehType = FaceSegmentView.BokehType.TRIANGLE
                eraserMode = false
                updateBokeh()
            }

            "hexagon" -> {
                seekBarLayout.setProgress(shapeProgress, false)
                bokehType = FaceSegmentView.BokehType.HEXAGONAL
                eraserMode = false
                updateBokeh()
            }

            "heart" -> {
                seekBarLayout.setProgress(shapeProgress, false)
                bokehType = FaceSegmentView.BokehType.HEART
                eraserMode = false
                updateBokeh()
            }

            "eraser" -> {
                seekBarLayout.setProgress(eraserProgress, false)
                eraserMode = true
                // The brush size is not pushed here; updatePaintSize runs only when the seek bar
                // moves in eraser mode.
                blurComponent?.showMaskColor(Color.parseColor("#99FFFFFF"))

                notifyAdapterSelection(selectedIndex)
            }
        }
    }

    /**
     * Maps each entry's path to its selector drawable. Any path not listed throws, so a new entry
     * in initViews needs a case here too.
     */
    class BlurDrawableProvider : DrawableProvider {
        override fun getDrawableRes(position: Int, resourceData: ResourceData): Int {
            return when (resourceData.path) {
                "round" -> R.drawable.edit_component_blur_circle_selector
                "triangle" -> R.drawable.edit_component_blur_triangle_selector
                "heart" -> R.drawable.edit_component_blur_heart_selector
                "hexagon" -> R.drawable.edit_component_blur_hexago_selector
                "eraser" -> R.drawable.edit_component_blur_erase_selector
                else -> throw IllegalArgumentException("Impossible!")
            }
        }
    }

    /**
     * Runs pendingCallback at most once: it needs blurReady and at least one laid-out child, then
     * clears the callback so later calls have no effect.
     */
    private fun runPendingCallback() {
        if (!blurReady) return

        if ((mResourceList.layoutManager?.childCount ?: 0) > 0) {
            pendingCallback?.run()
            pendingCallback = null
        }
    }

    /**
     * Selects the new index and redraws both the previous and the new row; negative indices are
     * skipped, so the initial -1 triggers no notify.
     */
    private fun notifyAdapterSelection(index: Int) {
        val lastSelectIndex = mAdapter.getSelected()
        mAdapter.selectItem(index)

        if (lastSelectIndex >= 0) {
            mAdapter.notifyItemChanged(lastSelectIndex)
        }
        if (index >= 0) {
            mAdapter.notifyItemChanged(index)
        }
    }

    private fun showLoadingDialog() {
        // This guard stops repeated onEffectStart calls from showing the dialog twice.
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show()
        }
    }

    /**
     * After 500 ms, the selection is updated and the current progress is mapped as it is on
     * release; for example, 30 gives 2.7 and then 2. The coroutine ends with the scope if the
     * activity is destroyed first.
     */
    private fun updateBokeh() {
        scope.launch {
            delay(500)
            notifyAdapterSelection(selectedIndex)

            val value = 0 + (9 - 0) * (seekBarLayout.progress / 100.0)
            blurComponent?.updateBlurEffect(bokehType, value.toInt())
        }
    }

    /**
     * Scrolls the list to the first entry. onCreate and onLayoutCompleted share this single
     * instance, and runPendingCallback nulls it after its first run.
     */
    private var pendingCallback: Runnable? = Runnable { RecyclerUtils.scrollToPosition(mResourceList, 0) }

    /**
     * These labels are resolved on first use in initViews, after setContentView.
     */
    private val roundLabel by lazy { getString(R.string.str_blur_circle) }
    private val triangleLabel by lazy { getString(R.string.str_blur_triangle) }
    private val hexagonLabel by lazy { getString(R.string.str_blur_hexagon) }
    private val heartLabel by lazy { getString(R.string.str_blur_heart) }
    private val eraserLabel by lazy { getString(R.string.str_cutout_rubber) }
}
