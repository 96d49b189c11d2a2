package ratio

import org.json.JSONObject

/** The pixel size an AI tool template works at (the photo's size), sent to the task as params. */
class RatioTemplateSize {
    private var width = 0
    private var height = 0

    fun setWidth(width: Int) {
        this.width = width
    }

    fun setHeight(height: Int) {
        this.height = height
    }

    /** The size as the task's params: {"width":w,"height":h}. */
    fun toParams(): JSONObject = JSONObject().put("width", width).put("height", height)
}
