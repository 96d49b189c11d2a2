package com.cydelor.ai.base

/**
 * Looks at an input image before it is compressed and uploaded: [accept] says whether the file
 * may be used at all, [process] returns the path to use instead (or null to keep the original).
 */
interface FileChecker {
    fun accept(path: String?): Boolean

    fun process(path: String?): String?

    fun isAvailable(path: String?): Boolean = accept(path)

    fun resolve(path: String?): String? = process(path)

    fun exists(path: String?): Boolean = accept(path)

    fun convert(path: String?): String? = process(path)
}
