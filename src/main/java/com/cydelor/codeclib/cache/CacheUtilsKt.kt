/*
 * Java-static helper signatures for a cache path, a cache name, and a cache key for a given update
 * time.
 */
package com.cydelor.codeclib.cache

class CacheUtilsKt {
    companion object {
        @JvmStatic
        fun getCachePath(cache: CacheUtilsKt): String {
            TODO()
        }

        @JvmStatic
        fun getCacheName(cache: CacheUtilsKt): String {
            TODO()
        }

        @JvmStatic
        fun buildCacheKey(cache: CacheUtilsKt, updateTime: Long):String{
            TODO()
        }
    }
}
