package com.cydelor.codeclib.cache

import java.io.Serializable

enum class CacheType(type:Int) : Serializable {
    CACHE_NONE(-1), //不缓存
    CACHE_DISK(0), //Disk
    CACHE_LRU(1) //Only LRU
}
