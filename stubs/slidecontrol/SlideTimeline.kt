// Stand-in for the slide player SDK's slide model and frame renderer (slidecontrol.SlideTimeline):
// the layers of a loaded slide, their replaced images, the music layer, and a CPU renderer that draws
// the frame at a time (the image layers one after another, each for an equal share of the length;
// a layer with no image yet leaves its share black).
package slidecontrol

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import com.cydelor.slideplayersdk.bean.SlideInfo
import com.cydelor.slideplayersdk.param.SPAudioParam
import com.cydelor.slideplayersdk.param.SPImageParam
import com.cydelor.slideplayersdk.param.SPResParam
import org.json.JSONObject
import slideparam.WatermarkParam
import java.io.File

/**
 * The slide file (e.g. compose.json) is JSON: {"width", "height", "duration" (ms), "layers":
 * [{"id", "engineType", "path"}], "music"}; every field is optional. Without a duration each image
 * layer shows for [IMAGE_MS].
 */
class SlideTimeline {
    var width = 720
    var height = 1280
    private var fixedDuration = 0L
    private val layers = LinkedHashMap<Int, Int>() // layer id -> engine type
    private val images = HashMap<Int, SPImageParam>()
    private val hiddenTypes = HashSet<Int>()
    var audioPath: String? = null
        private set
    var watermark: WatermarkParam? = null
    var loaded = false
        private set
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val decoded = HashMap<String, Bitmap?>()

    @Synchronized
    fun load(dir: String, fileName: String, audio: Boolean) {
        val file = File(dir, fileName)
        if (file.isFile) {
            val json = JSONObject(file.readText())
            width = json.optInt("width", width)
            height = json.optInt("height", height)
            fixedDuration = json.optLong("duration", 0L)
            val arr = json.optJSONArray("layers")
            for (i in 0 until (arr?.length() ?: 0)) {
                val o = arr!!.getJSONObject(i)
                val id = o.optInt("id", nextId())
                layers[id] = o.optInt("engineType", IMAGE)
                o.optString("path").takeIf { it.isNotEmpty() }?.let { p ->
                    images[id] = SPImageParam().apply { layerId = id; resPath = resolve(dir, p) }
                }
            }
            if (audio) json.optString("music").takeIf { it.isNotEmpty() }?.let { audioPath = resolve(dir, it) }
        }
        loaded = true
    }

    private fun resolve(dir: String, p: String) = if (File(p).isAbsolute) p else File(dir, p).path

    private fun nextId() = (layers.keys.maxOrNull() ?: 0) + 1

    @Synchronized
    fun register(engineType: Int): Int {
        val id = nextId()
        layers[id] = engineType
        return id
    }

    @Synchronized
    fun replace(param: SPResParam) {
        if (param is SPAudioParam || layers[param.layerId] == MUSIC) {
            // "/" keeps the slide's own audio
            if (param.resType != "/") audioPath = param.resPath
            return
        }
        if (param !is SPImageParam) return
        if (!layers.containsKey(param.layerId)) layers[param.layerId] = IMAGE
        decoded.remove(images[param.layerId]?.resPath)
        images[param.layerId] = param
    }

    @Synchronized
    fun setVisible(engineType: Int, visible: Boolean) {
        if (visible) hiddenTypes.remove(engineType) else hiddenTypes.add(engineType)
    }

    @Synchronized
    fun setDrawArea(engineType: Int, area: RectF) {
        layers.filterValues { it == engineType }.keys.forEach { images[it]?.drawArea = RectF(area) }
    }

    private fun visibleLayers(): List<Int> = layers.filter { it.value != MUSIC && it.value !in hiddenTypes }.keys.toList()

    private fun visibleImages(): List<SPImageParam> = visibleLayers().mapNotNull { images[it] }

    @Synchronized
    fun duration(): Long = if (fixedDuration > 0) fixedDuration else maxOf(1, visibleImages().size) * IMAGE_MS

    @Synchronized
    fun info(): SlideInfo {
        val ids = HashMap<Int, MutableList<Int>>()
        layers.forEach { (id, type) -> ids.getOrPut(type) { mutableListOf() }.add(id) }
        return SlideInfo(width, height, duration(), ids)
    }

    /** The frame at [timeMs], drawn at outW x outH (the slide's size when 0). */
    @Synchronized
    fun render(timeMs: Long, outW: Int = 0, outH: Int = 0): Bitmap {
        val w = if (outW > 0) outW else width
        val h = if (outH > 0) outH else height
        val frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(frame)
        canvas.drawColor(Color.BLACK)
        val shown = visibleLayers()
        if (shown.isNotEmpty()) {
            val total = duration()
            val index = ((timeMs.coerceIn(0, total - 1) * shown.size) / total).toInt().coerceIn(0, shown.size - 1)
            val p = images[shown[index]]
            val bmp = p?.bitmap ?: p?.resPath?.let { path -> decoded.getOrPut(path) { BitmapFactory.decodeFile(path) } }
            if (p != null && bmp != null && !bmp.isRecycled) {
                val area = p.drawArea
                val dst = if (area != null && !area.isEmpty) RectF(area.left * w, area.top * h, area.right * w, area.bottom * h)
                else RectF(0f, 0f, w.toFloat(), h.toFloat())
                canvas.drawBitmap(bmp, centerCrop(bmp, dst), dst, paint)
            }
        }
        watermark?.bitmap?.takeIf { !it.isRecycled }?.let { wm ->
            val r = watermark!!.rect
            canvas.drawBitmap(wm, w * r.left, h * r.top, paint)
        }
        return frame
    }

    private fun centerCrop(src: Bitmap, dst: RectF): Rect {
        val sr = src.width.toFloat() / src.height
        val dr = dst.width() / dst.height()
        return if (sr > dr) {
            val cw = (src.height * dr).toInt()
            Rect((src.width - cw) / 2, 0, (src.width + cw) / 2, src.height)
        } else {
            val ch = (src.width / dr).toInt()
            Rect(0, (src.height - ch) / 2, src.width, (src.height + ch) / 2)
        }
    }

    companion object {
        const val IMAGE = 1
        const val MUSIC = 4
        const val IMAGE_MS = 3000L
    }
}
