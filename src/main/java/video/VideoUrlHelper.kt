package video

import android.content.Context

/**
 * Query that the resource host expects on a template video URL: the app package and the
 * platform (1 = Android), as on the webp thumbnails.
 */
object VideoUrlHelper {
    @JvmStatic
    fun getUrlSuffix(context: Context): String = "?cp=${context.packageName}&platform=1"
}
