package com.cydelor.base.other

import android.content.Context
import com.cydelor.base.bean.MusicCateBean

/**
 * The "For You" group of the cloud music list: a pick of the server's tracks, the first one of
 * each group, shown as one more group after the server's own.
 */
object ForYouTemplates {
    const val GROUP_NAME = "For You"

    /** Copies of the first track of each group, put in the "For You" group. */
    fun buildForYou(list: List<MusicCateBean>): List<MusicCateBean> {
        val firstOfGroup = LinkedHashMap<String, MusicCateBean>()
        for (bean in list) {
            val group = bean.defaultGroupName
            if (group.isNullOrEmpty() || group == GROUP_NAME) continue
            firstOfGroup.getOrPut(group) { bean }
        }
        return firstOfGroup.values.map { it.copy(defaultGroupName = GROUP_NAME) }
    }

    /** Sets the for-you flag of the tracks of the "For You" group to [forYou]. */
    fun markForYou(list: List<MusicCateBean>, forYou: Boolean) {
        list.filter { it.defaultGroupName == GROUP_NAME }.forEach { it.isForYou = forYou }
    }

    /** Makes [all] (the server's tracks followed by the for-you ones) the list held in [cache]. */
    fun saveCache(context: Context, cache: MutableList<MusicCateBean>, all: List<MusicCateBean>) {
        val copy = ArrayList(all)
        cache.clear()
        cache.addAll(copy)
    }
}
