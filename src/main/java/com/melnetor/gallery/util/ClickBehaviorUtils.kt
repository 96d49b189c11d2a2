package com.melnetor.gallery.util

/** Drops a second tap on the same item within 500 ms. */
object ClickBehaviorUtils {
    private var lastId = Int.MIN_VALUE
    private var lastTime = 0L

    @JvmStatic
    @Synchronized
    fun isDoubleClick(id: Int): Boolean {
        val now = System.currentTimeMillis()
        val double = id == lastId && now - lastTime < 500
        lastId = id
        lastTime = now
        return double
    }
}
