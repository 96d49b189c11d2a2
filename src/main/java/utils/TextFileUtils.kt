package utils

import android.content.Context
import java.io.File

/**
 * Reads a template's text files (layout.json, compose.json). The files are read as they are; the
 * decrypt flag names templates whose files come encrypted, which the template server here does not
 * serve.
 */
object TextFileUtils {
    @JvmStatic
    fun readText(context: Context?, path: String, decrypt: Boolean): String? {
        val file = File(path)
        if (file.exists()) return runCatching { file.readText() }.getOrNull()
        // a path without a folder of its own is read from the assets
        return runCatching { context?.assets?.open(path.trimStart('/'))?.bufferedReader()?.use { it.readText() } }.getOrNull()
    }
}
