// Stand-in for the slide player SDK's player/exporter settings (slidecontrol.SlideConfig).
package slidecontrol

import android.graphics.Point

/** Settings of a preview or an export; a target resolution of 0x0 means the slide's own size. */
class SlideConfig {
    private var targetResolution = Point(0, 0)
    var autoPlay = false
        private set
    var loop = false
        private set
    var soundOff = false
        private set
    var previewMode = false
        private set
    var tempDir: String = ""
        private set
    var watermarkEnabled = false
        private set
    var logLevel = 8
        private set
    internal var audioEnabled = true

    fun getTargetResolution(): Point = Point(targetResolution)
    fun setTargetResolution(p: Point) { targetResolution = Point(p) }
    fun setAutoPlay(b: Boolean) { autoPlay = b }
    fun setLoop(b: Boolean) { loop = b }
    fun setSoundOff(b: Boolean) { soundOff = b }
    fun setLogLevel(level: Int) { logLevel = level }
    fun setPreviewMode(b: Boolean) { previewMode = b }
    fun setTempDir(dir: String) { tempDir = dir }
    fun setWatermarkEnabled(b: Boolean) { watermarkEnabled = b }
    fun isAudioEnabled(): Boolean = audioEnabled
}
