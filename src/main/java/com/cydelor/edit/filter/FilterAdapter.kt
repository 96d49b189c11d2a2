/*
 * Backs a RecyclerView of filters: position 0 is a fixed original-image cell, and each later
 * position maps to filterList[position - 1]. That flat list holds the filter groups, with the
 * children of at most one expanded group inserted right after it. Clicks are routed by the view
 * tag set in onBindViewHolder: null picks the original, a FilterGroup expands or collapses, and a
 * FilterItem is applied. Applying loads the filter locally or downloads it through
 * FilterDownloadCallback, which reads selectedId, downloadingId, listener and handler to finish
 * the job. The list arrives asynchronously from FilterManager, so locateFilter calls made before
 * then are parked in pendingRunnable and replayed when it arrives.
 */
package com.cydelor.edit.filter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cydelor.base.other.GlideOptions
import com.cydelor.edit.ColorRes
import com.cydelor.edit.DrawableRes
import com.cydelor.edit.EditResourceIds
import com.cydelor.edit.LayoutRes
import com.cydelor.edit.StringRes2
import com.cydelor.mediabridgelib.bean.Filter
import com.cydelor.mediabridgelib.util.CommonUtil
import imageloader.ImageLoader
import java.io.File
import toast.ToastUtils

/**
 * Takes the RecyclerView up front so it can scroll it and, when its layout manager is a
 * CenterLayoutManager, toggle centering.
 */
class FilterAdapter(
    context: Context,
    listener: FilterSelectListener?,
    private val recyclerView: RecyclerView
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    companion object {
        /**
         * Shared by every adapter instance; guards the handoff of filterList and pendingRunnable
         * between the load callback and locateFilter.
         */
        private val LOCK = Any()
    }

    /**
     * Only the application context is kept, so download callbacks that outlive the screen hold no
     * activity.
     */
    internal val context: Context = context.applicationContext
    /**
     * Sent to the listener whenever the original image is chosen; its root is the same value that
     * locateFilter treats as the original.
     */
    private val noneFilter: Filter = Filter(this.context, "filters/origin")
    private val inflater: LayoutInflater = LayoutInflater.from(this.context)
    /**
     * Null unless the RecyclerView already uses a CenterLayoutManager when the adapter is built;
     * every use is null-checked.
     */
    private val layoutManager: CenterLayoutManager?
    internal val listener: FilterSelectListener? = listener
    private val placeholderDrawable: Drawable?

    internal var selectedId = -1 // 当前选中的滤镜ID，如果选中的是原图，则该值为-1
    /**
     * Read by FilterDownloadCallback: a finished download is applied only if this still equals its
     * resId, so any later click that resets it cancels that apply.
     */
    internal var downloadingId = -1 // 当前正在下载的滤镜ID
    /**
     * A locateFilter call deferred because the list had not loaded yet; onSuccess runs it once and
     * clears it.
     */
    private var pendingRunnable: Runnable? = null
    /**
     * Null until FilterManager delivers the list. It is the same list object the callback passes
     * in, and it is mutated in place when groups expand and collapse.
     */
    private var filterList: MutableList<FilterItem?>? = null
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * adapter; the download callback uses it to reach that thread.
     */
    internal val handler: Handler = Handler()

    init {
        placeholderDrawable = ColorDrawable(this.context.getResources().getColor(ColorRes.filterCoverPlaceholder))
        if (recyclerView.getLayoutManager() is CenterLayoutManager) {
            layoutManager = recyclerView.getLayoutManager() as CenterLayoutManager
        } else {
            layoutManager = null
        }
        // The request starts at construction; until it succeeds, getItemCount gives 1 and only the
        // original cell shows.
        FilterManager.getInstance()
            .requestFilters(this.context, object : FilterManager.FilterCallback {
                override fun onSuccess(filterList: MutableList<FilterItem?>) {
                    // The selection reset and the list swap happen under LOCK, so locateFilter
                    // sees either no list or the new one.
                    synchronized(LOCK) {
                        selectedId = -1
                        this@FilterAdapter.filterList = filterList
                    }
                    // The listener is told the original is active, matching the reset selectedId.
                    if (this@FilterAdapter.listener != null) {
                        this@FilterAdapter.listener.onFilterSelected(
                            noneFilter,
                            "noneFilter",
                            0f
                        )
                    }

                    notifyDataSetChanged()
                    recyclerView.smoothScrollToPosition(0)
                    // Replays a locateFilter call that arrived before the list, now that it can
                    // find its target.
                    if (pendingRunnable != null) {
                        pendingRunnable!!.run()
                    }
                    pendingRunnable = null
                }

                // Only logs; filterList stays null and any pendingRunnable is left unrun.
                override fun onFailure(error: String) {
                    Log.d(
                        "FilterRecyclerAdapter",
                        "request filter failed, msg = " + error
                    )
                }
            })
    }

    /**
     * Makes filterItem the current filter. A cached Filter is reported straight away; otherwise a
     * local copy is tried by resId, and a download starts only if that is missing. Clearing
     * downloadingId first means an earlier download still in flight is not applied when it
     * finishes.
     */
    private fun applyFilter(filterItem: FilterItem?) {
        if (filterItem == null) {
            return
        }
        downloadingId = -1

        if (filterItem.filter == null) {
            val filter = FilterManager.getInstance().loadLocalFilter(
                context,
                filterItem.resId
            )
            if (filter != null) {
                // Caching the loaded filter lets the next selection of this item skip the local
                // load.
                filterItem.filter = filter
                if (listener != null) {
                    listener.onFilterSelected(filter, filterItem.internalName, filterItem.intensity)
                }
                selectedId = filterItem.resId

                notifyDataSetChanged()
            } else {
                downloadFilter(filterItem)
            }
        } else {
            if (listener != null) {
                listener.onFilterSelected(
                    filterItem.filter, filterItem.internalName,
                    filterItem.intensity
                )
            }
            selectedId = filterItem.resId

            notifyDataSetChanged()
        }
    }

    /**
     * Without network it only shows a toast and leaves the selection unchanged. Otherwise it marks
     * the item as downloading, which makes bind show its progress bar.
     */
    private fun downloadFilter(filterItem: FilterItem) {
        if (CommonUtil.isNetworkAvailable(context)) { //网络能用
            downloadingId = filterItem.resId
            filterItem.isSelected = true
            // Adding 1 turns the list index into an adapter position because of the original cell,
            // so list index 3 is position 4. If the item is not in the list, indexOf gives -1 and
            // position 0 is refreshed.
            val notifyIndex: Int = filterList!!.indexOf(filterItem)
            notifyItemChanged(notifyIndex + 1)
            FilterManager.getInstance()
                .downloadFilter(context, filterItem, FilterDownloadCallback(filterItem, this))
        } else {
            ToastUtils.showToast(context, StringRes2.networkUnavailable)
        }
    }

    // 收缩所有展开的滤镜组，并移除所有非滤镜组元素
    private fun collapseGroups(filterList: MutableList<FilterItem?>?) {
        // A null list is ignored. Afterward the list holds only groups, all collapsed; for
        // example, [G0, G1, c0, c1] becomes [G0, G1].
        if (filterList == null) {
            return
        }
        val iterator: MutableIterator<FilterItem?> = filterList.iterator()
        while (iterator.hasNext()) {
            val next: FilterItem? = iterator.next()
            if (next is FilterGroup) {
                next.isExpanded = false
            } else {
                iterator.remove()
            }
        }
    }

    /**
     * Returns the text after the last File.separator, so "filters/x/warm" gives "warm"; null,
     * empty or separator-free input comes back unchanged.
     */
    private fun lastPathSegment(rootPath: String?): String? {
        var rootPath = rootPath
        if (!TextUtils.isEmpty(rootPath) && rootPath!!.contains(File.separator)) {
            rootPath =
                rootPath.substring(rootPath.lastIndexOf(File.separator) + 1, rootPath.length)
        }
        return rootPath
    }

    /**
     * Does the same removal as collapseGroups but leaves each group's expanded flag alone; the
     * caller resets the one group it collapses.
     */
    private fun removeNonGroups(list: MutableList<FilterItem?>) {
        val iterator: MutableIterator<FilterItem?> = list.iterator()
        while (iterator.hasNext()) {
            if (iterator.next() !is FilterGroup) {
                iterator.remove()
            }
        }
    }

    /**
     * Adds one for the original cell, so an unloaded list still yields one item.
     */
    override fun getItemCount(): Int {
        return (if (filterList == null) 0 else filterList!!.size) + 1
    }

    /**
     * Returns 0 for the original cell, 1 for a FilterGroup and 2 for any other item; the list
     * entry for position p is at p - 1.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            0
        } else {
            val itemViewType: Int =
                if (filterList!!.get(position - 1) is FilterGroup) 1 else 2
            itemViewType
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The adapter itself handles every click; the tag set below tells onClick which kind of
        // cell was hit.
        holder.itemView.setOnClickListener(this)

        if (getItemViewType(position) == 0) {
            val h = holder as NoneHolder
            // 原图选中
            if (selectedId < 0) {
                h.icon.setImageResource(DrawableRes.filterNoneSelected)
            } else {
                h.icon.setImageResource(DrawableRes.filterNoneNormal)
            }

            // A null tag is how onClick recognises the original cell.
            holder.itemView.setTag(null)
        } else if (getItemViewType(position) == 1) {
            val h = holder as GroupHolder
            val filterGroup: FilterGroup = filterList!!.get(position - 1) as FilterGroup
            holder.itemView.setTag(filterGroup)

            ImageLoader.with(context)
                .asBitmap()
                .apply(
                    GlideOptions().centerCrop()
                        .placeholder(placeholderDrawable)
                )
                .load(filterGroup.previewUrl)
                .into(
                    h.cover
                )

            h.nameView.setText(filterGroup.displayName)
            // Expanded groups get a highlighted background and the hide icon; the else branch
            // resets both because holders are recycled.
            if (filterGroup.isExpanded) {
                h.layout.setBackgroundResource(DrawableRes.filterGroupExpandedBg)
                h.hideIcon.setVisibility(View.VISIBLE)
            } else {
                h.layout.setBackgroundResource(0)
                h.hideIcon.setVisibility(View.GONE)
            }
        } else if (getItemViewType(position) == 2) {
            val h = holder as FilterItemHolder
            val filterItem: FilterItem = filterList!!.get(position - 1)!!
            holder.itemView.setTag(filterItem)

            h.nameView.setText(filterItem.displayName)
            // Here isSelected means a download is in progress for this item;
            // FilterDownloadCallback clears it.
            h.progressBar.setVisibility(if (filterItem.isSelected) View.VISIBLE else View.GONE)
            ImageLoader.with(context)
                .asBitmap()
                .apply(
                    GlideOptions().centerCrop()
                        .placeholder(placeholderDrawable)
                )
                .load(filterItem.previewUrl)
                .into(
                    h.cover
                )

            // Only the item whose resId equals selectedId shows the check mark.
            if (selectedId == filterItem.resId) {
                h.selectedIcon.setVisibility(View.VISIBLE)
            } else {
                h.selectedIcon.setVisibility(View.GONE)
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onClick(v: View) {
        val tag = v.tag
        if (tag == null) { // 原图
            // Picking the original cancels any pending download apply, collapses all groups and
            // scrolls back to the start.
            selectedId = -1
            downloadingId = -1
            if (listener != null) {
                listener.onFilterSelected(noneFilter, "noneFilter", 0f)
            }
            collapseGroups(filterList)
            notifyDataSetChanged()
            recyclerView.smoothScrollToPosition(0)
        } else if (tag is FilterGroup) { // 滤镜组
            val clickedFilterGroup: FilterGroup = tag
            if (clickedFilterGroup.isExpanded) { // 如果是展开状态则收缩滤镜组，并移除所有非滤镜组元素
                val list = filterList
                if (list != null) {
                    // Every expand path collapses the other groups first, so removing all
                    // non-groups drops exactly this group's children.
                    removeNonGroups(list)
                    // pos is the group's list index once the children are gone; pos + 1 is its
                    // adapter position.
                    val pos: Int = list.indexOf(clickedFilterGroup)
                    clickedFilterGroup.isExpanded = false
                    notifyDataSetChanged()
                    if (layoutManager != null) {
                        layoutManager.setCentered(false)
                    }
                    recyclerView.smoothScrollToPosition(pos + 1)
                }
            } else { // 如果是折叠状态则展开滤镜组
                val list = filterList
                if (list != null) {
                    collapseGroups(list) // 收缩所有滤镜组
                    val clickedGroupIdx: Int = list.indexOf(clickedFilterGroup)
                    // collapseGroups has just cleared every flag, so this branch runs for each
                    // click on a collapsed group.
                    if (!clickedFilterGroup.isExpanded) {
                        val filterList: MutableList<FilterItem?>? =
                            clickedFilterGroup.children
                        // Children go right after the group, so [G0, G1] with G1 clicked becomes
                        // [G0, G1, c0, c1]; scrolling to clickedGroupIdx + 1 brings G1's cell into
                        // view.
                        list.addAll(clickedGroupIdx + 1, filterList!!)
                        clickedFilterGroup.isExpanded = true
                    }

                    notifyDataSetChanged()
                    if (layoutManager != null) {
                        layoutManager.setCentered(false)
                    }
                    recyclerView.smoothScrollToPosition(clickedGroupIdx + 1)
                }
            }
        } else if (tag is FilterItem) {
            val filterItem: FilterItem = tag
            // Clicking the item that is already selected does nothing.
            if (filterItem.resId != selectedId) {
                applyFilter(filterItem)
            }
        }
    }

    /**
     * Any view type other than 0 or 1 gets the child layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == 0) { // 原图的 filter 图标
            val view: View = inflater.inflate(LayoutRes.filterItemNone, parent, false)
            holder = NoneHolder(view)
        } else if (viewType == 1) { // 滤镜组的封面图
            val view: View = inflater.inflate(LayoutRes.filterItemGroup, parent, false)
            holder = GroupHolder(view)
        } else {
            val view: View =
                inflater.inflate(LayoutRes.filterItemChild, parent, false)
            holder = FilterItemHolder(view)
        }
        return holder
    }

    /**
     * 定位到指定的滤镜
     */
    @SuppressLint("NotifyDataSetChanged")
    fun locateFilter(filter: Filter?) {
        // Selects and scrolls to the item matching filter. A null filter, a null root or the
        // origin root selects the original. Otherwise, if the list has not arrived, the call is
        // stored in pendingRunnable under LOCK for onSuccess to replay.
        var list: MutableList<FilterItem?>?
        if (filter == null || filter.mRoot == null || filter.mRoot == "filters/origin") { //原图
            selectedId = -1
            collapseGroups(filterList)
            notifyDataSetChanged()
            recyclerView.smoothScrollToPosition(0)
        } else {
            synchronized(LOCK) {
                list = filterList
                if (list == null) {
                    pendingRunnable = Runnable { locateFilter(filter) }
                    return
                }
            }
            var filterGroup: FilterGroup? = null
            var filterItem: FilterItem? = null
            var index = -1
            // Searches the children of every group. return@run ends only the current group's scan;
            // the outer loop keeps going, so a match in a later group replaces an earlier one.
            for (item in list!!) {
                if (item is FilterGroup && item.children != null) {
                    val group = item
                    run {
                        var i = 0
                        val size = group.children.size
                        while (i < size) {
                            val tempFilterItem: FilterItem = group.children.get(i)
                            // Children not loaded yet have no filter, so they can match only
                            // through internalName against englishName.
                            val f = tempFilterItem.filter
                            // 根据路径、英文名或路径末段匹配
                            if ((f != null && !TextUtils.isEmpty(f.mRoot)
                                        && f.mRoot == filter.mRoot)
                                || (!TextUtils.isEmpty(tempFilterItem.internalName)
                                        && tempFilterItem.internalName == filter.englishName)
                                        || (f != null && !TextUtils.isEmpty(f.mRoot)
                                        && lastPathSegment(f.mRoot) == lastPathSegment(
                                    filter.mRoot
                                ))
                            ) {
                                selectedId = tempFilterItem.resId
                                filterGroup = group
                                filterItem = tempFilterItem
                                index = i
                                return@run
                            }
                            i++
                        }
                    }
                }
            }
            // With no match, the list and the selection are left as they were.
            if (filterGroup != null) {
                collapseGroups(list)
                val parentIndex: Int = list!!.indexOf(filterGroup)
                filterGroup.isExpanded = true
                // Expands the matched group the same way onClick does; the search only entered
                // groups whose children were not null.
                list!!.addAll(parentIndex + 1, filterGroup.children)
                notifyDataSetChanged()
                if (layoutManager != null) {
                    layoutManager.setCentered(true)
                }
                // Target adapter position is the group index, plus 1 for the original cell, plus
                // the child's offset, plus 1 to step past the group; a group at 1 with child 0
                // gives 3.
                recyclerView.smoothScrollToPosition(parentIndex + 1 + index + 1)

                // 延迟 200ms 应用滤镜
                val finalFilterItem = filterItem
                // applyFilter runs even though selectedId already equals this resId, so the
                // listener is still notified and a download starts if needed.
                handler.postDelayed({ applyFilter(finalFilterItem) }, 200)
            }
        }
    }

    /**
     * Receives the chosen Filter, its internal name ("noneFilter" for the original) and its
     * intensity (0 for the original).
     */
    interface FilterSelectListener {
        fun onFilterSelected(filter: Filter?, name: String?, intensity: Float)
    }

    /**
     * 原图
     */
    class NoneHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Switches between the selected and normal drawables depending on selectedId.
         */
        val icon: ImageView
        init {
            this.icon = itemView.findViewById<ImageView>(EditResourceIds.iv_none)
        }
    }

    /**
     * 滤镜组
     */
    class GroupHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cover: ImageView
        val nameView: TextView
        val layout: View
        /**
         * Shown only while the group is expanded.
         */
        val hideIcon: ImageView

        init {
            cover = itemView.findViewById<ImageView>(EditResourceIds.iv_cover)
            nameView = itemView.findViewById<TextView>(EditResourceIds.tv_name)
            layout = itemView.findViewById<View>(EditResourceIds.layout_fg)
            hideIcon = itemView.findViewById<ImageView>(EditResourceIds.icon_hide)
        }
    }

    class FilterItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cover: ImageView
        val selectedIcon: ImageView
        val nameView: TextView
        /**
         * Visible while the item's download is in progress.
         */
        val progressBar: ProgressBar

        init {
            cover = itemView.findViewById<ImageView>(EditResourceIds.iv_cover)
            selectedIcon = itemView.findViewById<ImageView>(EditResourceIds.iv_selected)
            progressBar = itemView.findViewById<ProgressBar>(EditResourceIds.progress_bar)
            nameView = itemView.findViewById<TextView>(EditResourceIds.tv_name)
        }
    }
}
