package com.calnonex.component.base.component.static_edit

/**
 * A template's compose.json: its layers as the player composes them (the music layer of type
 * "audio" with its file path, text and image layers), and its length in ms.
 */
class ComposeBean {
    var layers: List<ComposeLayer> = emptyList()
    var lifetime: Long = 0L

    class ComposeLayer {
        var id: String = ""
        var type: String = ""
        var path: String = ""
        var start: Long = 0L
        var duration: Long = 0L
    }
}
