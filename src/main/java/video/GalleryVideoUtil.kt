package video

/** Gallery state the video screens read: whether the album diversion is on (server config). */
object GalleryVideoUtil {
    @JvmStatic
    var isAlbumOpen = false
}
