package com.lanbetec.opt

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.cydelor.base.RouterHelper
import com.cydelor.base.album.AlbumBannerData
import com.cydelor.base.album.AlbumReplaceDataParcelable
import com.cydelor.base.album.PhotoInfo
import com.cydelor.base.bean.StaticElement
import com.cydelor.base.bean.isAiFace
import com.cydelor.base.bean.isMv
import com.cydelor.base.component.ComponentAutoEffectJob
import com.cydelor.base.manager.AutoEffectNavigator
import com.cydelor.base.other.VideoClipTranscoder
import com.cydelor.base.util.ARouterHelper
import com.cydelor.base.view.aiface.FaceDetectorFactory
import com.cydelor.common.utils.Logger2
import com.cydelor.edit.StringRes2
import com.cydelor.store.extension.model.TemplateItem
import com.lanbetec.ClipResultCallback
import com.lanbetec.GalleryPresenterView
import com.lanbetec.GallerySingleActivity
import com.lanbetec.GalleryView
import com.lanbetec.PickResult
import com.melnetor.gallery.GalleryUtil
import com.melnetor.gallery.data.VideoInfo
import com.melnetor.gallery.messageevent.PhotoEvent
import com.melnetor.gallery.version2.GalleryActivity
import gallery.PickerConfig
import toast.ToastUtils
import java.io.File
import java.util.concurrent.Executors

/**
 * The template gallery's presenter: it collects the photos a template needs (one, or imageNum of
 * them in picking order), checks that each shows a face when the template works on faces, shrinks
 * them, and hands them on: to the template's task screen (/gallery/facecombinetask), or, when the
 * gallery was opened to pick for a slot (a PickerConfig) or with no template, back to the caller.
 * [singleEntry] is a gallery opened from a template's "make" (entry type 0; a template of several photos opens as 2).
 */
class GalleryAiPhoto(
    private val activity: GallerySingleActivity,
    savedInstanceState: Bundle?,
    private val view: GalleryView,
    private val singleEntry: Boolean,
) : GalleryPresenterView {

    private val template: TemplateItem? = activity.intent.getParcelableExtra(KEY_TEMPLATE)
    private val pickerConfig: PickerConfig? = activity.intent.getParcelableExtra(KEY_PICKER_CONFIG)
    /** An AI tool banner's screen, opened after the pick in place of the task screen. */
    private val secondDestination: String? =
        activity.intent.getParcelableExtra<AlbumBannerData>(KEY_BANNER)?.secondDestinationUrl?.takeIf { it.isNotEmpty() }
    private val required: Int = if (pickerConfig != null || template == null) 1 else template.imageNum
    private val selected = ArrayList<PhotoInfo>()
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var busy = false

    @Volatile
    private var finished = false

    init {
        savedInstanceState?.getParcelableArrayList<PhotoInfo>(KEY_SELECTED)?.let { selected.addAll(it) }
        GalleryActivity.mMaxIndex = required
        syncSelectMap()
    }

    override fun isMultiSelectMode(): Boolean = required > 1

    override fun isPreviewMode(): Boolean = singleEntry && required == 1

    override fun onPause() {}

    override fun onResume() {
        syncSelectMap()
    }

    /** Back is held while the picked photos are checked. */
    override fun onBackPressed(): Boolean = busy

    override fun getSelectedPaths(): List<String> = selected.mapNotNull { it._data }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList(KEY_SELECTED, ArrayList(selected))
    }

    /** A picked photo whose file is gone from the refreshed albums is dropped. */
    override fun showBuckets(bucketList: List<GalleryUtil.BucketInfo>) {
        if (selected.removeAll { it._data == null || !File(it._data).exists() }) {
            syncSelectMap()
            view.updateGalleryView()
        }
    }

    override fun onPhotoEvent(event: PhotoEvent) {
        if (busy || finished) return
        val info = event.photoInfo
        if (required == 1) {
            selected.clear()
            selected.add(info)
        } else if (!selected.remove(info)) {
            selected.add(info)
        }
        syncSelectMap()
        view.updateGalleryView()
        if (selected.size >= required) {
            proceed(ArrayList(selected.take(required)))
        }
    }

    /** A photo taken with the camera counts as picked. */
    override fun onImageSelected(path: String) {
        onPhotoEvent(PhotoEvent(PhotoInfo().apply { _data = path; mName = File(path).name }, true))
    }

    private fun syncSelectMap() {
        GalleryActivity.mSelectPhotoMap.clear()
        selected.forEachIndexed { index, info -> GalleryActivity.updateSelect(index, info._id) }
    }

    private fun needsFace(): Boolean =
        pickerConfig?.isAigcTemplate == true || (pickerConfig == null && template != null && isAiFace(template.category))

    private fun proceed(items: List<PhotoInfo>) {
        busy = true
        view.setProgressVisible(true)
        if (!needsFace()) {
            shrink(items)
            return
        }
        view.showLoadingDialog()
        val context = activity.applicationContext
        worker.execute {
            val faceless = items.filter { !it.isVideo && countFaces(context, it._data) == 0 }
            mainHandler.post {
                view.hideLoadingDialog()
                if (finished) return@post
                if (faceless.isEmpty()) {
                    shrink(items)
                } else {
                    Logger2.d(TAG, "no face in ${faceless.map { it._data }}")
                    ToastUtils.show(activity, StringRes2.noFaceFound)
                    selected.removeAll(faceless.toSet())
                    release()
                }
            }
        }
    }

    private fun release() {
        busy = false
        syncSelectMap()
        view.setProgressVisible(false)
        view.updateGalleryView()
    }

    /**
     * Photos are handed on compressed; a video longer than the slot it is picked for is clipped to
     * the slot's length from its start time, other videos go as they are.
     */
    private fun shrink(items: List<PhotoInfo>) {
        val paths = arrayOfNulls<String>(items.size)
        var left = items.size
        items.forEachIndexed { index, info ->
            val path = info._data ?: ""
            val done = { result: String ->
                paths[index] = result
                left--
                if (left == 0 && !finished) deliver(items, paths.map { it ?: "" })
            }
            val slot = pickerConfig?.duration ?: 0L
            when {
                info is VideoInfo && slot > 0 && info.duration > slot -> clip(info, slot, done)
                info.isVideo -> done(path)
                else -> view.requestPathAsync(path, done)
            }
        }
    }

    private fun clip(video: VideoInfo, slot: Long, done: (String) -> Unit) {
        view.showLoadingDialog()
        val target = File(activity.cacheDir, "clip_${System.currentTimeMillis()}.mp4").absolutePath
        VideoClipTranscoder.transcode(
            activity, video._data, target, video.duration, video.startTime, video.width, video.height, slot.toInt(), null,
        ) { clipped ->
            // A failed clip is told by ClipResultCallback; the pick is then given up.
            if (clipped.isNullOrEmpty()) release()
            ClipResultCallback(activity, activity) {
                view.hideLoadingDialog()
                done(it)
            }.invoke(clipped)
        }
    }

    private fun deliver(items: List<PhotoInfo>, paths: List<String>) {
        busy = false
        view.setProgressVisible(false)
        val item = template
        if (pickerConfig != null || item == null) {
            val first = items.first()
            val data = AlbumReplaceDataParcelable(paths.first(), paths.first(), paths.first(), pickerConfig?.index ?: 0, first.isVideo)
            view.onIntentReceived(
                Intent().putExtra(KEY_REPLACE_DATA, data).putStringArrayListExtra(KEY_PHOTO_PATH, ArrayList(paths))
                    .setData(first.uri)
            )
            return
        }
        val route = RouterHelper.getInstance().build(secondDestination ?: ROUTE_TASK)
            .withParcelable(KEY_TEMPLATE_ENTRY, item)
            .withStringArrayList(KEY_PHOTO_PATH, paths)
            .withString("face_fusion_from", "gallery")
        if (isMv(item.category)) {
            val elements = ArrayList(paths.mapIndexed { i, path ->
                StaticElement().apply {
                    localImageSrcPath = path
                    localImageTargetPath = path
                    category = item.category
                    duration = (items[i] as? VideoInfo)?.duration ?: 0L
                }
            })
            // a served template that is not on the device yet is downloaded to this folder by the task screen
            item.ensureLocalPath(activity)
            route.withString("compound_resource", item.localPath)
                .withFloat("compound_ratio", item.calcVideoRatio)
                .withParcelableArrayList("compound_elements_list", elements)
            // the task screen prepares the effects and hands back; onActivityResult opens the editor
            ARouterHelper.navigateWithTransition(route, activity, REQUEST_TASK)
            return
        }
        view.onPickResult(PickResult(route))
    }

    /** The MV task screen is done: the editor opens with its job's effect pictures. */
    override fun parseIntent(intent: Intent?): PickResult {
        AutoEffectNavigator.openCombineEdit(activity, ComponentAutoEffectJob.getTaskInfo())
        return PickResult(Unit)
    }

    override fun setResultAndFinish(resultCode: Int, intent: Intent?) {
        view.onIntentReceived(intent ?: Intent())
    }

    override fun finish() {
        finished = true
        busy = false
    }

    companion object {
        private const val TAG = "GalleryAiPhoto"
        const val KEY_TEMPLATE = "key_gallery_template"
        const val KEY_PICKER_CONFIG = "key_gallery_picker_config"
        const val KEY_BANNER = "key_banner_single_data"
        const val KEY_REPLACE_DATA = "key_gallery_rp_data"
        const val KEY_PHOTO_PATH = "intent_photo_path"
        const val KEY_TEMPLATE_ENTRY = "key_mv_entry_info"
        const val ROUTE_TASK = "/gallery/facecombinetask"
        const val REQUEST_TASK = 209714
        private const val KEY_SELECTED = "gallery_ai_photo:selected"
        private val worker = Executors.newSingleThreadExecutor()

        /** Faces in the photo at [path], read at most 1024 px on its long side. */
        private fun countFaces(context: android.content.Context, path: String?): Int {
            path ?: return 0
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1024) sample *= 2
            val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return 0
            val detector = FaceDetectorFactory.create(context)
            return try {
                detector.detect(bitmap)
            } finally {
                detector.destroy()
                bitmap.recycle()
            }
        }
    }
}
