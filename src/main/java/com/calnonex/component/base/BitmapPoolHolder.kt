/*
 * Lets implementers reach the bitmap pool owned by ComponentFactory.instance, which is read anew
 * on each access.
 */
package com.calnonex.component.base

import pool.BmpPool

interface BitmapPoolHolder {
    var bitmapPool: BmpPool
        get() = ComponentFactory.instance.bitmapPool
        set(value) {}

    fun getBmpPool(): BmpPool = bitmapPool

    fun setBmpPool(bmpPool: BmpPool?) {
        bmpPool?.let { bitmapPool = it }
    }
}
