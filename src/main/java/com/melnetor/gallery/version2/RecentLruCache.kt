package com.melnetor.gallery.version2

import com.cydelor.base.album.PhotoInfo

/**
 * Keeps recent photos newest first, capped at 50 entries, while reads return at most requireSize
 * of them.
 */
class RecentLruCache(private val requireSize: Int, private val TAG: String = "recent") {
    private val cacheList = ArrayList<PhotoInfo>(requireSize)
    private val maxSize = 50

    /**
     * Removes every entry with the same _data path, so re-adding a photo moves it to the front
     * instead of duplicating it.
     */
    private fun remove(info: PhotoInfo) {
        val toRemove = ArrayList<PhotoInfo>()
        for (i in cacheList) {
            if (i._data == info._data) {
                toRemove.add(i)
            }
        }
        for (i in toRemove) {
            cacheList.remove(i)
        }
    }

    fun add(photoInfo: PhotoInfo) {
        remove(photoInfo)
        if (cacheList.isEmpty()) {
            cacheList.add(photoInfo)
        } else {
            cacheList.add(0, photoInfo)
        }
        // Newest entries sit at the front, so the oldest one is dropped from the end
        if (cacheList.size > maxSize) {
            cacheList.removeAt(maxSize)
        }
    }

    /**
     * Videos are filtered out before the requireSize cut, so with ignoreVideo up to requireSize
     * non-video items still come back.
     */
    fun getAll(ignoreVideo: Boolean = false): List<PhotoInfo> {
        return cacheList.run {
            if (ignoreVideo) filterNot { it.isVideo() } else this
        }.filterIndexed { index, _ -> index < requireSize }.toList()
    }

    fun putAll(photoInfoList: List<PhotoInfo>) {
        // Added in reverse so that the list's first item ends up at the front
        photoInfoList.distinct().reversed().forEach { add(it) }
    }

    fun size(): Int {
        // Counts videos even when getAll would skip them.
        return if (cacheList.size > requireSize) requireSize else cacheList.size
    }
}
