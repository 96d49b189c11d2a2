// Stand-in for the slide player SDK's export listener (slidelistener.SlideExportListener).
package slidelistener

import slidecontrol.SlideExporter

/** Export events; glOnSlideExportPrepareRender comes (on the export thread) before each frame is drawn. */
interface SlideExportListener {
    fun onSlideExportInit(exporter: SlideExporter)
    fun onSlideExportResReady(exporter: SlideExporter)
    fun onSlideExportStart(exporter: SlideExporter)
    fun onSlideExportProgress(exporter: SlideExporter, progress: Float)
    fun onSlideExportFinish(exporter: SlideExporter, path: String?)
    fun onSlideExportFailure(exporter: SlideExporter, msg: Int)
    fun onSlideExportErrorInfo(exporter: SlideExporter, errorType: Int, msg: String?)
    fun onSlideExportCancel(exporter: SlideExporter)
    fun glOnSlideExportPrepareRender(exporter: SlideExporter, position: Long)
}
