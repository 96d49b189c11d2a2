/*
 * Reads a video's width, height, duration and rotation once in the constructor through a
 * MediaMetadataRetriever and serves them through plain getters; release() frees the retriever
 * afterwards.
 */
package com.cydelor.edit.videocrop

import android.content.Context
import android.media.MediaMetadataRetriever

/** What the crop page knows of a video file: its size, length (ms) and rotation, read once. */
class VideoContainer(context: Context, path: String?) {
    private var retriever: MediaMetadataRetriever? = MediaMetadataRetriever()
    private val width: Int
    private val height: Int
    private val duration: Long
    private val rotation: Int

    init {
        val r = retriever!!
        // ok stays false for a null or empty path or when setDataSource throws, so read() then
        // returns 0 for every key without touching the retriever.
        var ok = false
        try {
            if (!path.isNullOrEmpty()) {
                r.setDataSource(path)
                ok = true
            }
        } catch (e: RuntimeException) {
            // not a readable video: every value stays 0
        }
        // Metadata comes back as text; a missing key or text that doesn't parse as a number also
        // gives 0, so a null width yields a width of 0.
        fun read(key: Int) = if (ok) r.extractMetadata(key)?.toLongOrNull() ?: 0L else 0L
        width = read(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
        height = read(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
        duration = read(MediaMetadataRetriever.METADATA_KEY_DURATION)
        rotation = read(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).toInt()
    }

    fun width() = width
    fun height() = height
    fun duration() = duration
    fun rotation() = rotation

    fun release() {
        try {
            retriever?.release()
        } catch (e: Exception) {
            // already released
        }
        // With the field null, a second release() call does nothing through the safe call.
        retriever = null
    }
}
