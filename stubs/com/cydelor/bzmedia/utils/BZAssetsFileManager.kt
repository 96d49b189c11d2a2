// Stand-in for the media SDK's asset file manager (com.cydelor.bzmedia.utils.BZAssetsFileManager):
// turns a media path that names a bundled asset ("assets/..." or "file:///android_asset/...") into
// a file the player can open, copying the asset once into the app's cache; other paths are kept.
package com.cydelor.bzmedia.utils

import android.content.Context
import java.io.File

object BZAssetsFileManager {
    private val ASSET_PREFIXES = arrayOf("file:///android_asset/", "assets/")

    @JvmStatic
    fun getFinalPath(context: Context, path: String): String {
        val prefix = ASSET_PREFIXES.firstOrNull { path.startsWith(it) } ?: return path
        val asset = path.substring(prefix.length)
        val target = File(context.cacheDir, "bz_assets/$asset")
        if (!target.exists()) {
            target.parentFile?.mkdirs()
            context.assets.open(asset).use { input -> target.outputStream().use { input.copyTo(it) } }
        }
        return target.absolutePath
    }
}
