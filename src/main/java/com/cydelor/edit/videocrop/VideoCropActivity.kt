/*
 * Lets the user choose a start point and a crop frame for a video clip, then transcodes that
 * segment and region into a new file and returns it to the caller. onCreate reads the clip start,
 * duration, padding, template ratio and path from the launching intent, measures the video through
 * VideoContainer, and wires cropView, cropOverlay and timeLineLayout to report to one another.
 * Confirming shows a blocking loading dialog, runs doClip on the IO dispatcher, and handles the
 * transcoder's output path on the UI thread: a file is returned through setResultAndFinish, while
 * an empty result shows a toast and resets the crop. Cancel and back ask for confirmation only
 * when cropView reports changes.
 */
package com.cydelor.edit.videocrop

import android.app.Dialog
import android.content.Intent
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.cydelor.base.BaseEditActivity
import com.cydelor.base.executors.threadpool.ThreadPoolHelper
import com.cydelor.base.other.VideoClipTranscoder
import com.cydelor.base.util.overrideCloseTransition
import com.cydelor.base.view.showConfirmDialog
import com.cydelor.common.utils.Logger2
import com.cydelor.edit.DialogStyleRes
import com.cydelor.edit.EditAnimRes
import com.cydelor.edit.EditResourceIds
import com.cydelor.edit.LayoutRes
import com.cydelor.edit.StringRes2
import com.calnonex.component.base.ComponentBaseConfig
import databinding.VideoCropBinding
import toast.ToastUtils
import media.VideoThumbnails
import category.CategoryUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import immersion.ImmersionCallback

class VideoCropActivity : BaseEditActivity(), ImmersionCallback {

    /**
     * The full frame in normalized coordinates; doClip compares the crop view's thumbnail area
     * against it to decide whether the output size must shrink to the crop.
     */
    private val clipArea = RectF(0f, 0f, 1f, 1f)

    /**
     * Taken from the intent, defaulting to 0; onSureClick narrows it to Int with toInt before
     * passing it to doClip.
     */
    private var clipDuration: Long = 0

    private var clipPath: String? = null

    /**
     * Holds either "1:1" or "9:16", set in onCreate and read each time the overlay asks for its
     * crop rectangle.
     */
    private var ratio: String? = null

    private var loadingDialog: Dialog? = null

    private var loadingView: LottieAnimationView? = null

    /**
     * Filled in place from the intent extra rather than replaced, so the val keeps the same
     * object.
     */
    private val clipPadding: PointF = PointF()

    private lateinit var mVideoContainer: VideoContainer

    private lateinit var binding: VideoCropBinding

    /**
     * The dialog is built once and reused on later calls; it is not cancelable, so it stays up
     * until hideLoading. Showing is skipped once the activity is finishing or destroyed, so no
     * window is added to a dead activity.
     */
    fun showLoading() {
        if (loadingDialog == null) {
            loadingDialog = Dialog(this, DialogStyleRes.loadingTheme).apply {
                setContentView(LayoutRes.loadingLayout)
                loadingView = findViewById(EditResourceIds.loadingAnimation)
                setCancelable(false)
            }
        }
        if (!isFinishing && !isDestroyed) {
            loadingDialog?.show()
            loadingView?.playAnimation()
        }
    }

    /**
     * Does nothing unless the dialog exists, has a window, is showing and the activity is still
     * alive.
     */
    private fun hideLoading() {
        if (loadingDialog != null && !isFinishing && !isDestroyed && loadingDialog?.window != null && loadingDialog!!.isShowing) {
            loadingDialog?.dismiss()
            loadingView?.cancelAnimation()
        }
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish, so the named pool is shut down on every exit path that goes
        // through finish.
        ThreadPoolHelper.shutdown("destroyTrans")
    }

    override fun pagePath(): String {
        return "/edit/combineclip"
    }

    /**
     * The default fullscreen state for this screen is mapped to the hidden state.
     */
    override fun fullscreenDefaultShowState() {
        super.fullscreenImplyHideState()
    }

    /**
     * With no changes the default back handling closes the screen; with changes finish only runs
     * from the confirmation dialog's callback.
     */
    override fun onBackPressed() {
        if (binding.cropView.hasChanged()) {
            showConfirmDialog(this) {
                finish()
                overrideCloseTransition(
                    this@VideoCropActivity,
                    EditAnimRes.closeEnterAnim,
                    EditAnimRes.closeExitAnim
                )
            }
        } else {
            super.onBackPressed()
            overrideCloseTransition(
                this@VideoCropActivity,
                EditAnimRes.closeEnterAnim,
                EditAnimRes.closeExitAnim
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = VideoCropBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val statusBarHeightNotch: Int = getStatusBarHeightNotch()
        // The status bar spacer is resized only when no height is cached or the current
        // notch-aware height differs from the cached one.
        if (null == CategoryUtils.cachedStatusBarHeight || statusBarHeightNotch != CategoryUtils.cachedStatusBarHeight
        ) {
            binding.statusBarView.layoutParams.height = getStatusBarHeightNotch()
        }
        // Missing long extras fall back to 0.
        val clipStart = intent.getLongExtra("key_clip_start", 0L)
        clipDuration = intent.getLongExtra("key_clip_duration", 0L)
        val clipRect = intent.getParcelableExtra<RectF>("key_clip_area")
        clipPath = intent.getStringExtra("key_clip_path")
        val mRatio = intent.getFloatExtra(
            "template_ratio", CategoryUtils.defaultTemplateRatio
        )
        // Only a ratio that isFloatEqual treats as 1.0 gives "1:1"; every other value, including
        // the default, gives "9:16".
        ratio = if (ComponentBaseConfig.isFloatEqual(mRatio, 1.0F)) {
            "1:1"
        } else {
            "9:16"
        }
        val padding = intent.getParcelableExtra<PointF>("key_clip_padding")
        // The padding extra is required: without it the !! throws and onCreate fails.
        clipPadding.set(padding!!)
        Logger2.d(TAG, "Video crop padding source=$clipPadding")

        mVideoContainer = VideoContainer(this, clipPath)
        var width = mVideoContainer.width()
        var height = mVideoContainer.height()
        val path = clipPath
        val duration = mVideoContainer.duration()
        val rotation = mVideoContainer.rotation()
        Logger2.d(
            TAG, "Video path=$path, duration=$duration, rotation=$rotation"
        )
        // A rotated video is displayed with width and height swapped
        if (mVideoContainer.rotation() % 180 != 0) {
            val temp = width
            width = height
            height = temp
        }
        binding.cropView.setVideoSize(width, height)
        binding.cropView.setVideoSource(clipPath)
        binding.cropView.setClipRange(clipStart, clipDuration)
        binding.cropView.setClipPadding(clipPadding)
        binding.toolbar.titleText.setText(StringRes2.cropTitle)
        binding.cropView.setClipArea(clipArea)
        // A 9:16 frame centered horizontally; for 1:1 a square centered inside it
        binding.cropOverlay.setVideoCropAreaProvider { availableWidth, availableHeight ->
            if ("1:1" == ratio) {
                // Integer math divides before multiplying, so the frame width is a truncated
                // multiple of 9. For a 1080x1600 area: frameWidth = 100 * 9 = 900, left = 90,
                // right = 990; for 1:1 the square is 900 wide with top = 350 and bottom = 1250.
                val frameWidth = availableHeight / 16 * 9
                val left = (availableWidth - frameWidth) / 2
                val right = availableWidth - left
                val size = right - left
                val top = (availableHeight - size) / 2
                val bottom = availableHeight - top
                Rect(left, top, right, bottom)
            } else {
                // Spans the full height; for a 1080x1600 area this gives left 90, right 990, top
                // 0, bottom 1600. If the area is narrower than frameWidth, left goes negative.
                val frameWidth = availableHeight / 16 * 9
                val left = (availableWidth - frameWidth) / 2
                val right = availableWidth - left
                Rect(left, 0, right, availableHeight)
            }
        }
        // Overlay events are delivered to cropView.
        binding.cropOverlay.setVideoOverlayCallback(binding.cropView)

        // cropView reports video status to the timeline, which in turn reports clip state, range
        // and play events back to cropView; bind comes last, once every listener is in place.
        binding.timeLineLayout.run {
            binding.cropView.setVideoStatusListener(this)
            setVideoClipStateListener(binding.cropView)
            setVideoClipRangeListener(binding.cropView)
            setVideoClipPlayListener(binding.cropView)
            bind(mVideoContainer, clipStart, clipDuration)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the video container, the crop view and the timeline after the base teardown.
        mVideoContainer.release()
        binding.cropView.release()
        binding.timeLineLayout.release()
    }

    override fun onPause() {
        super.onPause()
        // Playback follows the activity lifecycle: paused here and resumed in onResume.
        binding.cropView.pause()
    }

    override fun onResume() {
        super.onResume()
        binding.cropView.resume()
    }

    /**
     * Same confirmation rule as back, but the unchanged path calls finish directly with the close
     * transition.
     */
    fun onCancelClick(view: View) {
        if (binding.cropView.hasChanged()) {
            showConfirmDialog(this) {
                finish()
                overrideCloseTransition(
                    this@VideoCropActivity,
                    EditAnimRes.closeEnterAnim,
                    EditAnimRes.closeExitAnim
                )
            }
        } else {
            finish()
            overrideCloseTransition(
                this@VideoCropActivity,
                EditAnimRes.closeEnterAnim,
                EditAnimRes.closeExitAnim
            )
        }
    }

    /**
     * The loading dialog is shown before the work starts. doClip runs on the IO dispatcher and its
     * callback may arrive on any thread, so all UI work goes through runOnUiThread. A null or
     * empty path hides the dialog, shows a failure toast and resets the crop so the user can try
     * again. clipPath!! throws if the intent carried no path.
     */
    fun onSureClick(view: View) {
        showLoading()
        binding.cropView.onSureClicked()
        lifecycleScope.launch(Dispatchers.IO) {
            doClip(
                clipPath!!, binding.cropView.getClipStart(), clipDuration.toInt()
            ) { clipVideo ->
                if (TextUtils.isEmpty(clipVideo)) {
                    runOnUiThread {
                        hideLoading()
                        ToastUtils.showToast(this@VideoCropActivity, StringRes2.clipFailedMessage)
                        binding.cropView.resetClip()
                    }
                } else {
                    Logger2.i(
                        TAG,
                        "jdoe::clip, clip video $clipVideo."
                    )
                    runOnUiThread {
                        hideLoading()
                        setResultAndFinish(clipVideo!!)
                    }
                }
            }
        }
    }

    /**
     * Output size starts at the source size and is replaced by the compressed size when that
     * differs. When the crop differs from the full frame, each side becomes a crop fraction times
     * the compressed size; for example, a 720x1280 compressed size with area (0, 0.25, 1, 0.75)
     * gives 720x640.
     */
    private fun doClip(
        path: String, startTime: Long, duration: Int, callback: ((String?) -> Unit)?
    ) {
        var clipOutputPath: String? = CategoryUtils.getClipOutputPath(applicationContext, startTime, duration)
        val videoInfo = VideoThumbnails.getVideoInfo(this@VideoCropActivity, path)
        var clipWidth: Int
        var clipHeight: Int
        val originSize: Point = VideoThumbnails.getVideoSize(videoInfo)
        val compressSize: Point = VideoThumbnails.compressSize(originSize)
        clipWidth = originSize.x
        clipHeight = originSize.y
        if (compressSize != originSize) {
            clipWidth = compressSize.x
            clipHeight = compressSize.y
            VideoThumbnails.getVideoInfo(this@VideoCropActivity, clipOutputPath)
        }
        // RectF equality compares the four coordinates, so any moved edge counts as a crop.
        if (binding.cropView.getThumbnailClipArea() != clipArea) {
            Logger2.d("thumbnailClipArea", "thumbnailClipArea")
            val clipArea = RectF(
                binding.cropView.getThumbnailClipArea().left * compressSize.x,
                binding.cropView.getThumbnailClipArea().top * compressSize.y,
                binding.cropView.getThumbnailClipArea().right * compressSize.x,
                binding.cropView.getThumbnailClipArea().bottom * compressSize.y
            )
            // toInt truncates, so fractional pixel sizes are rounded down.
            clipWidth = (clipArea.right - clipArea.left).toInt()
            clipHeight = (clipArea.bottom - clipArea.top).toInt()
            Logger2.d(
                "thumbnailClipArea",
                "compressWidth:" + clipWidth + ",compressHeight:" + clipHeight
            )
        }

        // The transcoder gets the normalized crop area together with the computed pixel size, and
        // its callback turns an empty output path into null for the caller.
        VideoClipTranscoder
            .transcode(
                this@VideoCropActivity.applicationContext,
                path,
                clipOutputPath,
                mVideoContainer.duration(),
                startTime,
                clipWidth,
                clipHeight,
                duration,
                binding.cropView.getThumbnailClipArea()
            ) { outputPath ->
                clipOutputPath = outputPath

                if (TextUtils.isEmpty(outputPath)) {
                    callback?.invoke(null)
                } else {
                    callback?.invoke(clipOutputPath)
                }
            }
    }

    /**
     * The result reuses the keys the intent supplied as input, so the caller can reopen this
     * screen with the returned start, area and padding.
     */
    private fun setResultAndFinish(clipVideo: String) {
        val result = Intent()
        result.putExtra("key_clip_start", binding.cropView.getClipStart())
        result.putExtra("key_clip_area", binding.cropView.getClipArea())
        result.putExtra("key_clip_path", clipVideo)
        result.putExtra("key_clip_padding", binding.cropView.getClipPadding())
        Logger2.d(TAG, "Video crop padding result=" + binding.cropView.getClipPadding())
        setResult(RESULT_OK, result)
        // finish runs on the UI thread even if this method is called from elsewhere.
        runOnUiThread {
            finish()
            overrideCloseTransition(
                this@VideoCropActivity,
                EditAnimRes.closeEnterAnim,
                EditAnimRes.closeExitAnim
            )
        }
    }

    companion object {
        /**
         * Tag used by the log calls in this class.
         */
        val TAG = "VideoCropActivity"
    }
}
