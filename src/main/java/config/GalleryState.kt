package config

/** Gallery layout switch: true shows the gallery with a portrait (face) tab. */
object GalleryState {
    @JvmStatic
    var faceTabSwitch = false
}
