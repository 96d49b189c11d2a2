package utils

import android.content.Context
import java.io.File

/**
 * Finds a font a template needs on the device: among the downloaded fonts (files/fonts) or the
 * app's own (assets/fonts), by its name with or without the file's extension.
 */
object FontHelper {
    private val EXTENSIONS = listOf("", ".ttf", ".otf", ".TTF", ".OTF")

    /** The font's path (an "assets/..." path for one of the app's own), or null when it is not there. */
    @JvmStatic
    fun findFont(context: Context, name: String?): String? {
        if (name.isNullOrEmpty()) return null
        val dir = File(context.filesDir, "fonts")
        EXTENSIONS.map { File(dir, name + it) }.firstOrNull { it.isFile }?.let { return it.absolutePath }
        val assets = runCatching { context.assets.list("fonts")?.toList() }.getOrNull().orEmpty()
        return EXTENSIONS.map { name + it }.firstOrNull { it in assets }?.let { "assets/fonts/$it" }
    }
}
