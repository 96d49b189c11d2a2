package memory

import android.content.Context

/** Memory figures of this process. */
object MemoryUtils {
    /** The heap in use, in MB. */
    @JvmStatic
    fun getUsedMemory(context: Context): Long {
        val runtime = Runtime.getRuntime()
        return (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
    }
}
