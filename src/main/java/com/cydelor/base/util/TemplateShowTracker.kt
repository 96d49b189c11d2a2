/*
 * Logs analytics "show" events for template items in a RecyclerView, but only for items that are
 * both visible and loaded. checkVisibleItems reads the visible position range from the layout
 * manager, and onVisiblePositionChanged compares it with the previous range before handing
 * positions to reportPositions. Visible items that are not yet loaded are parked in
 * waitingTemplates, and onTemplateLoaded reports them once they arrive. The caller sets
 * recyclerView and items first; when a check finds no laid-out positions, flushPendingCheck posts
 * a retry.
 */
package com.cydelor.base.util

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import analytics.Analytics
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.common.utils.Logger2
import kotlin.math.max
import kotlin.math.min

class TemplateShowTracker {

    companion object {
        private const val TAG = "TemplateShowTracker"
    }

    var recyclerView: RecyclerView? = null

    var items: List<TemplateItem>? = null

    private var needsRefresh = false

    /**
     * Survives reset, and membership uses TemplateItem's equals and hashCode, so a repeated load
     * is ignored.
     */
    private val loadedTemplates: MutableSet<TemplateItem> = hashSetOf()

    /**
     * Holds only the unloaded items from the latest reportPositions call, because each call clears
     * it first.
     */
    private val waitingTemplates: MutableSet<TemplateItem> = hashSetOf()

    private val previousRange: MutableSet<Int> = hashSetOf()

    private val currentRange: MutableSet<Int> = hashSetOf()

    /**
     * Example: with previous {0..5} and current {2..7}, preDiff is {0,1}, so {0..7} is reported.
     * With current {1..4}, the range is contained in the previous one, so the lambda returns early
     * and previousRange keeps the wider {0..5}. An empty previous range, as after reset, reports
     * the whole current range.
     */
    private val onVisiblePositionChanged: (Int, Int) -> Unit = onVisiblePositionChanged@{ firstIndex, lastIndex ->
        currentRange.clear()
        for (index in firstIndex..lastIndex) {
            currentRange.add(index)
        }
        Logger2.debug(TAG, "Position Range previous=$previousRange, current=$currentRange")
        when {
            previousRange.isEmpty() -> {
                reportPositions(currentRange)
            }
            previousRange.containsAll(currentRange) -> {
                //可视区域没变化
                return@onVisiblePositionChanged
            }
            else -> {
                // 可视区域变化，找出上一个可视区域exposure变化之前的，添加变化后的可视区域
                // 都上报
                val preDiff = previousRange.minus(currentRange)
                if (preDiff.isNotEmpty()) {
                    reportPositions(currentRange + preDiff)
                } else {
                    reportPositions(currentRange)
                }
            }
        }

        previousRange.clear()
        previousRange.addAll(currentRange)
    }

    private fun reportTemplateShow(item: TemplateItem) {
        if (item.listType != 1) {
            Logger2.debug(TAG, "Template doEvent =${item.resId}")
            Analytics.logEvent(
                "main_templates_show",
                "template",
                item.groupName + "_" + item.fileName
            )
        } else {
            // listType 为 1 的位置按 group 上报 native 展示
            Logger2.debug(TAG, "Template doEvent = diversion_filmora")
            Analytics.logEvent("main_native_show", "group", item.groupName ?: "null")
        }
    }


    /**
     * getOrNull skips positions past the end of items, and skips everything while items is null.
     */
    private fun reportPositions(positions: Set<Int>) {
        Logger2.debug(TAG, "Position doEvent =$positions")
        waitingTemplates.clear()
        positions.forEach { position ->
            items?.getOrNull(position)?.let {
                if (loadedTemplates.contains(it)) {
                    reportTemplateShow(it)
                } else {
                    Logger2.debug(TAG, "Template ${it.resId} NOT loaded, waiting...")
                    waitingTemplates.add(it)
                }
            }
        }
    }

    // 检查并上报当前可见的模板位置
    fun checkVisibleItems() {
        val rv = recyclerView ?: return
        when (val layoutManager = rv.layoutManager) {
            is StaggeredGridLayoutManager -> {
                // The array holds one position per span for two spans. Example: first positions
                // [3,4] and last positions [9,8] give the range 3..9.
                val spanPositions = IntArray(2)
                layoutManager.findFirstVisibleItemPositions(spanPositions)
                val firstIndex = min(spanPositions[0], spanPositions[1])
                layoutManager.findLastVisibleItemPositions(spanPositions)
                val lastIndex = max(spanPositions[0], spanPositions[1])
                // Both ends being negative means nothing is laid out yet, so the check is deferred
                // instead of recording an empty range.
                if (firstIndex < 0 && lastIndex < 0) {
                    // 没有可见位置，等待 flushPendingCheck 重新检查
                    needsRefresh = true
                } else {
                    onVisiblePositionChanged.invoke(firstIndex, lastIndex)
                }
            }
            is LinearLayoutManager -> {
                val firstIndex = layoutManager.findFirstVisibleItemPosition()
                val lastIndex = layoutManager.findLastVisibleItemPosition()
                if (firstIndex < 0 && lastIndex < 0) {
                    // 没有可见位置，等待 flushPendingCheck 重新检查
                    needsRefresh = true
                } else {
                    onVisiblePositionChanged.invoke(firstIndex, lastIndex)
                }
            }
            else -> {
                Logger2.warn(TAG, "layoutManager ${rv.layoutManager}")
            }
        }
    }

    /**
     * Clearing previousRange makes the next check report the full visible range again;
     * loadedTemplates is kept.
     */
    fun reset() {
        Logger2.debug(TAG, "Clear all!")
        previousRange.clear()
        waitingTemplates.clear()
    }

    fun flushPendingCheck() {
        if (needsRefresh) {
            // The flag is cleared before posting, so a repeated flush queues no second check until
            // another empty check sets it again.
            needsRefresh = false
            recyclerView?.post {
                checkVisibleItems()
            }
        }
    }

    fun onTemplateLoaded(template: TemplateItem) {
        if (loadedTemplates.contains(template)) {
            Logger2.debug(TAG, "Template ${template.resId} already loaded before!")
            return
        }
        loadedTemplates.add(template)

        // A template that loads while not waiting is only recorded, and it is reported later when
        // a visible range includes its position.
        if (waitingTemplates.contains(template)) {
            Logger2.debug(TAG, "Template ${template.resId} Loaded Now!")
            waitingTemplates.remove(template)
            reportTemplateShow(template)
        } else {
            Logger2.debug(TAG, "Template ${template.resId} Dropped!")
        }
    }
}
