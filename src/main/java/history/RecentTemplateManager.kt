/*
 * Moves a template id to the front of the shared recent list, updating that list in place, then
 * writes the same ids to the app config as JSON.
 */
package history

import com.google.gson.Gson
import com.cydelor.base.AppConfigCache
import com.cydelor.base.bean.RecentData
import com.cydelor.base.manager.TemplateListManager
import com.cydelor.store.extension.model.TemplateItem

/**
 * The templates the user started making lately, newest first, kept in the app config.
 */
class RecentTemplateManager private constructor() {

    fun add(item: TemplateItem) {
        // LinkedHashSet keeps insertion order and drops repeats: with recent ids [5, 3, 7], adding
        // 3 gives [3, 5, 7].
        val ids = LinkedHashSet<Int>()
        ids.add(item.resId)
        ids.addAll(TemplateListManager.recentIds)
        TemplateListManager.recentIds.clear()
        TemplateListManager.recentIds.addAll(ids)
        AppConfigCache.setRecentJson(Gson().toJson(RecentData(ids)))
    }

    companion object {
        private val instance = RecentTemplateManager()

        @JvmStatic
        fun getInstance(): RecentTemplateManager = instance
    }
}
