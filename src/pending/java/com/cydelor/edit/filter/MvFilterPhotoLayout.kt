/*
 * Shows a horizontal strip of photo thumbnails, one per StaticElement, and keeps each element's
 * filter, filter name and intensity. setDataSource builds a Filter and a small thumbnail for every
 * element on a background coroutine, then swaps the shared elements list on the main thread and
 * sets the selection. applyFilter changes the selected element or all of them, and saveWith
 * renders each filtered element through MvTmpRenderLayout into a JPEG under the temp directory.
 * The inner adapter holds the selection and reads the same elements list. All work runs on one
 * MainScope that is cancelled on ON_DESTROY, after which the element bitmaps are recycled.
 */
package com.cydelor.edit.filter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cydelor.base.bean.StaticElement
import com.cydelor.base.other.ImageLoadOptions
import com.cydelor.common.utils.BitmapSaver
import com.cydelor.common.utils.LayoutUtils
import com.cydelor.edit.DimenRes
import com.cydelor.edit.LayoutRes
import com.cydelor.mediabridgelib.bean.Filter
import edit.binding.ItemFilterPhotoBinding
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import imaging.BitmapUtils

class MvFilterPhotoLayout @JvmOverloads constructor(
    mContext: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(mContext, attrs, defStyleAttr),
    LifecycleEventObserver {
    /**
     * Edge length in pixels requested for every thumbnail, both through Glide in setDataSource and
     * through BitmapUtils in the adapter.
     */
    private val thumbSize = 160
    private val elements = arrayListOf<StaticElement>()
    /**
     * saveWith writes its rendered JPEGs here as filter_<millis>.jpg.
     */
    private val tempDir = context.filesDir.absolutePath + File.separator + "mv" + File.separator + "temp"
    private lateinit var itemAdapter: ItemAdapter
    /**
     * MainScope dispatches on the main thread, so launches without an explicit dispatcher (as in
     * setDataSource) run their UI updates there.
     */
    private val scope = MainScope()

    init {
        initRecyclerView()
    }

    /**
     * Loads the image requested at 1080 by 1080, then crops it from the top-left corner to
     * multiples of 16. For example, 1080x810 becomes 1072x800, dropping 8 columns on the right and
     * 10 rows at the bottom; the source is recycled unless it is returned unchanged.
     */
    private fun loadAlignedBitmap(imagePath: String): Bitmap? {
        val source = BitmapUtils.loadBitmap(imagePath, 1080, 1080) ?: return null
        // Crop the size down to multiples of 16
        val alignedWidth = source.width / 16 * 16
        val alignedHeight = source.height / 16 * 16
        if (alignedWidth == source.width && alignedHeight == source.height) {
            return source
        }

        val aligned = Bitmap.createBitmap(alignedWidth, alignedHeight, Bitmap.Config.ARGB_8888)
        Canvas(aligned).drawBitmap(source, 0F, 0F, null)
        BitmapSaver.recycle(source)
        return aligned
    }

    /**
     * Falls back to the "filters/origin" filter when the path is null, empty, already that value,
     * or names no existing file.
     */
    private fun createFilter(filterPath: String?): Filter {
        if (filterPath.isNullOrEmpty() || "filters/origin" == filterPath ||
            !File(filterPath).exists()
        ) {
            return Filter(context.applicationContext, "filters/origin")
        }

        return Filter(context.applicationContext, filterPath)
    }

    private fun initRecyclerView() {
        val lm = LinearLayoutManager(context)
        lm.orientation = LinearLayoutManager.HORIZONTAL
        layoutManager = lm

        val firstMargin = context.resources.getDimension(DimenRes.firstMargin).toInt()
        val sizeMargin = context.resources.getDimension(DimenRes.itemMargin).toInt()
        val sizeVer = context.resources.getDimension(DimenRes.verticalMargin).toInt()
        addItemDecoration(object : ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
                // In RTL layouts the first item's extra margin goes on the right and each item's
                // spacing on the left; otherwise they are mirrored. Top and bottom always get the
                // vertical margin.
                val pos = parent.getChildLayoutPosition(view)
                if (LayoutUtils.isRtl(context)) {
                    run {
                        if (pos == 0) outRect.right = firstMargin
                        outRect.left = sizeMargin
                    }
                } else {
                    if (pos == 0) outRect.left = firstMargin
                    outRect.right = sizeMargin
                }
                outRect.top = sizeVer
                outRect.bottom = sizeVer
            }
        })

        itemAdapter = ItemAdapter()
        adapter = itemAdapter
    }

    /**
     * A negative selection maps to 0, and a selection past the end maps to the last index: with 3
     * items and selection 5, 3 lies in 1..5, so index 2 is used. With no items, getOrNull returns
     * null.
     */
    fun getCurrentElement(): StaticElement? {
        val position = itemAdapter.getSelectedPosition().takeUnless { it < 0 } ?: 0
        val finalPos = if (itemAdapter.itemCount in 1..position) itemAdapter.itemCount - 1 else position
        return elements.getOrNull(finalPos)
    }

    /**
     * Returns a copy, so callers cannot change the list the adapter reads.
     */
    fun getElements(): List<StaticElement> {
        return elements.toList()
    }

    fun getElementAt(index: Int): StaticElement? {
        return elements.getOrNull(index)
    }

    fun refreshItems() {
        itemAdapter.notifyDataSetChanged()
    }

    /**
     * Works on a snapshot taken on the calling thread. Elements without a filter pass through
     * unchanged. Filtered ones are reloaded at full aligned size, rendered, saved and given their
     * localImageEffectPath, which changes the shared element objects. An element whose image fails
     * to load is left out of the result. The callback runs on a Default dispatcher thread, and it
     * never runs if the scope is cancelled first.
     */
    fun saveWith(renderLayout: MvTmpRenderLayout, callback: (List<StaticElement>) -> Unit) {
        val result = arrayListOf<StaticElement>()
        val snapshot = elements.toList()
        scope.launch(Dispatchers.Default) {
            snapshot.forEach { element ->
                ensureActive()
                if (element.filter == null) {
                    result.add(element)
                } else {
                    val originPath = element.localImageTargetPath
                    val bitmap = loadAlignedBitmap(originPath)
                    if (bitmap != null && bitmap.width > 0 && bitmap.height > 0) {
                        val effectResultBmp = renderLayout.effectResultBmpWith(element, bitmap)
                        val outputPath = "$tempDir/filter_${System.currentTimeMillis()}.jpg"
                        BitmapSaver.saveBitmap(effectResultBmp, outputPath)
                        BitmapSaver.recycle(effectResultBmp)
                        element.localImageEffectPath = outputPath
                        result.add(element)
                    }
                }
            }
            callback(result)
        }
    }

    /**
     * Runs on Default because Glide's submit().get() blocks. On the first failed thumbnail, only
     * the elements up to and including the failing one are published, and errorRunnable runs on
     * the main thread instead of runnable. On success every element is published, the selection is
     * set and runnable runs on the main thread.
     */
    fun setDataSource(
        elements: List<StaticElement>, position: Int, runnable: Runnable, errorRunnable: Runnable
    ) {
        scope.launch(Dispatchers.Default) {
            val loaded = arrayListOf<StaticElement>()
            elements.forEach {
                ensureActive()
                // Added before its thumbnail loads, so a failing element still appears in the list
                // published by the error path.
                loaded.add(it)
                it.filter = createFilter(it.filterPath)
                it.bitmap = try {
                    Glide.with(context).asBitmap().load(it.localImageTargetPath)
                        .apply(ImageLoadOptions().options()).submit(thumbSize, thumbSize).get()
                } catch (e: Exception) {
                    null
                }
                if (it.bitmap == null) {
                    // Hands the partial list back on the main thread; the return below ends the
                    // background coroutine.
                    scope.launch {
                        this@MvFilterPhotoLayout.elements.clear()
                        this@MvFilterPhotoLayout.elements.addAll(loaded)
                        errorRunnable.run()
                    }
                    return@launch
                }
            }
            scope.launch {
                this@MvFilterPhotoLayout.elements.clear()
                this@MvFilterPhotoLayout.elements.addAll(loaded)
                itemAdapter.setSelectedPosition(position)
                // Here elements is the parameter, not the field; on success both have the same
                // size. Position 0 is skipped because the list already starts there.
                if (position > 0 && position < elements.size) smoothScrollToPosition(position)
                itemAdapter.notifyDataSetChanged()
                runnable.run()
            }
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_DESTROY -> {
                // Cancels pending work on this scope; the thumbnails and transBmp bitmaps are
                // recycled once that work has finished.
                val job = scope.coroutineContext[Job]
                scope.cancel()
                // Runs once the cancelled job and its children have finished, so no loading or
                // saving coroutine still touches the bitmaps while they are recycled.
                job?.invokeOnCompletion {
                    elements.forEach {
                        BitmapSaver.recycle(it.bitmap, it.transBmp)
                        it.bitmap = null
                        it.transBmp = null
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * An element is changed when isApplyAll is true or its index equals the selection. "noChange"
     * keeps the name in single mode and copies the selected element's name in apply-all mode;
     * "noneFilter" clears it. A null filter clears only the filter, leaving filterPath and
     * intensities as they were. Views are not refreshed here; refreshItems does that.
     */
    fun applyFilter(isApplyAll: Boolean, filter: Filter?, alpha: Float, filterName: String?) {
        val itemCount = elements.size
        for (i in 0 until itemCount) {
            if (!isApplyAll && i == itemAdapter.getSelectedPosition() || isApplyAll) {
                elements[i].filter = filter
                if ("noChange" == filterName) {
                    if (isApplyAll) elements[i].filterName = elements[itemAdapter.getSelectedPosition()].filterName
                } else if ("noneFilter" == filterName) {
                    elements[i].filterName = null
                } else {
                    elements[i].filterName = filterName
                }
                if (filter != null) {
                    elements[i].filterPath = filter.mRoot
                    // The origin filter drops all stored intensities, while any other filter
                    // records alpha under its mRoot key.
                    if ("filters/origin" == filter.path) {
                        elements[i].intensityMap.clear()
                    } else {
                        elements[i].intensityMap[filter.mRoot] = alpha
                    }
                }
            }
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        itemAdapter.setItemClickListener(listener)
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, item: StaticElement)
    }

    private inner class ItemAdapter : Adapter<ItemAdapter.ViewHolder>() {
        /**
         * -1 means nothing is selected, until setDataSource or a click sets it.
         */
        private var selectedPosition = -1
        private var itemClickListener: OnItemClickListener? = null

        fun getSelectedPosition(): Int {
            return selectedPosition
        }

        fun setSelectedPosition(position: Int) {
            selectedPosition = position
        }

        fun setItemClickListener(listener: OnItemClickListener?) {
            itemClickListener = listener
        }

        /**
         * Thumbnail precedence: a valid transBmp, then the saved effect file when a filter path
         * other than "filters/origin/origin" is set, then the cached thumbnail, and finally a
         * decode of the original image at thumbSize.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val staObj = elements[position]
            if (BitmapSaver.isValid(staObj.transBmp)) {
                holder.getBinding().photoView.setImageBitmap(staObj.transBmp)
            } else if (!TextUtils.isEmpty(staObj.localImageEffectPath) && !TextUtils.isEmpty(staObj.filterPath) && "filters/origin/origin" != staObj.filterPath) {
                holder.getBinding().photoView.setImageBitmap(
                    BitmapUtils.loadBitmap(
                        staObj.localImageEffectPath, thumbSize, thumbSize
                    )
                )
            } else if (BitmapSaver.isValid(staObj.bitmap)) {
                holder.getBinding().photoView.setImageBitmap(staObj.bitmap)
            } else {
                holder.getBinding().photoView.setImageBitmap(
                    BitmapUtils.loadBitmap(
                        staObj.localImageTargetPath, thumbSize, thumbSize
                    )
                )
            }

            holder.getBinding().selectedFrame.visibility = if (selectedPosition == position) VISIBLE else GONE
            holder.getBinding().selectedMark.visibility = if (selectedPosition == position) VISIBLE else GONE

            // The captured position is the bound one, and clicking the already selected item does
            // nothing. The full refresh rebinds every row so the frame and mark move to the new
            // selection.
            holder.itemView.setOnClickListener {
                if (selectedPosition != position) {
                    selectedPosition = position
                    itemClickListener?.onItemClick(position, staObj)
                    notifyDataSetChanged()
                }
            }
        }

        override fun getItemCount(): Int {
            return elements.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val bind: ItemFilterPhotoBinding = DataBindingUtil.inflate(
                LayoutInflater.from(parent.context), LayoutRes.itemFilterPhoto, parent, false
            )
            return ViewHolder(bind)
        }

        inner class ViewHolder(binding: ItemFilterPhotoBinding) : RecyclerView.ViewHolder(binding.root) {
            private val binding: ItemFilterPhotoBinding

            init {
                this.binding = binding
            }

            fun getBinding(): ItemFilterPhotoBinding {
                return binding
            }
        }
    }
}
