/*
 * Holds process-wide template lists and the user's collected, disliked and recent template ids in
 * companion-object state shared by every caller. Disliking a template removes it from the
 * collected and recent sets, saves both, and posts an event so screens can refresh. The filter
 * functions build new lists that leave out disliked ids. The transfer list, set directly or
 * through prepareTransfer, feeds the detail view together with a start position adjusted for
 * removed items.
 */
package com.cydelor.base.manager

import android.content.Context
import com.google.gson.Gson
import com.jeremyliao.liveeventbus.LiveEventBus
import com.cydelor.base.AppConfigCache
import com.cydelor.base.bean.CollectData
import com.cydelor.base.bean.DiversionFilmoraBean
import com.cydelor.base.bean.RecentData
import com.cydelor.store.extension.model.TemplateGroup
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.common.utils.PreferenceUtils

class TemplateListManager {

    companion object {
        val templateItems = mutableListOf<TemplateItem>()

        val templateGroups = mutableListOf<TemplateGroup>()

        //收藏的id集合
        val collectIds = LinkedHashSet<Int>()
        /**
         * Collected items kept alongside collectIds; removeCollectItem keeps the two in step.
         */
        val collectTemplates = LinkedHashSet<TemplateItem>()

        //不喜欢的id集合
        val dislikeIds = LinkedHashSet<Int>()
        val recentIds = LinkedHashSet<Int>()
        private var transferList: ArrayList<TemplateItem>? = null
        private var detailPosition = 0
        /**
         * Set to true whenever an item is removed from the collection; nothing in this class reads
         * it back.
         */
        var diversionOn = false

        fun hasTemplateGroups() = templateGroups.isNotEmpty()

        /**
         * Stores only the ids, as JSON of CollectData, under key "collection_resids" in the
         * "collection_file" preferences; collectTemplates is not saved.
         */
        fun saveCollect(context: Context) {
            val collectData = CollectData(collectIds)
            val collectJson = Gson().toJson(collectData)
            PreferenceUtils.putString(context, "collection_file", "collection_resids", collectJson)
        }

        /**
         * Remove the item from collected list
         */
        fun removeCollectItem(resId: Int) {
            // Removes every template with this id and saves nothing; callers such as addDislike
            // save afterwards.
            diversionOn = true
            collectIds.remove(resId)
            val iterator = collectTemplates.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (item.resId == resId) {
                    iterator.remove()
                }
            }
        }

        fun addDislike(context: Context, resId: Int) {
            dislikeIds.add(resId)
            // Posts the id as a string on "event_refresh_dislike" before the collected and recent
            // sets change.
            LiveEventBus.get<String>("event_refresh_dislike").post(resId.toString())
            removeCollectItem(resId)
            removeRecent(resId)
            saveCollect(context)
        }

        /**
         * Removes the id from recent ids and saves them when it was there
         */
        private fun removeRecent(id: Int) {
            // Writes the recent ids back only when the id was present, so an unknown id causes no
            // save.
            if (recentIds.remove(id)) {
                val recentData = RecentData(recentIds)
                val recentJson = Gson().toJson(recentData)
                AppConfigCache.setRecentJson(recentJson)
            }
        }

        fun setTransferList(list: ArrayList<TemplateItem>?) {
            transferList = list
        }

        /**
         * Returns null when no transfer list is set, otherwise a fresh list without disliked
         * items; the stored list is left unchanged.
         */
        fun getFilteredItems(): ArrayList<TemplateItem>? {
            val arrayList = ArrayList<TemplateItem>()
            val list = transferList
            return if (list != null) {
                for (item in list) {
                    if (dislikeIds.contains(item.resId).not()) {
                        arrayList.add(item)
                    }
                }
                arrayList
            } else {
                null
            }
        }

        /**
         * removeType:
         * 1.copy of the list
         * 2.without dislikes; in the home list the diversion item is moved to index 3,
         *   or dropped when the list is short
         * 3.without dislikes
         *
         * @return new List
         */
        fun filterList(srcList: List<TemplateItem>?, removeType: Int, isHomeList: Boolean = false): List<TemplateItem> {
            // Null input gives an empty list; a removeType other than 1, 2 or 3 also returns an
            // empty list because nothing is added.
            if (srcList == null) return ArrayList()
            val newList = mutableListOf<TemplateItem>()
            when (removeType) {
                1 -> {
                    for (item in srcList) {
                        newList.add(item)
                    }
                }

                2 -> {
                    for (item in srcList) {
                        if (dislikeIds.contains(item.resId).not()) {
                            newList.add(item)
                        }
                    }
                    // Only the home list with the diversion switch open is reordered below; other
                    // lists end here without disliked items.
                    if (!isHomeList || DiversionFilmoraBean.isHomeListOpen().not()) return newList
                    // Example: with six items and the first listType 1 item at index 5, that item
                    // is taken out and reinserted at index 3. After the removal at least three
                    // items remain, so index 3 is in range. Only the first such item moves, and
                    // nothing moves when there is none.
                    if (newList.size > 3) {
                        var index = -1
                        for (i in newList.indices) {
                            if (newList[i].listType == 1) {
                                index = i
                                break
                            }
                        }
                        if (index >= 0) {
                            val item = newList.removeAt(index)
                            newList.add(3, item)
                        }
                    } else {
                        // With three or fewer items, every listType 1 item is dropped instead of
                        // moved.
                        val newArrayList = ArrayList<TemplateItem>()
                        for (i in newList) {
                            if (i.listType != 1) {
                                newArrayList.add(i)
                            }
                        }
                        return newArrayList
                    }
                }

                3 -> {
                    for (item in srcList) {
                        newList.add(item)
                    }
                    // Gives the same items as the plain type 2 filter, returned as an ArrayList.
                    return newList.filter {
                        dislikeIds.contains(it.resId).not()
                    }.toCollection(ArrayList())
                }
            }
            return newList
        }

        /**
         * Drops listType 1 items and moves the start position back by one for each dropped item
         * before it, so it still points at the same template. Example: items [A, D, B, C, D] with
         * position 3 (C) become [A, B, C] with detailPosition 2. A null position counts as 0.
         */
        fun prepareTransfer(transfer: ArrayList<TemplateItem>, position: Int?) {
            val newList = ArrayList<TemplateItem>()
            val startPosition = position ?: 0
            detailPosition = startPosition
            transfer.forEachIndexed { index, templateItem ->
                if (templateItem.listType != 1) {
                    newList.add(templateItem)
                } else if (index < startPosition) {
                    detailPosition--
                }
            }
            transferList = newList
        }

        /**
         * A negative stored position is reported as 0.
         */
        fun currentDetailPosition() = if (detailPosition >= 0) {
            detailPosition
        } else {
            0
        }
    }

}
