package com.calnonex.component.base.component.music

/**
 * The music of a template or video: its file, and the layer it belongs to.
 */
interface IMusicConfig {
    var filePath: String?
    var filename: String?
    fun setLayerId(layerId: Int)
    fun getLayerId(): Int
}
