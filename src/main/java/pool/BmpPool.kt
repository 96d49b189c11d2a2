package pool

import android.content.Context
import android.graphics.Bitmap

/**
 * Shared pool of reusable bitmaps for the edit components. get(context) hands out the one
 * instance; acquire reuses a released bitmap of the same size and config when one is free.
 */
class BmpPool private constructor(private val maxCount: Int) {
    private val free = ArrayList<Bitmap>()

    @Synchronized
    fun acquire(width: Int, height: Int, config: Bitmap.Config = Bitmap.Config.ARGB_8888): Bitmap {
        val index = free.indexOfFirst { it.width == width && it.height == height && it.config == config }
        if (index >= 0) {
            return free.removeAt(index).apply { eraseColor(0) }
        }
        return Bitmap.createBitmap(width, height, config)
    }

    @Synchronized
    fun release(bitmap: Bitmap?) {
        if (bitmap == null || bitmap.isRecycled || !bitmap.isMutable || free.contains(bitmap)) return
        if (free.size >= maxCount) free.removeAt(0)
        free.add(bitmap)
    }

    @Synchronized
    fun size(): Int = free.size

    @Synchronized
    fun clearMemory() {
        free.clear()
    }

    companion object {
        @Volatile
        private var instance: BmpPool? = null

        @JvmStatic
        fun get(context: Context): BmpPool {
            return instance ?: synchronized(this) {
                instance ?: BmpPool(8).also { instance = it }
            }
        }
    }
}
