/*
 * Supplies decoded video frames to template layers whose media is a video. The two config setters
 * rebuild the preview or export segment list. The prepare methods open a MediaMetadataRetriever
 * per segment on a background thread. The replace-param getters pick the segment for a time and
 * wrap its frame as an image parameter. The instance monitor guards the lists and retrievers, so
 * opening, frame reads and release never overlap.
 */
package com.cydelor.slideplayer.module.player

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.calnonex.component.base.ComponentFactory
import com.calnonex.component.base.component.static_edit.IStaticElement
import com.calnonex.component.base.component.static_edit.TriggerBean
import com.cydelor.base.bean.StaticElement
import com.cydelor.slideplayer.module.transform.TransformComponent
import com.cydelor.slideplayersdk.param.SPImageParam
import com.cydelor.slideplayersdk.param.SPResParam
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * The video slots of a template. While the preview or the export draws a frame, the layer of the
 * video slot playing then gets the frame of its clip (from the clip start) for the time in the slot.
 */
class VideoSegmentManager private constructor(private val context: Context) {

    /**
     * retriever is null until prepare opens the file, and it stays null if opening fails, so such
     * a segment yields no frames.
     */
    private class Segment(val layerId: Int, val path: String, val clipStart: Long, val slotStart: Long) {
        var retriever: MediaMetadataRetriever? = null
    }

    private val preview = ArrayList<Segment>()
    private val export = ArrayList<Segment>()
    /**
     * A single thread runs prepare tasks in submit order. tasks keeps their futures so cancelTasks
     * can interrupt pending or running ones; the list is only emptied there.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val tasks = ArrayList<Future<*>>()

    private fun segmentsOf(elements: List<IStaticElement>?): List<Segment> =
        elements.orEmpty().mapIndexedNotNull { index, element ->
            val path = TransformComponent.mediaPath(element)?.takeIf { TransformComponent.isVideo(it) }
            // Elements without a media path, or whose path is not a video, are skipped. The layer
            // id uses the element's index in the full list, and elements that are not
            // StaticElement start their clip at 0.
            path?.let { Segment(TransformComponent.engineLayerId(element, index), it, (element as? StaticElement)?.clipStart ?: 0L, slotStart(element)) }
        }

    /** Where the element's slot starts in the template (ms): the start of its layout layer. */
    private fun slotStart(element: IStaticElement): Long =
        ComponentFactory.instance.melleZaComponent?.getLayers()?.firstOrNull { it.id == element.layerId }?.start ?: 0L

    @Synchronized
    fun setMelleZaConfig(elements: List<IStaticElement>?, triggerBean: TriggerBean?) {
        release(preview)
        preview.addAll(segmentsOf(elements))
    }

    @Synchronized
    fun setExportMelleZaConfig(elements: List<IStaticElement>?, triggerBean: TriggerBean?) {
        release(export)
        export.addAll(segmentsOf(elements))
    }

    fun hasPreviewSegments(): Boolean = preview.isNotEmpty()
    fun hasExportSegments(): Boolean = export.isNotEmpty()

    /** Opens the clips off the main thread, then runs [ready]. */
    fun preparePreviewSegments(ready: () -> Unit) = prepare(preview, ready)

    fun prepareExportSegments(ready: () -> Unit) = prepare(export, ready)

    private fun prepare(list: List<Segment>, ready: () -> Unit) {
        synchronized(tasks) {
            tasks.add(executor.submit {
                // Inside the lambda, this is the manager, so opening takes the same lock as frame
                // reads and release. ready runs on the executor thread after the lock is let go.
                synchronized(this) { list.forEach { open(it) } }
                ready()
            })
        }
    }

    private fun open(segment: Segment) {
        if (segment.retriever != null) return
        val opened = MediaMetadataRetriever()
        segment.retriever = try {
            opened.apply { setDataSource(segment.path) }
        } catch (e: Exception) {
            runCatching { opened.release() }
            null
        }
    }

    fun onPreviewResLoaded() {}

    fun getPreviewReplaceParam(position: Long, duration: Float): SPResParam? = replaceParam(preview, position, duration)

    fun getExportReplaceParam(position: Long, duration: Float): SPResParam? = replaceParam(export, position, duration)

    /** The frame of the video slot playing at [position] (ms; the last one started), or null when there is none. */
    @Synchronized
    private fun replaceParam(list: List<Segment>, position: Long, duration: Float): SPResParam? {
        // For example, with segments starting at 0 and 5000 ms and position 7000, the second one
        // is picked. With clipStart 1000, the frame time is 1000 + 7000 - 5000 = 3000 ms,
        // multiplied by 1000 because getFrameAtTime takes microseconds.
        val segment = list.filter { it.slotStart <= position }.maxByOrNull { it.slotStart } ?: return null
        val retriever = segment.retriever ?: return null
        // A thrown exception and a null frame both end in a null result instead of an image
        // parameter.
        val frame: Bitmap = try {
            retriever.getFrameAtTime((segment.clipStart + position - segment.slotStart) * 1000, MediaMetadataRetriever.OPTION_CLOSEST)
        } catch (e: Exception) {
            null
        } ?: return null
        return SPImageParam().apply {
            layerId = segment.layerId
            bitmap = frame
            resType = "video"
        }
    }

    fun cancelTasks() {
        synchronized(tasks) {
            tasks.forEach { it.cancel(true) }
            tasks.clear()
        }
    }

    @Synchronized
    fun release() {
        release(preview)
        release(export)
    }

    private fun release(list: MutableList<Segment>) {
        // Each release is wrapped so that one failing retriever does not stop the rest before the
        // list is cleared.
        list.forEach { runCatching { it.retriever?.release() } }
        list.clear()
    }

    companion object {
        @Volatile
        private var instance: VideoSegmentManager? = null

        @JvmStatic
        fun getInstance(context: Context): VideoSegmentManager =
            instance ?: synchronized(this) {
                // Double-checked creation on the volatile field. The application context is kept
                // so the singleton holds no activity.
                instance ?: VideoSegmentManager(context.applicationContext).also { instance = it }
            }
    }
}
