package com.cydelor.edit.music.bean

import java.io.Serializable

/**
 * A track picked in the cloud music list, handed back to the editor in the "audioInfo" extra:
 * its name, the downloaded file and its length in milliseconds.
 */
class BeatAudioInfo : Serializable {
    var name: String? = null
    var path: String? = null
    var duration: Long = 0
}
