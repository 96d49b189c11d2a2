package device

/**
 * The device's class for image caching: level 1 (plenty of memory) to 5 (little), the memory
 * cache a device of its level gets, and the threads that decode images.
 */
object DeviceProfile {

    /** The level from the heap the app may use: 5 below 128 MB, 1 from 512 MB. */
    @JvmStatic
    fun level(): Int {
        val heapMb = Runtime.getRuntime().maxMemory() / (1024 * 1024)
        return when {
            heapMb >= 512 -> 1
            heapMb >= 384 -> 2
            heapMb >= 256 -> 3
            heapMb >= 128 -> 4
            else -> 5
        }
    }

    /** The memory cache for images: an eighth of the heap the app may use. */
    @JvmStatic
    fun cacheSize(): Long? = Runtime.getRuntime().maxMemory() / 8

    /** The image decoding threads: one per processor, at most 4. */
    @JvmStatic
    fun threadCount(): Int? = Runtime.getRuntime().availableProcessors().coerceIn(1, 4)
}
