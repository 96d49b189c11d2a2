package com.calnonex.component.base

import bitmap.BmpPool

/**
 * Always reads the factory's shared pool; any assignment is ignored.
 */
interface BitmapPoolHolder {
    var bitmapPool: BmpPool
        get() = ComponentFactory.instance.bitmapPool
        set(value) {}
}
