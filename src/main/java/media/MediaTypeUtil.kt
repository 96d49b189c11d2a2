package media

/** Media cell types of the gallery: 1 is a photo. */
object MediaTypeUtil {
    @JvmStatic
    fun isImage(type: Int): Boolean = type == 1
}
