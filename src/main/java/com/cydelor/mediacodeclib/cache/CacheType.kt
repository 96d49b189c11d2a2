/*
 * Three serializable cache strategies; each Int is a constructor parameter, not a stored property.
 */
package com.cydelor.mediacodeclib.cache

import java.io.Serializable

enum class CacheType(type: Int) : Serializable {
    /**
     * 不使用磁盘存储的缓存策略
     */
    CACHE_NONE(-1),

    /**
     * 磁盘缓存策略
     */
    CACHE_DISK(0),

    /**
     * lru缓存策略
     */
    CACHE_LRU(1),

}
