/*
 * Shows only the photos in which faces were found, running face detection over the candidate list
 * in windows of CNT photos and revealing results a whole grid row at a time. updateDataImageList
 * filters the incoming photos into mListRawPhotoData, then doFaceDetect sends the current window
 * to GalleryDataServer. Both of its callbacks go to notifyDatas, which gathers the face photos and
 * hands them to actualUpdateDataImageList for display, with a loading footer while more may
 * follow. Further windows start either when notifyDatas finds too few rows or when scrolling
 * attaches one of two positions near the end. loadState, mRangePoint and isDoingFaceDetect are
 * shared by these steps, and the busy flag makes doFaceDetect return early while a request is
 * pending.
 */
package com.melnetor.gallery.version2

import android.graphics.Color
import android.graphics.Point
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnetor.gallery.GalleryCallback
import com.melnetor.gallery.GalleryDataServer
import com.melnetor.gallery.data.ConstraintBoxInfo
import com.melnetor.gallery.data.DateInfo
import com.melnetor.gallery.data.RefreshInfo
import com.melnetor.gallery.viewholder.ConstraintBoxViewHolder
import com.melnetor.gallery.viewholder.RefreshViewHolder
import com.cydelor.base.album.PhotoInfo
import com.cydelor.base.album.Property
import kotlin.ranges.coerceAtMost
import album.PhotoTypes
import res.DimenResources
import com.cydelor.home.DrawableRes
import com.cydelor.edit.StringRes2
import databinding.PhotoPageBinding
import databinding.RefreshBinding

class PortraitLayoutAdapter(
        activity: FragmentActivity,
        property: Property,
        layoutManager: IGalleryLayoutManager,
        val binding: PhotoPageBinding) :
        LayoutAdapterEx(activity, binding.recyclerview, property, "content", layoutManager),
        DefaultLifecycleObserver {
    companion object {
        const val TAG = "PortraitLayoutAdapter"
        /**
         * LIMITCOUNT is the threshold used both for deciding whether another window is needed and
         * for how far from the end a prefetch fires; INITCOUNT and CNT are the same value as
         * NEXTCOUNT.
         */
        const val LIMITCOUNT = 20
        const val NEXTCOUNT = 50
        const val INITCOUNT = NEXTCOUNT
        const val CNT = NEXTCOUNT
    }

    /**
     * Every non-gif candidate from the last accepted input, in input order; detection windows
     * index into this list, not into mData.
     */
    internal val mListRawPhotoData = mutableListOf<PhotoInfo>()
    /**
     * Adapter positions that have already started a follow-up detection, so reattaching the same
     * row does not start it again; cleared whenever the input list changes.
     */
    private var indexMarkWhenTriggerFaceDetect = LinkedHashSet<Int>()

    // 按照bucket的ID存储所加载到的位置，key：bucket ID，value：当前加载进度
    private val mMapBucketPosition = mutableMapOf<Int, Int>()

    /**
     * Point的x表示开始位置,y表示结束位置
     */
    private val mRangePoint: Point = Point(0, CNT)

    /**
     * Set to LOADING before each request; the footer row is appended in every state except IDLE.
     */
    private var loadState = LoadState.IDLE

    private var isAllIncludeFace = false

    /**
     * Volatile so that a write made in a detection callback is seen by any thread that reads the
     * flag next.
     */
    @Volatile
    internal var isDoingFaceDetect = false

    /**
     * Count of photos last handed to display, footer excluded; zero forces a fresh detection even
     * when the input is unchanged.
     */
    private var currentDateSize = 0

    init {
        // Paired with removeObserver in onDestroy.
        activity.lifecycle.addObserver(this)
    }

    private fun doFaceDetect(autoScroll: Boolean = true) {
        if (isDoingFaceDetect) {
            return;
        }
        isDoingFaceDetect = true

        // Records how far detection has reached for the current bucket, written before the request
        // finishes.
        val map = mMapBucketPosition

        // In IDLE only the window end moves: to where this bucket last reached, else to just past
        // the last face photo already shown, else to CNT. Any other state moves the window to start
        // at the old end and span CNT, e.g. (0,50) becomes (50,100).
        when (loadState) {
            LoadState.IDLE -> {
                val lastRealDataItem = findLastTypicalTypeItem(mData)
                if (mData.isNotEmpty() && lastRealDataItem != null) {
                    // 如果当前列表存在图片, 默认从当前数据后开始加载
                    var index = -1;
                    // Finds the raw index of the last face photo now shown, so a new IDLE window
                    // can end there.
                    mListRawPhotoData.withIndex().findLast {
                        if (it.value._id == lastRealDataItem._id) {
                            index = it.index
                            true
                        } else {
                            false
                        }
                    }
                    // 获取该Bucket所到达的位置 / 如果没有上次到达的位置则从当前位置开始加载
                    val bucketReachedPostion = mMapBucketPosition[currentBucketId]
                    // For example, with no saved position and the last shown face photo at raw
                    // index 37, the window becomes (0,37); an index of 0 or a photo not found
                    // falls back to CNT.
                    mRangePoint.y = bucketReachedPostion ?: when {
                        index > 0 -> index
                        else -> CNT
                    }
                }
            }
            else -> {
                mRangePoint.set(mRangePoint.y, mRangePoint.y + CNT) // 发起下次加载
            }
        }

        var start = mRangePoint.x
        var end = mRangePoint.y

        // Clamps the window to the raw list; with 80 candidates and window (50,100), start is 50,
        // minEnd 80 and count 30, so 80 is stored for the bucket.
        if (start > mListRawPhotoData.size)
            start = 0
        val minEnd = end.coerceAtMost(mListRawPhotoData.size) // do not exceed the collection

        val count = minEnd - start

        loadState = LoadState.LOADING
        if (autoScroll) {
            GalleryCallback.getCallback()?.onPortraitFaceLoading(true, true)
        }

        map[currentBucketId] = start + count

        // Success and failure both clear the busy flag and rebuild the list, passing true once
        // this window has reached the end of the raw list.
        GalleryDataServer.getInstance(activity.applicationContext).doFaceDetect(mListRawPhotoData, start, count,
                {
                    if (autoScroll) {
                        // 加载完成回调
                        GalleryCallback.getCallback()?.onPortraitFaceLoading(false, true)
                    }
                    isDoingFaceDetect = false
                    this.notifyDatas(start + count >= mListRawPhotoData.size, autoScroll)
                },
                {
                    if (autoScroll) {
                        // 加载完成回调
                        GalleryCallback.getCallback()?.onPortraitFaceLoading(false, true)
                    }
                    isDoingFaceDetect = false
                    this.notifyDatas(start + count >= mListRawPhotoData.size, autoScroll)
                }
        );
    }

    /**
     * Date headers and the slot at mData.size take a whole row; other items use their own
     * spanSize, and positions past that slot take one column.
     */
    @Suppress("DEPRECATION")
    override fun initLayoutManagerParam(recyclerView: RecyclerView) {
        (recyclerView.layoutManager as GridLayoutManager?)?.apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    if (position in mData.indices) {
                        val data = mData[position]
                        return if (data is DateInfo) {
                            layoutManager.getRowNum()
                        } else {
                            data.spanSize
                        }
                    }
                    return when (position) {
                        mData.size -> layoutManager.getRowNum()
                        else -> 1
                    }
                }
            }
        }
    }

    /**
     * Type 32 creates the refresh footer; type 64 creates an empty view as wide as the list (-1 is
     * MATCH_PARENT) and one item size tall. Other types go to the base adapter.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            32 -> {
                val binding = RefreshBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                RefreshViewHolder((binding))
            }
            64 -> {
                ConstraintBoxViewHolder(View(parent.context), property.getItemSize()).apply {
                    view.layoutParams = RecyclerView.LayoutParams(-1, property.getItemSize())
                }
            }
            else -> {
                super.onCreateViewHolder(parent, viewType)
            }
        }
    }

    /**
     * The footer always shows its loading view when bound, the empty box binds nothing, and other
     * holders are bound by the base adapter.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is RefreshViewHolder -> {
                holder.binding.loadingView.visibility = View.VISIBLE
            }
            is ConstraintBoxViewHolder -> {

            }
            else -> {
                super.onBindViewHolder(holder, position)
            }
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        // Clearing the flag here lets the next doFaceDetect call send a new request after the
        // pause.
        isDoingFaceDetect = false
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        activity.lifecycle.removeObserver(this)
    }

    override fun enableShowForeground(isShow: Boolean) {
        super.enableShowForeground(isShow)
        // Redraws every row after the base class applies the new foreground setting.
        notifyDataSetChanged()
    }

    /**
     * Rebuilds the shown list from all face photos found so far. When detection has reached the
     * end, the state returns to IDLE and every face photo is shown with no footer. Otherwise only
     * whole rows are shown, and another window is requested when too few new rows appeared.
     */
    private fun notifyDatas(isLoadingEnd: Boolean, autoScroll: Boolean) {
        val newList = mutableListOf<PhotoInfo>()
        mListRawPhotoData.forEach { photo ->
            if (photo.isIncludeFace) {
                newList.add(photo)
            }
        }
        if (isLoadingEnd) {
            // 人脸识别结束
            loadState = LoadState.IDLE
            actualUpdateDataImageList(newList)
        } else {
            val rowNum = layoutManager.getRowNum()
            // Rounds down to whole rows: with 4 columns and 23 face photos, divisibleCount is 20
            // and only the first 20 are shown for now.
            val divisibleCount = newList.size / rowNum * rowNum
            val safeCount = newList.subList(0, divisibleCount)

            var needNext = false
            // With nothing shown yet or no whole row found, another window is needed while at most
            // LIMITCOUNT photos are ready; if the first typical-type items of the old and new
            // lists share a bucket, it is needed while the size change stays within LIMITCOUNT.
            if (mData.isEmpty() || safeCount.isEmpty()) {
                needNext = safeCount.size <= LIMITCOUNT
            } else {
                val bucketId = mData.find { PhotoTypes.isTypicalType(it.type) }?._bucket_id
                val newBucketId = safeCount.find { PhotoTypes.isTypicalType(it.type) }?._bucket_id
                needNext = if (bucketId == newBucketId) {
                    Math.abs(mData.size - safeCount.size) <= LIMITCOUNT
                } else {
                    safeCount.size <= LIMITCOUNT
                }
            }
            needNext = needNext && !isLoadingEnd
            if (!needNext) {
                loadState = LoadState.COMPLETE
            }
            actualUpdateDataImageList(safeCount)
            // Chains straight into the next window only for calls started with autoScroll off;
            // after an autoScroll load, further windows wait for scrolling to reach a trigger
            // position.
            if (needNext && !autoScroll) {
                // 如果没有找够NEXTCOUNT，循环向后检测
                doFaceDetect(false)
            }
        }
    }

    /**
     * Starts at most one follow-up detection per adapter position until the input list is
     * replaced.
     */
    private fun triggerNextFaceDetect(index: Int) {
        if (indexMarkWhenTriggerFaceDetect.contains(index)) {
            return
        }
        indexMarkWhenTriggerFaceDetect.add(index);
        doFaceDetect(false)
    }

    private fun actualUpdateDataImageList(filteredList: MutableList<PhotoInfo>) {
        currentDateSize = filteredList.size
        // Checked against the raw candidates, not the full input.
        isAllIncludeFace = filteredList.size == mListRawPhotoData.size

        val newData = when (loadState) {
            LoadState.IDLE -> {
                mutableListOf<PhotoInfo>().apply {
                    addAll(filteredList)
                }
            }
            else -> {
                mutableListOf<PhotoInfo>().apply {
                    addAll(filteredList)
                    // The footer row spans the whole grid row so it always sits on its own line.
                    val footInfo = RefreshInfo().apply {
                        name = "xxx.jpg"
                        spanSize = layoutManager.getRowNum()
                    }
                    add(footInfo)
                }
            }
        }
        // Calls the base implementation directly, skipping this class's override so the list is
        // not filtered and detected again.
        super.updateDataImageList(newData)
        ensureFaceListValid()
    }

    /**
     * Two positions near the end can start more detection: the one LIMITCOUNT rows before
     * itemCount - 2 prefetches while the state lies between IDLE and END in enum order, and the
     * footer at itemCount - 2 triggers only while LOADING. With itemCount 42 these are positions
     * 20 and 40.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        val index = recyclerView.getChildAdapterPosition(holder.itemView)

        when (index) {
            itemCount - 2 - LIMITCOUNT -> {
                // 当进行到倒数 LIMITCOUNT 个数据的时候，如果没有加载完，需要触发下一次加载
                // 判断是否还需要继续加载
                if (loadState > LoadState.IDLE && loadState < LoadState.END) {
                    triggerNextFaceDetect(index)
                }
            }
            itemCount - 2 -> {
                when (holder) {
                    is RefreshViewHolder -> {
                        holder.binding.apply {
                            when (loadState) {
                                LoadState.LOADING -> {
                                    loadingView.visibility = View.VISIBLE
                                    noMoreView.visibility = View.GONE

                                    triggerNextFaceDetect(index)
                                }
                                LoadState.COMPLETE -> {
                                    loadingView.visibility = View.GONE
                                    noMoreView.visibility = View.GONE
                                }
                                LoadState.END -> {
                                    loadingView.visibility = View.GONE
                                    noMoreView.visibility = View.GONE
                                }
                                else -> {
                                    loadingView.visibility = View.GONE
                                    noMoreView.visibility = View.GONE
                                }
                            }
                        }
                    }
                    else -> {

                    }
                }
            }
            else -> {

            }
        }
    }

    /**
     * Entry point for new input. It drops gifs, and shows the list directly when it has no
     * typical-type photos. It keeps the current result when the candidates are unchanged, and
     * otherwise resets all detection state and starts again from window (0,CNT).
     */
    override fun updateDataImageList(photoInfos: MutableList<PhotoInfo>) {
        val filteredList = mutableListOf<PhotoInfo>()


        var includeFaceCnt = 0
        photoInfos.forEach { photo ->
            if (PhotoTypes.isTypicalType(photo.type)) {
                includeFaceCnt++
            }

            // 过滤掉gif
            if (photo.mName?.contains(".gif") == false && photo.mName?.contains(".GIF") == false) {
                // A photo whose name is null is also dropped, because the safe call yields null,
                // which is not equal to false.
                filteredList.add(photo)
            }
        }

        // 当前数据都不包含人像数据
        if (includeFaceCnt <= 0) {
            // With no typical-type photos there is nothing to detect, so the list is shown as is,
            // without a footer.
            loadState = LoadState.IDLE
            mListRawPhotoData.clear()
            indexMarkWhenTriggerFaceDetect.clear()
            actualUpdateDataImageList(filteredList)
            return
        }

        // 列表内部内容相同
        if (isListContentSame(filteredList) && currentDateSize > 0) {
            // The same candidates with the same face flags are already on screen, so only the
            // empty tips are refreshed.
            indexMarkWhenTriggerFaceDetect.clear()
            ensureFaceListValid()
            return
        }

        // 直接清空，后面统一过滤
        currentDateSize = 0
        loadState = LoadState.IDLE // init state
        mRangePoint.set(0, CNT)
        mListRawPhotoData.clear()
        mListRawPhotoData.addAll(filteredList)
        indexMarkWhenTriggerFaceDetect.clear()
        // Cleared so the new detection below is not skipped by a request from the old list.
        isDoingFaceDetect = false
        doFaceDetect()
    }

    private fun ensureFaceListValid() {
        val emptyTipsBinding = binding.emptyTips
        // Shows the empty-portrait tips unless the shown data has a face photo whose type is 1.
        val emptyTipsTargetData = mData.firstOrNull { it.isIncludeFace && it.type == 1 }
        if (emptyTipsTargetData == null) {
            emptyTipsBinding.emptyIcon.setImageResource(DrawableRes.empty_portrait_icon)
            emptyTipsBinding.emptyText.text = activity.getString(StringRes2.empty_portrait_tips)
            emptyTipsBinding.emptyText.apply {
                setTextColor(Color.parseColor("#66E9E9EB"))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(DimenResources.empty_tips_text_size))
                setPadding(0, 0, 0, resources.getDimensionPixelSize(DimenResources.empty_tips_padding_bottom))
            }
            emptyTipsBinding.root.visibility = View.VISIBLE
        } else {
            emptyTipsBinding.root.visibility = View.GONE
        }
    }

    private fun isListContentSame(otherList: MutableList<PhotoInfo>): Boolean {
        var flag = true
        if (otherList.size != mListRawPhotoData.size) {
            flag = false
        } else {
            otherList.withIndex().forEach {
                // Lists match only when they are the same size and every pair is equal and has the
                // same isIncludeFace flag.
                flag = flag && mListRawPhotoData[it.index] == it.value && mListRawPhotoData[it.index].isIncludeFace == it.value.isIncludeFace
            }
        }
        return flag
    }

    /**
     * Returns the last real item in the shown list when it has a typical type, otherwise null. A
     * trailing RefreshInfo is stepped over first. A trailing ConstraintBoxInfo is stepped over
     * along with a RefreshInfo directly before it.
     */
    private fun findLastTypicalTypeItem(data: MutableList<PhotoInfo>): PhotoInfo? {
        if (data.isEmpty()) {
            return null;
        }
        var res: PhotoInfo? = data.last();

        if (res is RefreshInfo) {
            res = data.getOrNull(data.lastIndex - 1)
        }

        if (res is ConstraintBoxInfo) {
            if(data.getOrNull(data.lastIndex-1) is RefreshInfo){
                res = data.getOrNull(data.lastIndex - 2)
            }else{
                res = data.getOrNull(data.lastIndex - 1)
            }
        }

        if (res != null && PhotoTypes.isTypicalType(res.getType())) {
            return res;
        }

        return null;
    }
}
