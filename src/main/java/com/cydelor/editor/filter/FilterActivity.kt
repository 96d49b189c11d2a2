/*
 * Previews filters over the image of the layer being edited and, on confirm, writes the filtered
 * bitmap back to that layer and returns the chosen path and strength as the activity result.
 * onCreate builds the views, starts loading the layer bitmap in a coroutine and asks the resource
 * manager for the filter list, which fills filterMap and the adapter together on the UI thread.
 * Tapping an item calls applyFilter, which sets the shared FilterParam and re-renders; the seek
 * bar changes the same param's strength. strengthMap remembers a strength for each path, so
 * choosing a filter again restores it. A one-shot scroll to the selected item waits until the
 * renderer is ready and the list has laid out children.
 */
package com.cydelor.editor.filter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.advanceditor.editbase.util.LogUtil
import com.cydelor.common.utils.ToastUtil
import com.cydelor.common.view.CommonDialog
import com.cydelor.editor.ItemClickListener
import com.cydelor.editor.RecyclerUtils
import com.cydelor.editor.ResourceAdapter
import com.cydelor.editor.ResourceData
import com.cydelor.editor.cutout.CutoutUtils
import com.cydelor.editor.view.ItemSpacingDecoration
import com.cydelor.editor.view.SeekBarLayout
import com.cydelor.fxeditor.BaseActivity
import com.cydelor.fxeditor.R
import com.cydelor.mediabridgelib.bean.Filter
import com.cydelor.render.callback.RenderCallback
import com.cydelor.render.param.FilterParam
import com.cydelor.render.view.EditRenderView
import com.cydelor.render.view.RenderViewBase
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.static_edit.BitmapType
import imaging.BitmapUtils
import java.io.File
import java.io.IOException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class FilterActivity : BaseActivity() {
    private lateinit var loadingDialog: CommonDialog
    private lateinit var renderView: EditRenderView
    private lateinit var resourceList: RecyclerView
    private lateinit var adapter: ResourceAdapter

    private var seekBarLayout: SeekBarLayout? = null
    private var compareView: View? = null
    private var titleView: TextView? = null
    private lateinit var param: FilterParam
    /**
     * Set only by the render-prepared callback; it gates both the pending scroll and onSureClick.
     */
    private var renderReady = false
    private var sourceBitmap: Bitmap? = null

    /**
     * Captured in loadSourceBitmap; onSureClick later dereferences it with !!, so confirming
     * relies on that load having found a layer.
     */
    private var layerId: String? = null
    /**
     * Last applied strength and path; they are also returned as result extras, and filterPath
     * chooses the item the list scrolls to.
     */
    private var strength: Float? = null
    private var filterPath: String? = null
    private val filterMap = mutableMapOf<String, Filter>()
    /**
     * Values are nullable because ScrollToSelectedTask stores activity.strength, which may still
     * be null.
     */
    private val strengthMap = mutableMapOf<String, Float?>() // key=path
    /**
     * Stays -1 until initViews resolves it; every updateParam and setCompareMode call targets this
     * id.
     */
    private var nativeId = -1

    /**
     * Cancelled in onDestroy, so a bitmap load still in flight does not touch released views.
     */
    private val scope = MainScope()

    /**
     * Returns the first asset name, in listing order, that contains keyword, e.g. keyword "thumb"
     * over [a.png, b_thumb.jpg] gives "b_thumb.jpg". It returns null when nothing matches, the
     * folder is empty or listing throws IOException.
     */
    private fun findAssetContaining(context: Context, folderPath: String, keyword: String): String? {
        try {
            val fileList = context.assets.list(folderPath)
            fileList?.forEach { fileName ->
                if (fileName.contains(keyword)) {
                    return fileName
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    private fun dismissLoadingDialog() {
        loadingDialog.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter_layout)
        LogUtil.d("FilterActivity", "jdoe::filter. initial path=$filterPath, strength=$strength")

        initViews()
        loadSourceBitmap()

        val resourceManager = FilterResourceManager.getInstance()
        resourceManager.parseFiltersAsync(
            applicationContext,
            object : FilterResourceManager.FilterListener {
                // The fromCache flag allows this callback to run more than once, which is why the
                // map is rebuilt rather than appended to.
                override fun onFiltersLoaded(filterList: List<Filter>, fromCache: Boolean) {
                    // Built separately so a repeated callback replaces the entries instead of
                    // merging with them.
                    val newMap = mutableMapOf<String, Filter>()
                    val dataList = mutableListOf<ResourceData>()
                    // The index picks the background colour; with five colours, item 7 gets
                    // colors[2].
                    filterList.forEachIndexed { index, item ->
                        newMap[item.path] = item
                        LogUtil.d("FilterActivity", "jdoe::filter. path=${item.path}")
                        val path = item.path

                        val isResident = FilterResourceManager.getInstance().isPresetFilter(item.englishName)
                        val title = item.name
                        // colors repeat once the palette is exhausted
                        val bgColor: Int = Color.parseColor(colors[index % colors.size])

                        val data = ResourceData(
                            null,
                            path,
                            isResident,
                            title,
                            bgColor
                        )
                        dataList.add(data)
                    }
                    // The map swap and the adapter update are posted to the UI thread.
                    runOnUiThread {
                        filterMap.clear()
                        filterMap.putAll(newMap)
                        // Map and adapter data change in the same UI runnable, so bindItem's
                        // lookup by path finds every listed item.
                        adapter.updateData(dataList, false)
                    }
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        // The coroutine scope is cancelled before the render view is released.
        renderView.release()
    }

    override fun onPause() {
        super.onPause()
        renderView.pause()
    }

    override fun onResume() {
        super.onResume()
        renderView.resume()
    }

    private fun initViews() {
        loadingDialog = CommonDialog(this)
        loadingDialog.setCanceledOnTouchOutside(false)
        loadingDialog.setCancelable(false)

        renderView = findViewById<EditRenderView>(R.id.edit_display)
        // Whichever comes last, render-prepared or the first layout with children, triggers the
        // pending scroll.
        renderView.setRenderPreparedCallback(object : RenderViewBase.RenderPreparedCallback {
            override fun onRenderPrepared() {
                renderReady = true
                runPendingScroll()
            }
        })
        nativeId = renderView.findId(107, -1)
        // The cast throws if the id resolves to a parameter of another type.
        param = renderView.getParamById(nativeId) as FilterParam

        titleView = findViewById(R.id.editor_title)
        titleView!!.text = getString(R.string.str_home_title_filter)

        compareView = findViewById(R.id.edit_compare)
        // Hold to compare: returning true on ACTION_DOWN makes the view receive the matching UP or
        // CANCEL, which leaves compare mode; only UP counts as a click.
        compareView!!.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                renderView.setCompareMode(nativeId, true)
                v.isPressed = true
                return@setOnTouchListener true
            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                v.isPressed = false
                renderView.setCompareMode(nativeId, false)
                if (event.action == MotionEvent.ACTION_UP) v.performClick()
            }
            return@setOnTouchListener false
        }

        resourceList = findViewById<RecyclerView>(R.id.rv_bottom)!!
        resourceList.addItemDecoration(ItemSpacingDecoration(this))
        resourceList.layoutManager =
            object : LinearLayoutManager(this, HORIZONTAL, false) {
                // Retries the pending scroll after every layout that produced children, unless the
                // activity is finishing.
                override fun onLayoutCompleted(state: RecyclerView.State?) {
                    super.onLayoutCompleted(state)
                    if (childCount > 0 && !this@FilterActivity.isFinishing) {
                        runPendingScroll()
                    }
                }
            }
        resourceList.itemAnimator = null

        adapter =
            object : ResourceAdapter(this) {
                override fun bindItem(holder: ResourceAdapter.ViewHolder, pos: Int, data: ResourceData) {
                    // Thumbnails are read synchronously from assets on each bind; the !! holds
                    // because the adapter only lists paths put in filterMap.
                    val item = filterMap[data.path]!!
                    val thumbPath = item.getThumbAssetsPath(this@FilterActivity)
                    LogUtil.d("EditResourceAdapter", "Thumb path=$thumbPath")
                    val thumbBmp = BitmapUtils.loadAssetBitmap(applicationContext, thumbPath)
                    holder.thumbView.setImageBitmap(thumbBmp)
                }
            }
        adapter.setItemClickListener(object : ItemClickListener {
            override fun onItemClick(index: Int, data: ResourceData): Boolean {
                LogUtil.d(
                    "FilterActivity",
                    "jdoe::onClick. path=${data.path}, index=$index"
                )
                applyFilter(index, data)
                return true
            }
        })
        adapter.applyItemLayout(R.layout.edit_filter_resource_item)
        adapter.selectItem(-1)
        resourceList.adapter = adapter

        initSeekBar()
    }

    /**
     * Finds the last adapter index whose path equals filterPath (the loop does not stop at a
     * match), seeds strengthMap with the current strength for it, and scrolls there; the index
     * stays 0 when the path is empty or not listed.
     */
    class ScrollToSelectedTask(val activity: FilterActivity) : Runnable {
        override fun run() {
            var index = 0
            val path = activity.filterPath
            if (!path.isNullOrEmpty()) {
                for (i in 0 until activity.adapter.itemCount) {
                    val data = activity.adapter.getItem(i)
                    if (data?.path == path) {
                        index = i
                        activity.strengthMap[path] = activity.strength
                    }
                }
            }
            LogUtil.d("FilterActivity", "Filter index $index")
            // This task can run from onLayoutCompleted, while the list is still computing layout,
            // so the scroll is posted to run afterwards.
            if (activity.resourceList.isComputingLayout) {
                activity.resourceList.post(ScrollToPositionTask(activity, index))
            } else {
                RecyclerUtils.scrollToPosition(activity.resourceList, index)
            }
        }

        class ScrollToPositionTask(val activity: FilterActivity, val position: Int) : Runnable {
            override fun run() {
                RecyclerUtils.scrollToPosition(activity.resourceList, position)
            }
        }
    }

    /**
     * One-shot: runPendingScroll clears it after the first run, so later layouts leave the user's
     * scroll position alone.
     */
    private var pendingRunnable: Runnable? = ScrollToSelectedTask(this)

    private fun runPendingScroll() {
        // A missing layout manager counts as zero children, so nothing runs.
        if (renderReady && (resourceList.layoutManager?.childCount ?: 0) > 0) {
            pendingRunnable?.run()
            pendingRunnable = null
        }
    }

    private fun initSeekBar() {
        seekBarLayout = findViewById(R.id.edit_seekbar)
        seekBarLayout!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    renderView.run {
                        // Progress maps linearly to strength: progress 50 gives 0.5f.
                        param.strength = progress * 1.0f / 100
                        param.active = false
                        param.dirty = true
                        // Stored under the current path so choosing the same filter again restores
                        // this strength.
                        strengthMap[param.path!!] = param.strength
                        strength = param.strength
                        LogUtil.d(
                            "FilterActivity",
                            "jdoe::strength. path=${param.path}, alpha=${param.strength}"
                        )
                        updateParam(nativeId)
                        render()
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    /**
     * Runs on the main thread; with no component, no current cell, no bitmap or a recycled bitmap
     * it shows a toast and closes.
     */
    private fun loadSourceBitmap() {
        scope.launch {
            val currentComponent = ComponentFactory.instance.melleZaComponent
            val layer = currentComponent?.getCurrentEditCellView()
            layerId = layer?.layerId
            sourceBitmap = layer?.let { CutoutUtils.getLayerBitmap(it) }

            if (sourceBitmap != null && !sourceBitmap!!.isRecycled) {
                renderView.setImage(sourceBitmap)
                dismissLoadingDialog()
            } else {
                ToastUtil.showToast(this@FilterActivity, R.string.edt_tst_load_failed)
                finish()
            }
        }
    }

    /**
     * Paths that are empty or contain "origin" default to strength 1.0 with the slider hidden;
     * others default to 0.5 with the slider shown at strength × 100, e.g. 0.5 gives 50. A strength
     * already stored for the path wins over either default.
     */
    private fun applyFilter(index: Int, data: ResourceData) {
        renderView.run {
            param.dirty = true
            param.path = data.path
            param.active = true
            if (data.path.isNullOrEmpty() || data.path!!.contains("origin")) {
                param.strength = strengthMap[data.path] ?: 1.0f
                seekBarLayout?.visibility = View.INVISIBLE
            } else {
                param.strength = strengthMap[data.path] ?: 0.5f
                seekBarLayout?.visibility = View.VISIBLE
                seekBarLayout?.setProgress((param.strength * 100).toInt(), false)
                LogUtil.d(
                    "FilterActivity",
                    "jdoe::strength. path=${param.path}, alpha=${param.strength}"
                )
            }
            // Writing the strength used here guarantees an entry for the selected path, which
            // onSureClick reads with !!.
            strengthMap[param.path!!] = param.strength
            filterPath = data.path
            strength = param.strength
            updateParam(nativeId)
            render()
        }
    }

    private fun showLoadingDialog() {
        if (!loadingDialog.isShowing) {
            loadingDialog.show()
        }
    }

    fun onCancelClick(view: View?) {
        LogUtil.e("FilterActivity", "jdoe::cancel blur.")
        finish()
    }

    /**
     * Allocates an ARGB_8888 bitmap of the source size, which the render view fills asynchronously
     * and reports through onResult.
     */
    fun onSureClick(v: View) {
        // Closes without setting a result if rendering never became ready, no source image
        // loaded or no filter was chosen.
        if (!renderReady || sourceBitmap == null || param.path == null) {
            finish()
            return
        }
        showLoadingDialog()

        val applyResultBmp = Bitmap.createBitmap(
            sourceBitmap!!.width,
            sourceBitmap!!.height,
            Bitmap.Config.ARGB_8888
        )
        renderView.saveBitmap(applyResultBmp, object : RenderCallback {
            override fun onResult(success: Boolean) {
                val componentController = ComponentFactory.instance.melleZaComponent
                if (success && componentController != null) {
                    // This only checks that a current layer exists; the update itself targets
                    // layerId captured at load time.
                    val currentLayer = componentController.getCurrentLayerId()
                    if (currentLayer != null) {
                        // The layer receives a mutable copy, while the original bitmap goes to
                        // saveFilterResult, so the two calls do not share one Bitmap object.
                        val freshResultBmp = applyResultBmp.copy(Bitmap.Config.ARGB_8888, true)
                        componentController.updateTargetLayerImg(
                            freshResultBmp,
                            layerId!!,
                            BitmapType.FRONT
                        )
                        // filterMap lookup requires param.path to be one of the loaded filters;
                        // the strength entry is guaranteed by applyFilter.
                        componentController.saveFilterResult(
                            layerId!!,
                            filterMap[param.path!!]!!.path,
                            strengthMap[param.path!!]!!,
                            applyResultBmp!!
                        ) {
                            // Result extras are set only inside this completion block, after
                            // saveFilterResult finishes.
                            dismissLoadingDialog()
                            val intent = Intent()
                            intent.putExtra(
                                "component_filter_path",
                                filterPath
                            )
                            intent.putExtra(
                                "component_filter_strength",
                                strength
                            )
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    } else {
                        // Without a current layer the screen closes with no result set.
                        dismissLoadingDialog()
                        finish()
                    }
                } else {
                    // A failed render or a missing component also closes the screen with no result
                    // set.
                    dismissLoadingDialog()
                    finish()
                }
            }
        })
    }

    /**
     * Declared inside the activity so it can use findAssetContaining; the filter's path is treated
     * as an asset folder, e.g. folder "filters/a" holding "a_thumb.png" gives
     * "filters/a/a_thumb.png", or null when no name contains "thumb".
     */
    fun Filter.getThumbAssetsPath(context: Context): String? {
        val thumbFolder = this.path
        val thumbName = findAssetContaining(context, thumbFolder, "thumb")
        if (thumbName.isNullOrEmpty()) return null
        return this.path + File.separator + thumbName
    }

    companion object {
        /**
         * Background palette cycled by item index in onFiltersLoaded.
         */
        private val colors: Array<String> =
            arrayOf<String>("#FFFFB558", "#FFFE7258", "#FF65ADF8", "#FF6869BB", "#FF61B889")
    }
}
