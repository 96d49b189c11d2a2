package com.calnonex.component.base.component.player

import slidecontrol.SlideExporter

/**
 * Events of a template export. onExportFinish tells success, and failure comes with its code.
 */
interface IExportCallback {
    fun onExportStart()
    fun onExportProgress(progress: Float)
    fun onExportFinish(success: Boolean, outputCount: Int)
    fun onExportCancel()
    fun onSlideExportErrorInfo(template: SlideExporter, code: Int, info: String?)
    fun onSlideExportFailure(template: SlideExporter, code: Int)
}
