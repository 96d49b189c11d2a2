/*
 * Shows a horizontal list of background choices for the cell being edited and applies the chosen
 * one as that cell's background. Row 0 clears the background, row 1 opens a single-pick gallery,
 * and later rows are bundled asset images. Each chosen picture is center-cut to the size of the
 * cell's p2Bitmap and passed with the cell's front bitmap to updateBackground. The picture bitmaps
 * are kept in fields and handed to setBitmap before each field is overwritten. runWhenReady saves
 * a copy of the current choice, and onDestroy cancels pending loads before releasing the fields.
 */
package com.cydelor.editor.stroke

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnetor.gallery.Gallery
import analytics.Analytics
import com.cydelor.editor.DrawableProvider
import com.cydelor.editor.EditComponentBaseView
import com.cydelor.editor.GallerySingleActivity
import com.cydelor.editor.ItemClickListener
import com.cydelor.editor.ResourceAdapter
import com.cydelor.editor.ResourceData
import com.cydelor.editor.view.ItemSpacingDecoration
import com.cydelor.editor.view.SeekBarLayout
import com.cydelor.fxeditor.R
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.static_edit.CellTypeEnum
import com.calnonex.component.base.component.static_edit.IStaticCellView as StaticCellView
import com.calnonex.component.base.utils.BZBitmapUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BackgroundView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : EditComponentBaseView(context, attrs, defStyleAttr) {

    /**
     * Assigned in initRecyclerView, which init runs before loadBackgroundData, so the coroutine's
     * adapter calls find it set.
     */
    private lateinit var adapter: ResourceAdapter

    // Coroutine scope
    private val scope = MainScope()

    private val CUSTOM by lazy { context.getString(R.string.str_background_custom) }
    /**
     * Row order is fixed: "None" at 0, the custom entry at 1, then provider items, and the
     * adapter's view types depend on this order.
     */
    private val resourceList = mutableListOf<ResourceData>()

    private lateinit var backgroundRv: RecyclerView
    private var frontBitmap: Bitmap? = null // 前景图
    private var selectedBitmap: Bitmap? = null // 用户选中的背景图
    /**
     * p21Bitmap and p2Bitmap hold the cell's own pictures as read by loadCellBitmaps; "None" draws
     * p21Bitmap as the background, and isTouchable writes these back to the cell.
     */
    private var p21Bitmap: Bitmap? = null
    private var p2Bitmap: Bitmap? = null

    private var lastBackgroundPath: String? = null
    private var selectedPath: String? = null

    private val items: MutableList<BackgroundItem> = mutableListOf()

    /**
     * Row last chosen through onItemSelected; updateCustomBackground restores the adapter's
     * selection from it once the gallery result is applied.
     */
    private var adapterIndex = 0
    /**
     * Receives "None" or the chosen asset or file path after each change.
     */
    var mOnBackgroundChanged: ((String) -> Unit)? = null
    init {
        initRecyclerView()
        loadBackgroundData()
    }

    /**
     * Each cached field is handed to setBitmap before it takes the cell's current value.
     */
    private fun loadCellBitmaps(cell: StaticCellView) {
        // 从单元格中加载缓存图
        setBitmap(p21Bitmap)
        p21Bitmap = cell.p2_1Bitmap
        setBitmap(p2Bitmap)
        p2Bitmap = cell.p2Bitmap
        val bgEditCell = getBgEditCell()
        setBitmap(frontBitmap)
        frontBitmap = bgEditCell?.frontBitmap
        val frontPath = bgEditCell?.frontBitmapPath
        val engineImgPath = bgEditCell?.engineImgPath
    }

    // Bitmap加载辅助函数
    private fun loadBitmap(path: String?): Bitmap? {
        if (path != null) {
            return if (path.startsWith("/")) {
                BitmapFactory.decodeFile(path)
            } else {
                context.assets.open(path).use {
                    BitmapFactory.decodeStream(it)
                }
            }
        }
        return null
    }

    /**
     * Cuts bitmap to sizeBitmap's width and height, so the background matches the cell's picture.
     */
    private fun centerCutBitmap(bitmap: Bitmap, sizeBitmap: Bitmap): Bitmap {
        return BZBitmapUtil.centerCutBitmap(bitmap, sizeBitmap.width, sizeBitmap.height)
    }

    private fun initRecyclerView() {
        // 添加布局资源
        LayoutInflater.from(context).inflate(
            R.layout.edit_component_bottom_list, this, true
        )
        backgroundRv = findViewById(R.id.rv_component_bottom)
        backgroundRv.addItemDecoration(ItemSpacingDecoration(context))
        backgroundRv.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        backgroundRv.itemAnimator = null
        // Rows 0 and 1 use a control layout and click handling of their own; other rows fall
        // through to ResourceAdapter.
        adapter = object : ResourceAdapter(this.context) {
            private val baseViewType get() = 0
            private val itemViewType get() = 1
            override fun getItemViewType(position: Int): Int {
                // Example: positions 0 and 1 give type 1, position 2 gives type 0.
                return if (position > 1) baseViewType else itemViewType
            }
            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                if (getItemViewType(position) == baseViewType) {
                    super.onBindViewHolder(holder, position)
                } else {
                    val model = getItem(position)!!
                    holder.icon.setImageResource(drawableProvider.getDrawableRes(position, model))
                    holder.icon.isActivated = selectedPosition == position
                    holder.title.text = if (TextUtils.isEmpty(model.name)) "" else model.name
                    holder.itemView.setOnClickListener {
                        // Clicking the already selected "None" row does nothing, while the custom
                        // row reacts on every click so the gallery can be opened again.
                        if (selectedPosition != position || selectedPosition == 1) {
                            onItemSelected(position, model)
                        }
                    }
                }
            }
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                return if (viewType == baseViewType) {
                    super.onCreateViewHolder(parent, viewType)
                } else {
                    val itemView = LayoutInflater
                        .from(this@BackgroundView.context).inflate(
                            R.layout.edit_component_background_control_item, parent, false
                        )
                    ViewHolder(itemView)
                }
            }
        }.apply {
            // Starts with no row selected; setAdapterIndex skips notifying index -1.
            selectItem(-1)
            applyItemLayout(R.layout.edit_component_resource_item)
            setDrawableProvider(object : DrawableProvider {
                override fun getDrawableRes(position: Int, data: ResourceData): Int {
                    // Only the two control paths have drawables here, and any other path throws.
                    return when (data.path) {
                        "None" -> R.drawable.edit_component_background_none_selector
                        CUSTOM -> R.drawable.edit_component_background_custom_selector
                        else -> throw IllegalArgumentException("Impossible!")
                    }
                }
            })
            setItemClickListener(object : ItemClickListener {
                override fun onItemClick(position: Int, data: ResourceData): Boolean {
                    onItemSelected(position, data)
                    return false
                }
            })
        }
        backgroundRv.adapter = adapter
    }

    private fun loadBackgroundData() {
        // 加载背景数据
        scope.launch {
            // The two control rows are added first on the main thread, so they stay at positions 0
            // and 1.
            resourceList.add(ResourceData("", "None", false, "None"))
            resourceList.add(ResourceData("", CUSTOM, false, CUSTOM))
            withContext(Dispatchers.IO) {
                items.addAll(BackgroundDataProvider.getInstance().getBackgroundItems())
                items.forEachIndexed { index, item ->
                    if (index > 1) {
                        resourceList.add(
                            ResourceData(
                                item.thumb,
                                item.path,
                                false,
                                resources.getString(item.nameRes),
                                resources.getColor(item.colorRes)
                            )
                        )
                    }
                }
            }
            adapter.updateData(resourceList, false)
            // Marks "None" as selected visually without applying it; the cell keeps its current
            // background until a row is clicked.
            setAdapterIndex(0)
            adapter.notifyDataSetChanged()
        }
    }

    private fun onItemSelected(position: Int, data: ResourceData) {
        this.adapterIndex = position
        // "None" makes the front bitmap the selected result and, if p21Bitmap was cached, draws it
        // as the background.
        if (position == 0) {
            Analytics.onEvent(context.applicationContext, "cutEdit_background_none_click")
            selectedPath = null
            setBitmap(selectedBitmap)
            selectedBitmap = frontBitmap
            val componentInstance = ComponentFactory.instance.melleZaComponent!!
            val cell = componentInstance.getCurrentEditCellView()!!
            p21Bitmap?.let {
                componentInstance.updateBackground(cell.layerId, cell.frontBitmap!!, it, null)
            }
            setAdapterIndex(position)
            mOnBackgroundChanged?.invoke("None")
        } else if (position == 1) {
            Analytics.onEvent(context.applicationContext, "cutEdit_background_custom_click")
            val intent = Intent(context, GallerySingleActivity::class.java)
            Gallery.build(1)
                .addIntent(intent)
                .exec(context, 10007, GallerySingleActivity::class.java)
        } else {
            selectedPath = data.path
            // Rows past 1 carry asset paths, so they are decoded straight from assets on the
            // calling thread.
            val bitmap = context.assets.open(data.path!!).use { fis ->
                BitmapFactory.decodeStream(fis)
            }
            val component = ComponentFactory.instance.melleZaComponent!!
            val cell = component.getCurrentEditCellView()!!
            val cellP2Bitmap = cell.p2Bitmap
            // When either bitmap is missing the background is left unchanged, but the row is still
            // selected and the listener is still called.
            if (cellP2Bitmap != null && bitmap != null) {
                setBitmap(selectedBitmap)
                selectedBitmap = centerCutBitmap(bitmap, cellP2Bitmap)
                component.updateBackground(cell.layerId, cell.frontBitmap!!, selectedBitmap!!, null)
            }
            setAdapterIndex(position)
            mOnBackgroundChanged?.invoke(selectedPath!!)
        }
    }

    // 重置选中状态到None
    private fun resetSelection() {
        // Changes only the highlight and adapterIndex; the bitmaps and the cell keep what they
        // hold.
        adapterIndex = 0
        adapter.selectedPosition = 0
        adapter.notifyDataSetChanged()
        backgroundRv.scrollToPosition(0)
    }


    /**
     * Finds the background cell that belongs to the front layer now being edited.
     */
    private fun getBgEditCell(): StaticCellView? {
        val componentInstance = ComponentFactory.instance.melleZaComponent!!
        return componentInstance.getBgCellViewViaFrontLayerId(componentInstance.getCurrentEditCellView()!!.layerId)
    }

    /**
     * Redraws the old and new rows only, and skips -1 on either side.
     */
    private fun setAdapterIndex(index: Int) {
        val previousIndex = adapter.selectedPosition
        adapter.selectedPosition = index
        if (previousIndex >= 0) {
            adapter.notifyItemChanged(previousIndex)
        }
        if (index >= 0) {
            adapter.notifyItemChanged(index)
        }
    }

    // 更新Cell并刷新UI
    fun applyCellView(cellView: StaticCellView) {
        // The cached bitmaps are refreshed first, then the list goes back to "None" without
        // applying it.
        loadCellBitmaps(cellView)
        resetSelection()
    }

    // 更新自定义背景
    fun updateCustomBackground(imgPath: String) {
        // Stored at once, so reloadCustomBackground can use it even while the decode below is
        // still running.
        selectedPath = imgPath
        scope.launch {
            // The file is decoded on the IO dispatcher, and the cut and update run on the main
            // thread once it returns.
            val centerCutBmp = async(Dispatchers.IO) {
                loadBitmap(imgPath)
            }.await()
            val componentInstance = ComponentFactory.instance.melleZaComponent!!
            val cell = componentInstance.getCurrentEditCellView()!!
            val cellP2Bitmap = cell.p2Bitmap
            if (cellP2Bitmap != null && centerCutBmp != null) {
                val previousBitmap = selectedBitmap
                selectedBitmap = centerCutBitmap(centerCutBmp, cellP2Bitmap)
                componentInstance.updateBackground(cell.layerId, cell.frontBitmap!!, selectedBitmap!!, null)
                // The old bitmap is handed to setBitmap only after the cell has the new one, and
                // only when they differ.
                if (previousBitmap != selectedBitmap) {
                    setBitmap(previousBitmap)
                }
            }
            // adapterIndex is 1 after a custom click, so the custom row ends up highlighted.
            adapter.selectedPosition = adapterIndex
            adapter.notifyDataSetChanged()
            mOnBackgroundChanged?.invoke(selectedPath!!)
        }
    }

    // 应用选中的Bitmap
    fun applySelectedBitmap() {
        val componentInstance = ComponentFactory.instance.melleZaComponent!!
        val cell = componentInstance.getCurrentEditCellView()!!
        selectedBitmap?.let {
            if (!it.isRecycled) {
                componentInstance.updateBackground(cell.layerId, cell.frontBitmap!!, it, null)
            }
        }
    }

    /**
     * Works the same way as updateCustomBackground but decodes on the calling thread; selectedPath
     * may hold an asset path or a file path, and loadBitmap reads both.
     */
    fun reloadCustomBackground() {
        val path = selectedPath
        if (path != null) {
            val bmp = loadBitmap(path)
            val component = ComponentFactory.instance.melleZaComponent!!
            val cell = component.getCurrentEditCellView()!!
            val cellP2Bitmap = cell.p2Bitmap
            if (cellP2Bitmap != null && bmp != null) {
                val previousBitmap = selectedBitmap
                selectedBitmap = centerCutBitmap(bmp, cellP2Bitmap)
                component.updateBackground(cell.layerId, cell.frontBitmap!!, selectedBitmap!!, null)
                if (previousBitmap != selectedBitmap) {
                    setBitmap(previousBitmap)
                }
            }
        }
    }

    // 重置为默认状态
    fun resetToDefault() {
        val componentInstance = ComponentFactory.instance.melleZaComponent!!
        val cell = componentInstance.getCurrentEditCellView()!!
        loadCellBitmaps(cell)
        adapter.getItem(0)?.let {
            onItemSelected(0, it)
            backgroundRv.scrollToPosition(0)
        }
    }

    /**
     * Needs a selection first, because selectedBitmap is dereferenced with !!.
     */
    override fun runWhenReady(callback: Runnable) {
        val component = ComponentFactory.instance.melleZaComponent!!
        val cell = component.getCurrentEditCellView()!!
        val layerId = cell.layerId
        // A mutable ARGB_8888 copy is saved, so later changes to selectedBitmap do not reach the
        // stored result.
        val copy = selectedBitmap!!.copy(Bitmap.Config.ARGB_8888, true)
        component.saveBackgroundResult(layerId, cell.frontBitmap!!, copy) {
            callback.run()
            // Set only after callback.run(), in the save callback, so the path is recorded once
            // the save has finished.
            lastBackgroundPath = selectedPath
        }
    }

    override fun bindSeekBar(seekerLayout: SeekBarLayout) {
        seekerLayout.visibility = GONE
    }

    override fun setEditable(editable: Boolean) {
        super.setEditable(editable)
        if (editable) mTouchEnable?.invoke(CellTypeEnum.FRONT.viewType)
    }

    override fun isLocked(): Boolean {
        return false
    }

    override fun isTouchable(): Boolean {
        // Returns false only when no layer or layerId is available.
        val layer = mLayerProvider?.invoke() ?: return false
        val layerId = layer.layerId ?: return false
        val componentInstance = ComponentFactory.instance.melleZaComponent!!
        val cell = componentInstance.getCellViewViaLayerId(layerId)
        // When both cached pictures are still usable, the cell gets its picture back before touch
        // is allowed.
        if (isBitmapValid(p2Bitmap) && isBitmapValid(p21Bitmap) && cell != null) {
            restoreCellBitmaps(cell, p2Bitmap, p21Bitmap)
        }
        return true
    }

    override fun isReady(): Boolean {
        // Reports the charge flag of the selected row, and false when no row is selected.
        return adapter.getItem(adapter.selected)?.charge ?: false
    }

    override fun onDestroy() {
        // The scope is cancelled first, so a pending custom load cannot set selectedBitmap after
        // it has been released.
        scope.cancel()
        setBitmap(frontBitmap)
        setBitmap(selectedBitmap)
        setBitmap(p21Bitmap)
        setBitmap(p2Bitmap)
        selectedBitmap = null
    }

    private fun isBitmapValid(bitmap: Bitmap?): Boolean = bitmap != null && !bitmap.isRecycled

    /** Puts the layer's picture as it stands (filtered once a filter came back) back on the cell (its input picture stays on the cell). */
    private fun restoreCellBitmaps(cell: StaticCellView, p2: Bitmap?, p21: Bitmap?) {
        // When the cell has no p2_1Bitmap, the p2 argument is used instead.
        cell.p2Bitmap = cell.p2_1Bitmap ?: p2
    }
}
