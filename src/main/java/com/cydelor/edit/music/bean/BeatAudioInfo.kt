package com.cydelor.edit.music.bean

import java.io.Serializable

/**
 * A music picked from the cloud music list: its file and length in ms. The editor reads the file
 * as name and path.
 */
class BeatAudioInfo : Serializable {
    var fileName: String? = null
    var filePath: String? = null
    var duration: Long = 0L

    val name: String? get() = fileName
    val path: String? get() = filePath
}
