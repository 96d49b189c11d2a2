/*
 * Rebuilds the shared RecoAlgorithm.recommendList from template groups in the background, through
 * a lazily created singleton. Each call cancels the earlier rebuild, clears the list at once, and
 * launches a coroutine on Dispatchers.Default. The coroutine collects items from groups whose
 * formatted name contains "new", or "hot" if there are none, and drops 9:16 items. The result is
 * published under the manager's monitor, which setNewGroupData also holds, so only the newest
 * job's result is stored.
 */
package com.cydelor.home.main.recommend

import android.text.TextUtils
import com.cydelor.store.extension.model.TemplateGroup
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.recommend.RecoAlgorithm
import com.cydelor.common.utils.GroupNameUtils
import com.cydelor.common.utils.Logger
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RecommendMaterialDialogManager private constructor() {

    companion object {
        private val mInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            RecommendMaterialDialogManager()
        }

        fun getInstance() = mInstance.value
    }

    /**
     * The rebuild in flight; each call to setNewGroupData replaces it.
     */
    private var rebuildJob: Job? = null

    @Synchronized
    fun setNewGroupData(groupBeanList: MutableList<TemplateGroup>) {
        // An empty input keeps the current list untouched instead of clearing it.
        if (groupBeanList.isEmpty()) {
            return
        }
        // Cancellation is cooperative and the loops below never check it, so a cancelled job runs
        // to the end but fails the isActive check before publishing.
        rebuildJob?.cancel()
        RecoAlgorithm.recommendList.clear()

        rebuildJob = CoroutineScope(Dispatchers.Default).launch {
            val newList = ArrayList<TemplateItem>()
            groupBeanList.forEach { group ->
                val name = GroupNameUtils.formatName(group.showName, false)
                if (name.isNullOrEmpty()) return@forEach
                val validList = group.resourceList
                if (validList.isNullOrEmpty()) return@forEach
                // A match is case-insensitive, so a group formatted as "New Arrivals" counts.
                if (name.contains("new", true)) {
                    newList.addAll(validList)
                }
            }

            // "hot" groups are used only when no "new" group gave any items.
            if (newList.isEmpty()) {
                groupBeanList.forEach { group ->
                    val name = GroupNameUtils.formatName(group.showName, false)
                    if (name.isNullOrEmpty()) return@forEach
                    val validList = group.resourceList
                    if (validList.isNullOrEmpty()) return@forEach
                    if (name.contains("hot", true)) {
                        newList.addAll(validList)
                    }
                }
            }

            val sourceList = ArrayList<TemplateItem>()
            newList.apply {
                for (templateItem in this) {
                    // Only the exact string "9:16" is dropped; a null ratio is kept.
                    if (!TextUtils.equals(templateItem.videoRatio, "9:16")) {
                        sourceList.add(templateItem)
                    }
                }
            }

            // The same lock as setNewGroupData, so a newer call cannot cancel and clear the list
            // between this check and the write.
            synchronized(this@RecommendMaterialDialogManager) {
                if (isActive) {
                    RecoAlgorithm.recommendList = CopyOnWriteArrayList(sourceList)
                }
            }
            Logger.d("setNewGroupData", "Recommend size:" + RecoAlgorithm.recommendList.size)
        }
    }
}
