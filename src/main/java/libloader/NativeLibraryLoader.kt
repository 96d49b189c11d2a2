package libloader

import android.content.Context
import com.getkeepsafe.relinker.ReLinker

/** Loads a native library of the app, unpacking it again when the installer left it out. */
object NativeLibraryLoader {
    @JvmStatic
    fun load(ctx: Context, libName: String) {
        ReLinker.loadLibrary(ctx, libName)
    }
}
