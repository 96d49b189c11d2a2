/*
 * A bottom panel for a blur tool. It shows four bokeh shapes and an eraser in a horizontal list,
 * and sends the chosen shape, blur level and brush size to the shared IBlurComponent. It responds
 * to that component's callbacks: it toggles the host's loading state, attaches the component's
 * SpliteView to a host container and saves the result. The host must set the provider lambdas
 * before the panel is shown or a seek bar is dragged, because the container and size ring are
 * fetched from them on first use. Settings load on the first setEditable(true), and list clicks
 * are ignored until that load succeeds.
 */
package com.cydelor.editor.stroke

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.common.eventcollector.EventReporter
import com.cydelor.editor.DrawableProvider
import com.cydelor.editor.EditComponentBaseView
import com.cydelor.editor.ItemClickListener
import com.cydelor.editor.RecyclerUtils
import com.cydelor.editor.ResourceAdapter
import com.cydelor.editor.ResourceData
import com.cydelor.editor.view.CircleRingView
import com.cydelor.editor.view.SeekBarLayout
import com.cydelor.facesegment.FaceSegmentView
import com.cydelor.facesegment.FaceSegmentView.BokehType
import com.cydelor.facesegment.SpliteView
import com.cydelor.fxeditor.R
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.blur.IBlurCallback
import com.calnonex.component.base.component.blur.IBlurComponent
import com.calnonex.component.base.component.static_edit.IStaticCellView
import com.calnonex.component.blur.BlurConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BlurView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : EditComponentBaseView(context, attrs, defStyle) {

    /**
     * Invoked 500 ms after each effect finishes, with the shape then current.
     */
    var mOnBlurTypeChanged: ((type: FaceSegmentView.BokehType) -> Unit)? = null
    /**
     * Receives true when an effect or the settings load starts, and false when the effect finishes
     * or the load is abandoned.
     */
    var mLoadingProvider: ((loading: Boolean) -> Unit)? = null
    /**
     * Queried once; the returned group is cached in mSpliteContainer, and the provider must be set
     * by then or the !! throws.
     */
    var mContainerProvider: (() -> ViewGroup)? = null
    /**
     * The returned view is cast to CircleRingView, so any other type throws ClassCastException on
     * first use.
     */
    var mSizeViewProvider: (() -> View)? = null

    private lateinit var mResourceList: RecyclerView
    private lateinit var mAdapter: ResourceAdapter
    private var seekBarLayout: SeekBarLayout? = null

    /**
     * All coroutines here run on the main dispatcher and are cancelled together in onDestroy.
     */
    private val scope = MainScope()

    /**
     * List order is adapter order, so selectedIndex and the positions passed to onResourceSelected
     * index into it.
     */
    private val resourceItems = ArrayList<ResourceData>()

    private val Str_Round by lazy { context.getString(R.string.str_blur_circle) }
    private val Str_Triangle by lazy { context.getString(R.string.str_blur_triangle) }
    private val Str_Hexagon by lazy { context.getString(R.string.str_blur_hexagon) }
    private val Str_Heart by lazy { context.getString(R.string.str_blur_heart) }
    private val Str_Eraser by lazy { context.getString(R.string.str_cutout_rubber) }

    private var blurComponent: IBlurComponent? = null
    private var cellView: IStaticCellView? = null

    private var maskBitmap: Bitmap? = null

    private var spliteView: SpliteView? = null
    private lateinit var mSpliteContainer: ViewGroup

    private var previewBitmap: Bitmap? = null

    /**
     * Reapplied to the adapter highlight after every effect finish.
     */
    private var selectedIndex = 0

    /**
     * Blur and eraser keep separate seek-bar values, so switching modes puts the bar back where
     * that mode left it.
     */
    private var blurProgress: Int = 50
    private var eraserProgress: Int = 50
    private var eraseMode = false

    private var bokehType: BokehType = BokehType.DISK

    private lateinit var mSizeView: CircleRingView

    /**
     * Set by runWhenReady and run only after the save through melleZaComponent completes.
     */
    private var callback: Runnable? = null

    /**
     * Stays false if loading aborts, so a later setEditable(true) tries again.
     */
    private var settingsLoaded = false
        set(value) {
            field = value
        }

    init {
        // The keys "round" through "eraser" must match the strings that onResourceSelected and
        // ResourceIconProvider compare against; an unknown key makes getDrawableRes throw.
        resourceItems.add(ResourceData("", "round", false, Str_Round))
        resourceItems.add(ResourceData("", "triangle", true, Str_Triangle))
        resourceItems.add(ResourceData("", "hexagon", false, Str_Hexagon))
        resourceItems.add(ResourceData("", "heart", true, Str_Heart))
        resourceItems.add(ResourceData("", "eraser", true, Str_Eraser))

        initBlurComponent()
        initResourceList()
    }

    private fun initBlurComponent() {
        // The component comes from the factory singleton, and registering here replaces whatever
        // callback it held before.
        blurComponent = ComponentFactory.instance.blurComponent
        blurComponent?.setBlurCallback(object : IBlurCallback {
            override fun onEffectStart() {
                scope.launch {
                    mLoadingProvider?.invoke(true)
                }
            }

            override fun onSaveFinish() {
                // If the component has no result, the method returns before saving and the stored
                // callback never runs.
                val maskBitmap =
                    blurComponent?.getBlurResult() ?: return
                // Saves the result under the cell's layer with the current shape and blurProgress,
                // converted to float.
                ComponentFactory.instance.melleZaComponent!!.saveBlurResult(
                    cellView!!.layerId, bokehType, blurProgress.toFloat(), maskBitmap
                ) {
                    callback?.run()
                }
            }

            override fun onEffectFinish() {
                // Posted through spliteView, so nothing runs when none is attached yet; the 500 ms
                // delay comes before loading is cleared and the selection is restored.
                spliteView?.postDelayed({
                    mLoadingProvider?.invoke(false)
                    setAdapterIndex(selectedIndex)
                    mOnBlurTypeChanged?.invoke(bokehType)
                }, 500)
            }

            override fun onConfigReady() {
                // The view is only added when it has no parent, because adding a view that already
                // has one throws and onConfigReady may fire more than once.
                scope.launch {
                    spliteView = blurComponent?.getSpliteView()
                    spliteView!!.let {
                        if (it.parent is ViewGroup) {
                            Log.d(
                                "BlurView",
                                "xbbo::conditionReady. Splite View already attached to ViewGroup"
                            )
                        } else {
                            Log.d(
                                "BlurView",
                                "xbbo::conditionReady. Splite View attach to ViewGroup"
                            )
                            spliteContainer().addView(it)
                        }
                    }
                }
            }
        })
    }

    /**
     * Builds the component's config from the cell. A mutable ARGB_8888 copy of p2_1Bitmap becomes
     * the mask, and the origin comes from the cell's bitmap or, failing that, by decoding its
     * file. If either bitmap is missing, loading is cleared and the method returns.
     */
    private fun initBlurSettings() {
        scope.launch {
            mLoadingProvider?.invoke(true)
            val maskBitmapStart = System.currentTimeMillis()
            val cellView = cellView!!
            // Copied so painting on the mask does not change the cell's own bitmap.
            maskBitmap = cellView.p2_1Bitmap?.copy(Bitmap.Config.ARGB_8888, true)

            // Decoding a file can be slow, so it runs on the Default dispatcher while the main
            // thread waits without blocking.
            val originDeferred = async(Dispatchers.Default) {
                var bitmap: Bitmap? = cellView.maskBitmap
                if (bitmap == null) {
                    // An empty or null path means there is nothing to decode, and the result stays
                    // null.
                    cellView.maskBitmapPath?.takeIf { it.isNotEmpty() }?.let {
                        bitmap = BitmapFactory.decodeFile(it)
                    }
                }
                return@async bitmap
            }
            val originBitmap = originDeferred.await()
            Log.d(
                "BlurView",
                "xbbo::initBlurSettings. mask bitmap elapse ${System.currentTimeMillis() - maskBitmapStart}"
            )
            if (maskBitmap == null || originBitmap == null) {
                mLoadingProvider?.invoke(false)
                return@launch
            }
            val startTime = System.currentTimeMillis()
            // Set before the config is sent, which unlocks list clicks from here on.
            settingsLoaded = true
            blurComponent?.setBlurConfig(
                BlurConfig(
                    context.applicationContext,
                    originBitmap,
                    maskBitmap!!,
                    Color.parseColor("#66FCDF00")
                )
            )

            Log.d(
                "BlurView",
                "xbbo::initBlurSettings. blur config elapse ${System.currentTimeMillis() - startTime}"
            )
            // Resets the list to its first item once the component is configured.
            RecyclerUtils.scrollToPosition(mResourceList, 0)

        }
    }

    private fun initResourceList() {
        LayoutInflater.from(context).inflate(R.layout.edit_component_bottom_list, this, true)
        mResourceList = findViewById<RecyclerView>(R.id.rv_component_bottom)!!
        mResourceList.addItemDecoration(object : RecyclerView.ItemDecoration() {

            private val sideOffset =
                context.resources.getDimensionPixelOffset(R.dimen.dp_5)
            private val topOffset = context.resources.getDimensionPixelOffset(R.dimen.dp_10)

            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // A child being removed has no adapter position and gets no offsets.
                val position = parent.getChildAdapterPosition(view)
                if (position == RecyclerView.NO_POSITION) return
                val count = state.itemCount
                // All three branches produce the same rect: sideOffset at left and right,
                // topOffset on top and 0 at the bottom; the indexed set is Rect.set(left, top,
                // right, bottom).
                if (position == 0) {
                    outRect[sideOffset, topOffset, sideOffset] = 0
                } else if (count > 0 && position == count - 1) {
                    outRect[sideOffset, topOffset, sideOffset] = 0
                } else {
                    outRect[sideOffset, topOffset, sideOffset] = 0
                }
            }
        })
        mResourceList.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        //禁用item动画
        mResourceList.itemAnimator = null
        mAdapter = ResourceAdapter(context)
        mAdapter.applyItemLayout(R.layout.edit_component_resource_item_blur)
        mAdapter.setDrawableProvider(ResourceIconProvider())
        mAdapter.setItemClickListener(object : ItemClickListener {
            override fun onItemClick(position: Int, data: ResourceData): Boolean {
                val context = context.applicationContext
                // The click is reported before the settingsLoaded check, so clicks during loading
                // are still counted.
                EventReporter.onEvent(context, "edit_stroke_template", "templateid", data.name)
                if (!settingsLoaded) {
                    return false
                }
                onResourceSelected(position, data)
                return false
            }

        })
        mResourceList.adapter = mAdapter

        // -1 leaves no item highlighted until an effect finishes.
        mAdapter.selectItem(-1)
        mAdapter.updateData(resourceItems, false)
    }


    /**
     * A shape restores blurProgress, records the shape, leaves erase mode and schedules a redraw.
     * The eraser restores eraserProgress and shows the mask tint, keeping the previous shape.
     * bindSeekBar must have run first or the !! throws.
     */
    private fun onResourceSelected(position: Int, data: ResourceData) {
        selectedIndex = position
        val seekBar = seekBarLayout!!
        when (data.path) {
            "round" -> {
                seekBar.setProgress(blurProgress, false)
                bokehType = BokehType.DISK
                eraseMode = false
                updateBokeh()
            }
            "triangle" -> {
                seekBar.setProgress(blurProgress, false)
                bokehType =
                    BokehType.TRIANGLE
                eraseMode = false
                updateBokeh()
            }
            "hexagon" -> {
                seekBar.setProgress(blurProgress, false)
                bokehType =
                    BokehType.HEXAGONAL
                eraseMode = false
                updateBokeh()
            }
            "heart" -> {
                seekBar.setProgress(blurProgress, false)
                bokehType = BokehType.HEART
                eraseMode = false
                updateBokeh()
            }
            "eraser" -> {
                // No updateBokeh here; in erase mode the seek bar drives brush size instead of
                // blur level.
                seekBar.setProgress(eraserProgress, false)
                eraseMode = true
                blurComponent?.showMaskColor(Color.parseColor("#99FFFFFF"))
            }
        }
    }

    /**
     * Fetches the ring once and keeps it for later calls.
     */
    private fun sizeView(): CircleRingView {
        if (!::mSizeView.isInitialized) {
            mSizeView = mSizeViewProvider!!.invoke() as CircleRingView
        }
        return mSizeView
    }

    private fun spliteContainer(): ViewGroup {
        if (!::mSpliteContainer.isInitialized) {
            mSpliteContainer = mContainerProvider!!.invoke()
        }
        return mSpliteContainer
    }

    /**
     * After 500 ms, maps seek progress to a whole level from 0 to 9. For example, 50 * 9 / 100.0 =
     * 4.5, truncated to 4. Each call launches its own delayed update, and none is cancelled.
     */
    private fun updateBokeh() {
        scope.launch {
            delay(500)
            val progress = seekBarLayout!!.progress * 9 / 100.0
            val level = progress.toInt()
            blurComponent?.updateBlurEffect(bokehType, level)
        }
    }

    /**
     * Only the old and new rows are rebound, and negative positions are skipped.
     */
    private fun setAdapterIndex(index: Int) {
        val preIndex = mAdapter.selectedPosition
        mAdapter.selectedPosition = index
        if (preIndex >= 0) {
            mAdapter.notifyItemChanged(preIndex)
        }
        if (index >= 0) {
            mAdapter.notifyItemChanged(index)
        }
    }

    /**
     * Locked exactly when the component holds a blur result.
     */
    override fun isLocked(): Boolean {
        val maskBitmap = blurComponent?.getBlurResult()
        return maskBitmap != null
    }

    /**
     * Saving leads to onSaveFinish, which runs this callback once the result is stored.
     */
    override fun runWhenReady(callback: Runnable) {
        this.callback = callback
        blurComponent?.saveBlurResult()
    }

    override fun bindSeekBar(seeker: SeekBarLayout) {
        seekBarLayout = seeker
        seeker.visibility = VISIBLE
        seeker.setDefaultProgressTransformer()
        seeker.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (eraseMode) {
                    // Progress 0 counts as 1. The radius is 20 plus 45% of progress: 50 gives 20 +
                    // 22.5 = 42.5, and 100 gives 65. The ring is drawn 10 smaller.
                    val percent = (if (progress == 0) 1 else progress) * 45f / 100f
                    val radius = 20 + percent
                    blurComponent?.updatePaintSize(radius)
                    sizeView().setCrRadius(radius - 10)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                if (eraseMode) {
                    sizeView().visibility = VISIBLE
                }
            }

            // On release, the progress is stored for the current mode. For blur it becomes a level
            // the same way as in updateBokeh: 50 / 100 * 9 = 4.5, applied as 4.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (eraseMode) {
                    eraserProgress = seekBar.progress
                } else {
                    blurProgress = seekBar.progress
                    val level = seekBar.progress / 100f * 9
                    blurComponent?.updateBlurEffect(bokehType, level.toInt())
                }
                // Runs in either mode, so the size provider must be set even when only blur is
                // adjusted.
                seekBarLayout!!.postDelayed({
                    spliteView?.showPaintPreview(false)
                    sizeView().visibility = GONE
                }, 500)
            }
        })
    }

    /**
     * The first call with true starts loading; after that, editable only toggles the overlay
     * container.
     */
    override fun setEditable(editable: Boolean) {
        if (editable && !settingsLoaded) {
            initBlurSettings()
        }
        spliteContainer().visibility = if (editable) VISIBLE else GONE
    }

    /**
     * Ready follows the selected item's charge flag, and is false when nothing is selected.
     */
    override fun isReady(): Boolean {
        val selectData = mAdapter.getItem(mAdapter.selected)
        return selectData?.charge ?: false
    }

    override fun onDestroy() {
        super.onDestroy()
        // The scope is cancelled before clearRes, so pending delayed coroutines cannot reach the
        // component after it is cleared.
        scope.cancel()
        spliteView = null

        maskBitmap?.recycle()
        previewBitmap?.recycle()

        blurComponent?.clearRes()
    }

    /**
     * Maps each item key to its selector drawable and throws IllegalArgumentException for any
     * other key.
     */
    class ResourceIconProvider : DrawableProvider {
        override fun getDrawableRes(position: Int, data: ResourceData): Int {
            when (data.path) {
                "hexagon" -> return R.drawable.edit_component_blur_hexago_selector
                "round" -> return R.drawable.edit_component_blur_circle_selector
                "triangle" -> return R.drawable.edit_component_blur_triangle_selector
                "heart" -> return R.drawable.edit_component_blur_heart_selector
                "eraser" -> return R.drawable.edit_component_blur_erase_selector
            }
            throw java.lang.IllegalArgumentException("Impossible!")
        }
    }
}
