package category

import android.app.Activity
import android.content.Context
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.store.extension.model.CategoryType
import java.io.File

/**
 * App-wide state shared by the current screens: the open splash/guide pages (so a later page can
 * finish them), the cached status-bar height, the watermark switch, the default template ratio,
 * and the working paths of the video and image tools.
 */
object CategoryUtils {
    /** Width / height of a template when it gives none: square. */
    const val DEFAULT_RATIO = 1f

    @JvmStatic val defaultRatio: Float get() = DEFAULT_RATIO
    @JvmStatic val defaultTemplateRatio: Float get() = DEFAULT_RATIO

    // Pages of the start and guide chain, and the host pages that others finish or look at.
    @JvmStatic var homeActivity: Activity? = null
    @JvmStatic var mainActivity: Activity? = null
    @JvmStatic var firstActivity: Activity? = null
    @JvmStatic var secondActivity: Activity? = null
    @JvmStatic var thirdActivity: Activity? = null
    @JvmStatic var fourthActivity: Activity? = null
    @JvmStatic var currentActivity: Activity? = null
    @JvmStatic var hostActivity: Activity? = null

    /**
     * The status-bar height that the layouts were last fitted to; null until known. Screens refit
     * their top spacer when it is null or differs from the notch-aware height. The other names are
     * the same value.
     */
    @JvmStatic var statusBarHeight: Int? = null
    @JvmStatic var cachedStatusBarHeight: Int?
        get() = statusBarHeight
        set(value) { statusBarHeight = value }
    @JvmStatic val notchHeight: Int? get() = statusBarHeight
    @JvmStatic val cachedNotchHeight: Int? get() = statusBarHeight
    @JvmStatic val savedStatusBarHeight: Int? get() = statusBarHeight
    @JvmStatic val defaultStatusBarHeight: Int? get() = statusBarHeight
    @JvmStatic val statusBarHeightCache: Int? get() = statusBarHeight

    /** Set for one export when the user earned a watermark-free save. */
    @JvmStatic var skipWatermark = false

    /** Event name part for a template category, e.g. 100 gives "mv". */
    @JvmStatic
    fun getTypeName(category: Int): String =
        CategoryType.values().firstOrNull { it.value == category }?.name?.lowercase() ?: category.toString()

    @JvmStatic fun getCategoryType(category: Int): String = getTypeName(category)

    /** Folder for compressed images. */
    @JvmStatic
    val OutputDir: File
        get() = File(AppContextHolder.getContext().cacheDir, "compress")

    /** The app's cache folder, in external storage when [external] and it is there. */
    @JvmStatic
    fun getCacheDir(context: Context, external: Boolean): String {
        val dir = (if (external) context.externalCacheDir else null) ?: context.cacheDir
        return dir.absolutePath
    }

    private fun videoDir(context: Context, name: String): File =
        File(getCacheDir(context, true), name).apply { mkdirs() }

    /** Output of a compressed clip: starts at [start] ms and lasts [duration] ms. */
    @JvmStatic
    fun getVideoOutFilePath(context: Context?, start: Long, duration: Int): String {
        val ctx = context ?: AppContextHolder.getContext()
        return File(videoDir(ctx, "video_compress"), "${System.currentTimeMillis()}_${start}_$duration.mp4").absolutePath
    }

    @JvmStatic
    fun getClipOutputPath(context: Context, start: Long, duration: Int): String =
        File(videoDir(context, "video_clip"), "${System.currentTimeMillis()}_${start}_$duration.mp4").absolutePath

    /** Thumbnail of a video, one per video path. */
    @JvmStatic
    fun getVideoThumbPath(context: Context, videoPath: String): String =
        File(videoDir(context, "video_thumb"), "${videoPath.hashCode().toUInt()}.jpg").absolutePath
}
