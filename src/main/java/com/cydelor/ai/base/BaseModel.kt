package com.cydelor.ai.base

/**
 * Shapes shared by the AI cloud clients. Every answer carries c (code, 200 is success), d (data)
 * and m (message).
 */
open class BaseModel {
    /** Answer of a multiple upload: d holds one url per uploaded file, in upload order. */
    data class UploadImageResponse(val c: Int = 0, val d: List<String> = emptyList(), val m: String? = null) {
        /** The code, urls and message under the names the makeup pre-task reads. */
        val code: Int get() = c
        val data: List<String> get() = d
        val msg: String? get() = m
    }

    data class UploadVideoResponse(val c: Int = 0, val d: String = "", val m: String? = null)

    /** An uploaded file's url under its cache key; t is the upload time in ms. */
    data class CacheData(val url: String, val key: String, val t: Long) {
        /** [t] under the name the makeup pre-task reads. */
        val time: Long get() = t
    }

    /** A compressed copy (path) of the source whose md5 is key; t is the compression time in ms. */
    data class CacheCompressData(val path: String, val key: String, val t: Long) {
        /** [t] under the name the makeup pre-task reads. */
        val time: Long get() = t
    }
}
