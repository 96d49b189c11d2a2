package export

import android.graphics.Point
import android.widget.ImageView

/**
 * What a save screen exports: a video template being edited (exportSlide, with its size and
 * preview) or a finished preview video (doExport, with its cover). A host answers the calls of
 * its kind; the others keep these defaults.
 */
interface ExportHost {
    /** Exports the edited template; progress is in percent, and the path is null on failure. */
    fun exportSlide(onExporting: (Int) -> Unit, onExportDone: (String?) -> Unit) {}

    fun doExport(onExporting: (progress: Int) -> Unit, onExportDone: (path: String?) -> Unit) {
        exportSlide(onExporting, onExportDone)
    }

    fun getSlideResolution(): Point = getPreviewSize()

    fun getPreviewSize(): Point = Point(0, 1)

    fun showPreview(imageView: ImageView) {}

    fun stuffCover(imageView: ImageView) {
        showPreview(imageView)
    }

    /** True when the host took the back press (e.g. to cancel a running export). */
    fun onBackPressed(): Boolean = false
}
