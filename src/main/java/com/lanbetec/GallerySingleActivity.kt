/*
 * Runs a single-entry gallery screen. A GalleryAiPhoto presenter, created in onCreate, handles
 * selection and result handling, while the activity handles camera capture, loading dialogs,
 * analytics and saved state. Captured media reaches the presenter in two ways: a pending
 * CameraFileManager.photoInfo is consumed once in showMedia, and the file kept in
 * CameraFileManager.cameraFile is checked in onActivityResult. Picks and returned intents save the
 * selection to the recent list before the screen closes. finish cancels transcoder callbacks and
 * background tasks, including those queued by requestPathAsync.
 */
package com.lanbetec

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore

import com.airbnb.lottie.LottieAnimationView
import com.melnetor.gallery.GalleryDataServer
import com.melnetor.gallery.GalleryUtil
import com.melnetor.gallery.messageevent.PhotoEvent
import com.melnetor.gallery.messageevent.TabInfoEvent
import com.melnetor.gallery.version2.GalleryActivity
import com.melnetor.gallery.version2.GalleryRecent
import com.lanbetec.opt.GalleryAiPhoto
import com.lanbetec.video.CameraFileManager
import com.lanbetec.video.MvCameraItem
import com.cydelor.base.album.PhotoInfo
import com.cydelor.base.bean.DiversionFilmoraBean
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.bean.isAiTool
import com.cydelor.base.bean.isAiVideo
import com.cydelor.base.executors.threadpool.TaskExecutor
import com.cydelor.base.manager.AppState
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.base.other.PerformanceTracer
import com.cydelor.base.other.VideoClipTranscoder
import com.cydelor.base.util.ARouterHelper
import com.cydelor.base.util.FileUtil
import com.cydelor.base.util.overrideCloseTransition
import com.cydelor.common.utils.Logger2

import analytics.Analytics

import camera.CameraChecker

import res.AiDetectResources
import res.AnimResources
import com.cydelor.edit.StringRes2
import res.ThemeResources
import res.ViewIds

import route.RouteBuilder

import com.cydelor.common.util.ThreadUtils

import toast.ToastUtils

import immersion.ImmersionCallback

import video.GalleryVideoUtil

class GallerySingleActivity : GalleryActivity(), GalleryView, ImmersionCallback {

    /**
     * Built on first use by showLoadingDialogOnUi and then reused; loadingView is the animation
     * inside it, started and stopped together with the dialog.
     */
    private var loadingDialog: Dialog? = null
    private var loadingView: LottieAnimationView? = null

    /**
     * Null until onCreate assigns it, so every presenter call goes through ?. and is skipped
     * before then.
     */
    private var galleryPresenter: GalleryPresenterView? = null

    /**
     * 从外部获取的图库入口类型
     */
    val galleryType: Int by lazy { intent.getIntExtra("key_gallery_opt", 0) }

    private val defaultFrom = "normal"

    /**
     * Both values fall back to a fixed string when the extra is missing from the launching intent.
     */
    private val categoryType: String by lazy { if (intent.hasExtra("key_intent_category_type")) intent.getStringExtra("key_intent_category_type")!! else "unknow" }
    private val fromValue: String by lazy { if (intent.hasExtra("key_extra_from")) intent.getStringExtra("key_extra_from")!! else defaultFrom }
    /**
     * Null when the launching intent carried no template extra.
     */
    private val templateItem: TemplateItem? by lazy { intent.getParcelableExtra("key_gallery_template") }

    /**
     * 相机入口的回调
     */
    private val cameraTask = Runnable { launchCaptureOnUi() }

    /**
     * Builds the analytics label from the group name and id: group "Face Swap" with resId 12 gives
     * "Face_Swap_12", and a null group gives "none_12". It needs templateItem to be non-null.
     */
    private fun getTemplateTag(): String = "${(templateItem!!.groupName ?: "none").replace(" ", "_")}_${templateItem!!.resId}"

    private fun saveToRecent() {
        // With no presenter, selectedPaths is null, the contains check is never true, and an empty
        // list is stored.
        val selectedPaths = galleryPresenter?.getSelectedPaths()
        Logger2.info("recent", "saveToRecent: ${selectedPaths?.size} $galleryPresenter")
        // Keeps only clicked photos whose _data path is still among the selected paths, so items
        // clicked and later deselected are left out.
        val selectedList = mClickPhotoInfoList.filter { selectedPaths?.contains(it._data) == true }
        GalleryRecent.setRecentList(selectedList, this.applicationContext)
    }

    override fun initControls() {
        super.initControls()
        // Entry types 0 and 1 get no camera tile; any other value adds an MvCameraItem that is
        // given cameraTask.
        val type = intent.getIntExtra("key_gallery_opt", 0)
        if (type != 0 && type != 1) {
            mProperty.extraItems.add(MvCameraItem(this, cameraTask))
        }
    }

    override fun OnBackClick(isBackClick: Boolean) {
        // The presenter gets the back event first; only if it does not consume it are the AppState
        // fields set and the base back handling run.
        if (galleryPresenter?.onBackPressed() == true) {
            return
        }
        AppState.templateReady = true
        AppState.localPath = "GalleryActivity"
        super.OnBackClick(isBackClick)
    }

    override fun setProgressVisible(visible: Boolean) {
        enableItemForeground(visible)
    }

    override fun doWithCameraPermission() {
        launchCapture()
    }

    override fun onPhotoEvent(event: PhotoEvent) {
        super.onPhotoEvent(event)
        // Picks the "tools_" event name for AI-tool templates and the plain name otherwise, tagged
        // with the current tab name; onTabPageShowEvent uses the same split.
        if (templateItem != null && templateItem!!.isAiTool()) {
            Analytics.event("tools_album_clip_click", "from", tabInfo.tabName)
        } else {
            Analytics.event("album_clip_click", "from", tabInfo.tabName)
        }

        galleryPresenter?.onPhotoEvent(event)
    }

    override fun onTabPageShowEvent(event: TabInfoEvent) {
        super.onTabPageShowEvent(event)
        if (templateItem != null && templateItem!!.isAiTool()) {
            Analytics.event("tools_album_tab_show", "from", tabInfo.tabName)
        } else {
            Analytics.event("album_tab_show", "from", tabInfo.tabName)
        }
    }

    override fun showMedia(info: GalleryUtil.BucketInfo?) {
        // A photo taken with the camera waits in CameraFileManager.photoInfo. It is forwarded once
        // as a selected PhotoEvent, then cleared so the next refresh does not select it again.
        // findNewPhoto only feeds the log line.
        if (CameraFileManager.photoInfo != null) {
            val fisrtInfo: PhotoInfo = CameraFileManager.photoInfo!!
            val findNewPhoto: PhotoInfo? = mBucketInfo?.innerItem!!.find { it == fisrtInfo }
            Logger2.debug("MediaScannerImpl", "gallery refreshMeida findNewPhoto:${findNewPhoto != null}")

            galleryPresenter?.onPhotoEvent(PhotoEvent(fisrtInfo, true))
            CameraFileManager.photoInfo = null
        }
        super.showMedia(info)
    }

    override fun routePath(): String? {
        return "/gallery/gallery"
    }

    /**
     * Video capture first creates a target file and stores it in CameraFileManager.cameraFile for
     * onActivityResult to check, then returns. Tab types 0 and 2 fall out of the when to the image
     * capture below, and any other type starts nothing.
     */
    private fun launchCapture() {
        // 1 录像，0 和 2 拍照
        when (tabInfo.tabType) {
            0 -> {
            }
            1 -> {
                if (CameraChecker.canCapture(this)) {
                    val file = FileUtil.createVideoFile(this)
                    CameraFileManager.cameraFile = file
                    MvCameraItem.startCapture(this, MediaStore.ACTION_VIDEO_CAPTURE, file, true)

                }
                return
            }
            2 -> {
            }
            else -> return
        }
        // Image capture passes no target file, so cameraFile keeps whatever value it had before.
        if (CameraChecker.canCapture(this)) {
            MvCameraItem.startCapture(this, MediaStore.ACTION_IMAGE_CAPTURE, null, true)
        }
    }


    /**
     * In every other case, including a null presenter, a camera tap routed through cameraTask ends
     * here without starting a capture.
     */
    private fun launchCaptureOnUi() {
        if (!isFinishing && !isDestroyed) { //页面未销毁
            if (galleryPresenter?.isMultiSelectMode() == true) {   //已经是多选模式
                launchCapture()
                return
            }
        }
    }

    override fun onMediaDataAttached(data: GalleryDataServer) {
        super.onMediaDataAttached(data)
        // A null bucket list is passed on as empty, so the presenter always receives a list.
        galleryPresenter?.showBuckets(mDataBuckets ?: emptyList())
    }

    override fun onIntentReceived(rtIntent: Intent) {
        // The selection is saved to the recent list before the screen closes with rtIntent as its
        // OK result.
        saveToRecent()
        setResult(RESULT_OK, rtIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // galleryType is first read here, before super.onCreate, so its lazy value comes from the
        // launching intent and stays cached from then on.
        Logger2.debug("GalleryActivity", "type $galleryType")
        super.onCreate(savedInstanceState)
        GalleryVideoUtil.isAlbumOpen = DiversionFilmoraBean.isAlbumOpen()
        // Restores the selection map that onSaveInstanceState stores under the same key; the key
        // is absent when nothing was selected.
        if (savedInstanceState != null && savedInstanceState.containsKey("gallery_mv_activity:selected_photos")) {
            val selectedTitles = savedInstanceState.getSerializable("gallery_mv_activity:selected_photos")
            if (selectedTitles != null) {
                mSelectPhotoMap.putAll(selectedTitles as HashMap<Int, Int>)
            }
        }

        PerformanceTracer.clearTraces()
        // The presenter is created after the selection map is restored, with galleryType 0 passed
        // as its boolean flag.
        galleryPresenter = GalleryAiPhoto(this, savedInstanceState, this, galleryType == 0)
    }

    override fun onResume() {
        super.onResume()
        galleryPresenter?.onResume()
        // Events fire only once a presenter exists. AI-tool templates are checked first, then
        // AI-video categories (a missing template counts as category 0), and otherwise the general
        // album event is sent, where import_number is "1" in preview mode and "1+" otherwise.
        galleryPresenter?.let {
            if (templateItem != null && templateItem!!.isAiTool()) {
                Analytics.eventMap("tools_album_show", mapOf("templates" to getTemplateTag()))
            } else if (isAiVideo(templateItem?.category ?: 0)) {
                Analytics.eventMap("aivideo_album_show", mapOf("templates" to getTemplateTag()))
            } else {
                val map = mutableMapOf<String, String?>(
                    "import_number" to if (it.isPreviewMode()) "1" else "1+",
                    "domain" to ServerRequestManager.networkHost,
                    "from" to fromValue,
                    "type" to categoryType
                )
                Analytics.eventMap("album_show", map)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        galleryPresenter?.onPause()
    }

    override fun onPortraitFaceLoading(loading: Boolean, useDialog: Boolean) {
        super.onPortraitFaceLoading(loading, useDialog)
        // With useDialog set, the loading dialog is toggled here; without it, the state is
        // forwarded to the presenter with useDialog false.
        if (useDialog) {
            if (loading) {
                showLoadingDialog()
            } else {
                hideLoadingDialog()
            }
        } else {
            galleryPresenter?.onPortraitFaceLoading(loading, false)
        }
    }

    override fun onRestoreInstanceStateLogic(state: Bundle) {
        super.onRestoreInstanceStateLogic(state)
        // Copies the saved entry type and source back into the intent, so initControls and any
        // lazy property not yet read take the saved values.
        if (state.containsKey("key_gallery_opt")) {
            intent.putExtra("key_gallery_opt", state.getInt("key_gallery_opt"))
            intent.putExtra("key_extra_from", state.getString("key_extra_from", defaultFrom))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("key_gallery_opt", galleryType)
        // The map is written only when it has entries, copied into a HashMap so it can be stored
        // as Serializable and cast back to a HashMap in onCreate.
        if (mSelectPhotoMap != null && !mSelectPhotoMap.isEmpty()) {
            outState.putSerializable(
                "gallery_mv_activity:selected_photos",
                HashMap(mSelectPhotoMap)
            )
        }
        outState.putString("key_extra_from", fromValue)
        // The presenter writes its own state into the same bundle after the activity's keys.
        galleryPresenter?.onSaveInstanceState(outState)
    }

    private fun dismissLoadingDialogOnUi() {
        // Dismisses only a dialog that exists, is attached to a window and is showing, and only
        // while the activity is not destroyed; errors from dismiss are swallowed.
        if (loadingDialog != null && !isActivityDestroyed() && loadingDialog?.window != null && loadingDialog!!.isShowing) {
            try {
                loadingDialog?.dismiss()
                loadingView?.cancelAnimation()
            } catch (e: Exception) {
            }
        }
    }

    override fun hideLoadingDialog() {
        // Follows the same main-thread rule as showLoadingDialog.
        if (ThreadUtils.isMainThread()) {
            dismissLoadingDialogOnUi()
        } else {
            runOnUiThread { dismissLoadingDialogOnUi() }
        }
    }

    override fun onPickResult(info: PickResult) {
        saveToRecent()

        var data: Any? = info.info
        mutableMapOf("type" to categoryType)
        // A RouteBuilder is opened through the router and an Intent is started directly; any other
        // value only closes the screen, with setFinishAnim(false) set before finish.
        when (data) {
            is RouteBuilder -> {
                data.let { ARouterHelper.navigateOptional(it, this) }
            }
            is Intent -> {
                data.let { startActivity(it) }
            }
            else -> {

            }
        }
        setFinishAnim(false)
        finish()
    }

    private fun showLoadingDialogOnUi() {
        // Nothing is shown once the activity is destroyed.
        if (isActivityDestroyed()) return
        // The dialog is built once and reused, and it cannot be cancelled by the user, so it stays
        // up until hideLoadingDialog closes it.
        if (loadingDialog == null) {
            loadingDialog = Dialog(this, ThemeResources.loadingDialog2TranslucentTheme)
            loadingDialog?.setContentView(AiDetectResources.detectLoadingLayout)
            loadingView = loadingDialog?.findViewById(ViewIds.loadingAnimation)
            loadingDialog?.setCancelable(false)
        }
        try {
            loadingDialog?.show()
            loadingView?.playAnimation()
        } catch (e: Exception) {
        }
    }

    override fun showLoadingDialog() {
        // The dialog may only be built and touched on the main thread, so calls from other
        // threads are posted there.
        if (ThreadUtils.isMainThread()) {
            showLoadingDialogOnUi()
        } else {
            runOnUiThread { showLoadingDialogOnUi() }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK skip all handling here and go straight to super.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // For this code, the backToDetail extra closes the screen; otherwise the data goes
                // to jumpToEditPage. Either way, control then reaches setResultAndFinish below,
                // because this branch does not return.
                209714 -> {
                    galleryPresenter?.let {
                        if (data != null && data.getBooleanExtra("backToDetail", false)) {
                            finish()
                        } else {
                            jumpToEditPage(it, data)
                        }
                    }
                }
                // The file kept in CameraFileManager.cameraFile goes to the presenter if it
                // exists; otherwise a toast reports it missing. The early return skips both
                // setResultAndFinish and super.onActivityResult.
                9010 -> {
                    val cameraFile = CameraFileManager.cameraFile
                    if (cameraFile != null && cameraFile.exists()) {
                        galleryPresenter?.onImageSelected(cameraFile.path)
                    } else {
                        ToastUtils.show(applicationContext, getString(StringRes2.captureFileMissing))
                    }
                    return
                }
            }
            // Every other OK result is handed to the presenter together with its request code.
            galleryPresenter?.setResultAndFinish(requestCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun finish() {
        // After the base finish, every pending VideoClipTranscoder callback is cancelled and the
        // shared map is cleared. Then the presenter is finished and the tasks tagged
        // "destroyTrans" and "gallery_compress_media" are cancelled; the second tag is the one
        // CompressMediaTask uses.
        super.finish()

        val iMediaTranscoders = VideoClipTranscoder.callbacks
        val entries = iMediaTranscoders.entries

        for (entry in entries) {
            Logger2.info("GalleryActivity", "task@  finish iMediaTranscoders $entry")
            entry.key.cancel()
        }
        iMediaTranscoders.clear()
        galleryPresenter?.finish()
        TaskExecutor.cancel("destroyTrans")
        TaskExecutor.cancel("gallery_compress_media")
        // Entry type 0 turns off the finish animation and closes with the closeExit transition.
        if (galleryType == 0) {
            setFinishAnim(false)
            overrideCloseTransition(0, AnimResources.closeExit)
        }

    }


    override fun requestPathAsync(path: String, callback: (String) -> Unit) {
        // Compression runs on the executor, and the callback gets the compressed path, or the
        // original path if compression returned null.
        val task = CompressMediaTask(path, callback)
        TaskExecutor.execute(task)
    }

    companion object
}
