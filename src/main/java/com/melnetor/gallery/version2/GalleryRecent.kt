/*
 * Keeps the recently picked media as JSON under one storage key. Each call rebuilds that list in a
 * RecentLruCache with capacity 20. load() turns stored entries back into PhotoInfo or VideoInfo
 * objects. setRecentList merges new picks into the loaded cache and writes the whole list back.
 * getRecentList reads it and filters it. Nothing stays in memory between calls.
 */
package com.melnetor.gallery.version2

import android.content.Context
import com.cydelor.base.album.PhotoInfo
import com.cydelor.base.album.Property
import com.cydelor.storagesdk.StorageSdk
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melnetor.gallery.data.VideoInfo
import java.io.File

/**
 * Returns true only for zero; List.isEmpty in setRecentList is the list's own member, not this.
 */
fun Int.isEmpty(): Boolean {
    return this == 0
}

/**
 * The media picked last (newest first), kept across runs. A list reads back only entries whose file
 * still exists, and no videos when the gallery loads photos only.
 */
object GalleryRecent {
    private const val KEY_RECENT = "gallery_recent_list"
    /**
     * Capacity given to each RecentLruCache that load() creates.
     */
    private const val REQUIRE_SIZE = 20

    /**
     * Flat JSON shape of one stored item; video and duration let load() rebuild a VideoInfo.
     */
    private class Entry(
        val path: String?, val uri: String?, val id: Int, val bucketId: Int, val name: String?,
        val dateAdded: Long, val width: Int, val height: Int, val video: Boolean, val duration: Long,
    )

    private fun load(): RecentLruCache {
        val cache = RecentLruCache(REQUIRE_SIZE)
        val json = StorageSdk.getInstance().getString(KEY_RECENT, "")
        /**
         * With no saved list, load() returns an empty cache.
         */
        if (json.isNullOrEmpty()) return cache
        /**
         * Malformed JSON or a null parse result yields no entries instead of throwing.
         */
        val entries: List<Entry> = try {
            Gson().fromJson(json, object : TypeToken<List<Entry>>() {}.type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
        cache.putAll(entries.map { e ->
            val info = if (e.video) VideoInfo().apply { duration = e.duration } else PhotoInfo()
            info._data = e.path
            info.uriStr = e.uri
            info._id = e.id
            info._bucket_id = e.bucketId
            info.mName = e.name
            info.date_added = e.dateAdded
            info.width = e.width
            info.height = e.height
            info
        })
        return cache
    }

    /**
     * ignoreVideo is true when mediaMode has bit 16 clear, e.g. mediaMode 17 keeps videos and
     * mediaMode 1 drops them. Entries with a null path or a missing file are dropped only here, on
     * read.
     */
    @JvmStatic
    fun getRecentList(context: Context, property: Property): MutableList<PhotoInfo> =
        load().getAll(ignoreVideo = property.mediaMode and 16 == 0)
            .filter { it._data != null && File(it._data).exists() }.toMutableList()

    /** Puts [list] at the front of the recent media (the first item first). */
    @JvmStatic
    fun setRecentList(list: List<PhotoInfo>, context: Context) {
        // An empty list returns before any read or write, so storage is left unchanged.
        if (list.isEmpty()) return
        val cache = load()
        cache.putAll(list)
        // All cache entries are written back, including ones whose files no longer exist. Items
        // that are not VideoInfo store a duration of 0.
        val entries = cache.getAll().map {
            Entry(it._data, it.uriStr, it._id, it._bucket_id, it.mName, it.date_added, it.width, it.height,
                it.isVideo, (it as? VideoInfo)?.duration ?: 0L)
        }
        // Overwrites the whole stored list on each call.
        StorageSdk.getInstance().putString(KEY_RECENT, Gson().toJson(entries))
    }
}
