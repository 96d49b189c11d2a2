/*
 * Applies an art-filter style to one photo and locks charged styles behind a subscription, a free
 * use or a rewarded video. onCreate decodes the source image and loads the style list from an
 * asset JSON, which also fills mArtChargeMap. A click on a style goes through onResourceChanged,
 * which shows a cached render, shows the lock overlay or starts doRender. Renders of locked styles
 * still run and are saved to the temp dir, so a later unlock only has to display the file recorded
 * in mRenderedBitmaps. mStatus, mPendingTask and mCancelledStyles keep clicks in order during a
 * render and drop results the user gave up on.
 */
package com.cydelor.editor.artfilter

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.Keep
import com.cydelor.common.ads.reward.AdController as VideoAdController
import com.cydelor.advanceditor.editbase.AppConfig
import com.cydelor.common.photoeditor.PhotoPathHelper
import analytics.Analytics
import com.cydelor.common.util.BitmapUtil
import com.cydelor.common.util.NetworkUtil
import com.cydelor.common.utils.ToastUtil
import json.JsonUtil
import com.cydelor.editor.EditBaseActivity
import com.cydelor.advanceditor.editbase.EditorConfig
import com.cydelor.editor.ResourceData
import com.cydelor.editor.view.SafeImageView
import com.cydelor.fxeditor.R
import com.cydelor.subscribe.SubscribeActivity
import com.cydelor.base.util.FileUtil
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ArtFilterActivity : EditBaseActivity() {

    /**
     * Lifecycle of the current render: IDLE is set whenever a click runs, RENDERING only by
     * doRender, and RENDERED after a render finishes or is cancelled.
     */
    enum class Status {
        IDLE,
        RENDERING,
        RENDERED
    }

    /**
     * Created in initViews, which must run before onCreate's coroutine and before any click or
     * render touches it.
     */
    private lateinit var mRenderView: ArtFilterRenderView
    private var mOverlay: ArtFilterOverlay? = null
    private var mBottomMaskAdded = false
    private var mPause = false
    /**
     * Holds at most one deferred click; it is cleared before it runs, so a click that starts a new
     * render can queue a fresh one.
     */
    private var mPendingTask: Runnable? = null
    private var mCurrentSource: ResourceData? = null
    private var mCurrentIndex = -1
    /**
     * Style path to the file of its saved render, so switching back to a style or unlocking it
     * later skips re-rendering.
     */
    private val mRenderedBitmaps: MutableMap<String, String> = mutableMapOf()
    /**
     * Style path to whether it is still locked; set to false for every style when subscribed at
     * load time, and per style or all at once on unlock.
     */
    private val mArtChargeMap: MutableMap<String, Boolean> = mutableMapOf()
    private var mStatus = Status.IDLE
    private val mScope = MainScope()
    /**
     * Styles whose in-flight render result must be discarded; each entry is removed once
     * cancelRenderFor consumes it.
     */
    private val mCancelledStyles: MutableSet<String> = mutableSetOf()
    /**
     * When false, a render runs silently behind the lock overlay: no loading dialog and no failure
     * toast.
     */
    private var mUnlocked = false
    /**
     * Per-style strength chosen with the seek bar; a style seen for the first time starts at 100.
     */
    private val mFilterStrength: MutableMap<String, Int> = mutableMapOf()
    private var mBlurredBitmap : Bitmap? = null

    @Keep
    private data class Filter(
        val engine: String,
        val style: String,
        val shortStyle: String,
        val previewUrl: String,
        val charge: Boolean,
    )

    /**
     * Root of the config JSON; only d, the list of styles, is read by loadFilterList.
     */
    @Keep
    private data class ArtFilter(val c: Int, val m: Any?, val d: List<Filter>, val t: Long)

    override fun initViews() {
        super.initViews()
        bottomAdapter.applyItemLayout(R.layout.edit_resource_item_no_name)
        mRenderView = ArtFilterRenderView(this).apply {
            // Fires from the render view; the seek bar is shown only when the style is unlocked,
            // restoring the strength last used for the current style.
            setArtFilterRenderListener {
                if (mUnlocked) {
                    val progress = mFilterStrength.getOrPut(mCurrentSource!!.path!!) { 100 }
                    seekBar.setProgress(progress, false)
                    seekBar.visibility = View.VISIBLE
                }
            }
        }
        displayContainer.addView(mRenderView)
        overlayContainer.background = null
        setLabel(getString(R.string.str_title_art_filter))
    }

    /**
     * Reports the current style's lock flag from mArtChargeMap; with no source or an empty path
     * (the original image) it falls back to the base class.
     */
    override fun isVip(): Boolean {
        if (mCurrentSource != null && !TextUtils.isEmpty(mCurrentSource!!.path)) {
            return mArtChargeMap[mCurrentSource!!.path!!]!!
        }
        return super.isVip()
    }

    /**
     * Any rendered bitmap held by the render view counts as an unsaved edit.
     */
    override fun hasUnsavedChanges(): Boolean {
        return mRenderView.hasRenderedBitmap()
    }

    /**
     * While comparing, the rendered layer is hidden so the original shows through.
     */
    override fun onCompareChanged(compare: Boolean) {
        super.onCompareChanged(compare)
        mRenderView.setRenderHidden(compare)
    }

    /**
     * The strength is applied at once and stored under the style path, so returning to the style
     * restores it through the render listener; the empty path of the original image is not stored.
     */
    override fun onSeekProgress(progress: Int) {
        mRenderView.setArtFilterStrength(progress)
        mCurrentSource?.path?.takeUnless {
            it.isEmpty()
        }?.let {
            mFilterStrength[it] = progress
        }
    }

    /**
     * A visible overlay means the style is still locked, so saving is refused; otherwise the
     * bitmap is written on the IO dispatcher and the result is handed back on the UI thread.
     */
    override fun proceedAfterAd() {
        if (overlayContainer.visibility == View.VISIBLE) {
            return
        }
        showLoading()
        mScope.launch(Dispatchers.IO) {
            val bitmap = mRenderView.renderedBitmap
            val result = saveBitmap(bitmap)
            runOnUiThread {
                dismissLoading()
                onImageSaved(result)
            }
        }
        Analytics.logParamEvent(
            applicationContext,
            "edit_artistic_save",
            "templateid",
            bottomAdapter.currentTemplateId()
        )
    }

    override fun onResourceChanged(position: Int, data: ResourceData): Boolean {
        Log.d(TAG, "xbbo::on resource click, path=${data.path}")
        Analytics.logParamEvent(
            applicationContext,
            "edit_artistic_template",
            "templateid",
            data.getTemplateId()
        )

        // All state changes for a click live in this runnable, so they can be deferred unchanged
        // when a render is running.
        val runnable = Runnable {
            mStatus = Status.IDLE
            mCurrentSource = data
            mCurrentIndex = position
            seekBar.visibility = View.INVISIBLE
            mRenderView.setArtFilterStrength(100)
            val charge = mArtChargeMap[data.path] == true
            // A locked style hides the save button until it is unlocked through the overlay.
            saveButton.visibility = if (charge) View.GONE else View.VISIBLE
            updateSaveIcon()
            // An empty path stands for the original image, so no rendering is needed.
            if (data.path.isNullOrEmpty()) {
                hideCompareView()
                mRenderView.showOriginalImage()
            } else {
                val bitmapPath = mRenderedBitmaps[data.path]
                Log.d(
                    TAG,
                    "xbbo::bitmap path=$bitmapPath, mArtChargeMap[path]=${mArtChargeMap[bitmapPath]}"
                )
                // The cached file is reused only if the style is unlocked and the file still
                // exists; the temp dir is wiped in onCreate, so older entries may point at deleted
                // files.
                if (mArtChargeMap[data.path] == false && !bitmapPath.isNullOrEmpty() && File(
                        bitmapPath
                    ).exists()
                ) {
                    Log.d(TAG, "xbbo::bitmap already rendered")
                    hideCompareView()
                    mUnlocked = true
                    mRenderView.setRenderedBitmap(bitmapPath)
                } else if (mArtChargeMap[data.path] == true) {
                    showOverlay()
                } else {
                    mRenderView.showOriginalImage()
                    hideCompareView()
                    // Without a network the click ends here with status IDLE and no render
                    // started.
                    if (!NetworkUtil.isNetworkAvailable(this)) {
                        ToastUtil.show(this, R.string.common_network_error)
                        return@Runnable
                    }
                    mUnlocked = true
                    doRender()
                }
            }
        }
        // While a render is in progress, the click is held in mPendingTask and only runs once
        // the render finishes or is cancelled. A newer click replaces an older pending one.
        if (mStatus == Status.RENDERING) {
            // run the click once the current render has finished or been cancelled
            Log.d(TAG, "xbbo::resource is rendering, path=${data.path}")
            mPendingTask = runnable
            showLoading()
        } else {
            runnable.run()
        }
        return true
    }

    /**
     * Listener for the rewarded video started from onVideoAdClick; it is registered only when no
     * free use is left.
     */
    private val mAdListener2 by lazy {
        object : VideoAdController.AdListener2 {
            override fun onVideoAdLoadSuccess() {
                Log.d(TAG, "xbbo::onVideoAdLoadSuccess")
            }

            /**
             * Closing the ad during a render marks the current style as cancelled, so the
             * background render's result is recycled instead of shown.
             */
            override fun onAdClosed() {
                if (mStatus == Status.RENDERING) {
                    if (!mCurrentSource?.path.isNullOrEmpty()) {
                        mCancelledStyles.add(mCurrentSource!!.path!!)
                    }
                }
            }

            /**
             * Reward granted: the current style is unlocked, and the code either waits on the
             * running render with a loading dialog or shows the cached render.
             */
            override fun onRewardedAndClose() {
                Log.d(TAG, "xbbo::onRewardedAndClose")
                mUnlocked = true
                mArtChargeMap[mCurrentSource!!.path!!] = false
                saveButton.visibility = View.VISIBLE
                updateSaveIcon()
                hideCompareView()
                when (mStatus) {
                    Status.RENDERING -> showLoading()
                    else -> {
                        // When the render has finished, its saved file should be in
                        // mRenderedBitmaps; a missing entry means the render failed.
                        val path = mRenderedBitmaps[mCurrentSource?.path]
                        if (!path.isNullOrEmpty()) {
                            mRenderView.setRenderedBitmap(path)
                        } else {
                            ToastUtil.show(this@ArtFilterActivity, R.string.str_artfilter_load_failed)
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the subscription screen only; any non-OK result, whatever the request code, cancels
     * a render that is still running for the current style.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "xbbo::activity result. result=$resultCode, request=$requestCode")
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_SUBSCRIBE -> {
                    saveButton.visibility = View.VISIBLE
                    // A subscription unlocks every style, not just the current one.
                    for (art in mArtChargeMap) {
                        art.setValue(false)
                    }
                    updateSaveIcon()
                    mUnlocked = true
                    hideCompareView()
                    // IDLE needs no work here: nothing was rendered yet for the current click.
                    when (mStatus) {
                        Status.RENDERING -> {
                            showLoading()
                        }
                        Status.RENDERED -> {
                            val path = mRenderedBitmaps[mCurrentSource?.path]
                            if (!path.isNullOrEmpty()) {
                                mRenderView.setRenderedBitmap(path)
                            } else {
                                ToastUtil.show(this, R.string.str_artfilter_load_failed)
                            }
                        }
                        else -> {}
                    }
                }
            }
        } else {
            when (mStatus) {
                Status.RENDERING -> {
                    val style = mCurrentSource?.path
                    if (!style.isNullOrEmpty()) {
                        mCancelledStyles.add(mCurrentSource!!.path!!)
                    }
                }
                else -> {}
            }
        }
    }

    private val mOverlayListener by lazy {
        object : ArtFilterOverlay.Listener {
            /**
             * The subscription screen opens at once while the style renders silently (mUnlocked
             * false) behind it, so the result can be shown as soon as the user returns subscribed.
             */
            override fun onSubscribeClick() {
                Log.d(TAG, "xbbo::onPremium. mPause=$mPause")
                val intent = Intent(this@ArtFilterActivity, SubscribeActivity::class.java)
                startActivityForResult(intent, REQUEST_CODE_SUBSCRIBE)

                val bitmapPath = mRenderedBitmaps[mCurrentSource!!.path]
                Log.d(
                    TAG,
                    "xbbo::bitmap path=$bitmapPath"
                )
                if (!bitmapPath.isNullOrEmpty() && File(bitmapPath).exists()) {
                    Log.d(TAG, "xbbo::this bitmap already rendered!")
                } else {
                    mUnlocked = false
                    doRender()
                }
            }

            /**
             * With a free use left, the style unlocks at once and renders with a loading dialog;
             * otherwise a rewarded video is shown and the render runs silently until the ad
             * listener unlocks it.
             */
            override fun onVideoAdClick() {
                Log.d(TAG, "xbbo::free click!")
                var unlocked = false
                if (VideoAdController.getInstance().getFreeCount() <= 0) {
                    // no free use left: unlock through a video ad
                    VideoAdController.getInstance().setAdListener(mAdListener2)
                    VideoAdController.getInstance().showAd(
                        null,
                        loadingDialog,
                        0
                    )
                } else {
                    unlocked = true
                    VideoAdController.getInstance().consumeFreeCount()
                    mArtChargeMap[mCurrentSource!!.path!!] = false
                    saveButton.visibility = View.VISIBLE
                    updateSaveIcon()
                    hideCompareView()
                }

                // Both routes skip rendering when a saved file for this style already exists.
                val bitmapPath = mRenderedBitmaps[mCurrentSource!!.path]
                Log.d(TAG, "xbbo::bitmap path=$bitmapPath")
                if (!bitmapPath.isNullOrEmpty() && File(bitmapPath).exists()) {
                    Log.d(TAG, "xbbo::this bitmap already rendered!")
                } else {
                    mUnlocked = unlocked
                    doRender()
                }
            }

        }
    }

    /**
     * The base class restores state after onCreate, so this sets the source before the filter list
     * has loaded; onCreate's coroutine sets it again from the same bundle.
     */
    override fun onRestoreInstanceState(bundle: Bundle) {
        super.onRestoreInstanceState(bundle)
        Log.d(TAG, "xbbo::restore state!")
        mCurrentSource = bundle.getParcelable(KEY_CURRENT_SOURCE)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.d(TAG, "xbbo::save state!")
        // The index is saved only alongside a source; with no source onCreate falls back to index
        // 0.
        mCurrentSource?.let {
            outState.putParcelable(KEY_CURRENT_SOURCE, it)
            outState.putInt(KEY_CURRENT_INDEX, mCurrentIndex)
        }
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // The temp dir is cleared and the style list parsed on the IO dispatcher while the source
        // bitmap decodes on the main thread; the list is applied only after both are done.
        mScope.launch {
            val obj: Deferred<List<ResourceData>?> =
                async(Dispatchers.IO) {
                    FileUtil.deleteFile(File(PhotoPathHelper.getTempDir(this@ArtFilterActivity)))
                    loadFilterList()
                }
            loadSourceBitmap()
            val source = obj.await()
            // A null list means the config JSON could not be parsed, and the bottom list stays
            // empty; isFinishing covers loadSourceBitmap having called finish on a decode failure.
            if (source != null && !isFinishing) {
                mCurrentSource = saved?.getParcelable(KEY_CURRENT_SOURCE)
                bottomAdapter.selectItem(saved?.getInt(KEY_CURRENT_INDEX) ?: 0)
                bottomAdapter.updateData(source, false)
            }
        }
    }

    override fun onDestroy() {
        // The scope is cancelled before the render view is released, so no pending coroutine
        // touches a released view.
        mScope.cancel()
        super.onDestroy()
        mRenderView.release()
        mRenderedBitmaps.clear()
    }

    override fun onResume() {
        super.onResume()
        VideoAdController.getInstance().bindActivity(this)
        mPause = false
        Analytics.logEvent(applicationContext, "edit_artistic_onresume")
    }

    override fun onPause() {
        super.onPause()
        mPause = true
    }

    /**
     * Hides the lock overlay and brings back the compare control; used whenever a style becomes
     * viewable.
     */
    private fun hideCompareView() {
        overlayContainer.visibility = View.GONE
        compareView.visibility = View.VISIBLE
    }

    /**
     * Renders the current style by its path; both callbacks may see a result that a dismissed ad
     * or subscribe screen has asked to drop.
     */
    private fun doRender() {
        mStatus = Status.RENDERING
        mRenderView.renderArtFilter(mCurrentSource!!.path!!, object : ArtFilterRenderView.ArtFilterTaskCallback {
            override fun onRenderStart() {
                Log.d(TAG, "xbbo::before Render. mPause=$mPause")
                if (mUnlocked) {
                    showLoading()
                }
            }

            override fun onRenderFinished(style: String, bitmap: Bitmap?) {
                Log.d(TAG, "xbbo::render bitmap. bitmap=$bitmap")
                // First check covers a cancellation made while rendering.
                if (cancelRenderFor(style, bitmap)) return

                // check the rendered bitmap's validity
                val invalid = isBitmapInvalid(bitmap)

                mScope.launch {
                    // save the rendered bitmap off the main thread
                    val path = if (invalid) null else {
                        // The bitmap is saved even for a locked style, so an unlock later can
                        // reuse the file.
                        val job = async(Dispatchers.IO) {
                            saveRenderedBitmap(bitmap!!, style)
                        }
                        job.await()
                    }

                    // check again after the save
                    if (cancelRenderFor(style, bitmap)) return@launch

                    dismissLoading()

                    Log.d(TAG, "xbbo::after render, bitmap saved to =$path")
                    if (!path.isNullOrEmpty()) {
                        mRenderedBitmaps[mCurrentSource!!.path!!] = path
                    }

                    // A locked style's bitmap is still set on the view, where the visible overlay
                    // covers it.
                    if (!invalid) {
                        mRenderView.setRenderedBitmap(bitmap)
                    } else if (mUnlocked) {
                        ToastUtil.show(this@ArtFilterActivity, R.string.str_artfilter_load_failed)
                    }

                    // The queued click runs only after status leaves RENDERING, so it is not
                    // queued again.
                    mStatus = Status.RENDERED
                    val task = mPendingTask
                    mPendingTask = null
                    task?.run()
                }
            }
        })
    }

    /**
     * The path argument is the style key used in mCancelledStyles. A cancelled render is treated
     * as finished: its bitmap is recycled, the key is removed so a later render of the same style
     * is kept, and the queued click runs. Returns true when the caller must stop.
     */
    private fun cancelRenderFor(path: String, bitmap: Bitmap?): Boolean {
        if (mCancelledStyles.contains(path)) {
            bitmap?.recycle()
            mCancelledStyles.remove(path)
            dismissLoading()
            mStatus = Status.RENDERED
            Log.d(TAG, "xbbo::render cancelled,pending task=$mPendingTask")
            val task = mPendingTask
            mPendingTask = null
            task?.run()
            return true
        }
        return false
    }

    /**
     * Produces the blurred copy shown behind the lock overlay; a null result leaves that
     * background unchanged.
     */
    private fun blurBitmap(bitmap: Bitmap): Bitmap? {
        return ArtFilterProcessor.blur(bitmap, 0.25f, 40)
    }

    private fun isBitmapInvalid(bitmap: Bitmap?): Boolean {
        return bitmap == null || bitmap.isRecycled
    }

    /**
     * A non-empty "path" extra takes priority over the intent URI; both decode within the editor's
     * maximum size. A failed decode shows a toast and closes the activity.
     */
    private fun loadSourceBitmap() {
        val size = EditorConfig.getMaxImageSize()
        val uri = intent.data
        val path = intent.getStringExtra("path")
        val bitmap: Bitmap? = if (!TextUtils.isEmpty(path)) {
            BitmapUtil.decodeFromPath(path, size, size)
        } else {
            BitmapUtil.decodeFromUri(uri, this, size, size)
        }
        Log.d(TAG, "xbbo::load bitmap done. path=$path, bitmap=$bitmap")
        if (bitmap == null || bitmap.isRecycled) {
            Toast.makeText(this, R.string.edt_tst_load_failed, Toast.LENGTH_SHORT).show()
            finish()
        } else {
            mRenderView.setImage(bitmap)
            mBlurredBitmap = blurBitmap(bitmap)
            if (mBlurredBitmap != null && !mBlurredBitmap!!.isRecycled) {
                val imageView = overlayContainer.findViewById<SafeImageView>(R.id.iv_content_bg) as ImageView
                imageView.apply {
                    setImageDrawable(
                        BitmapDrawable(
                            this@ArtFilterActivity.resources,
                            mBlurredBitmap
                        )
                    )
                }
            }
        }
    }

    /**
     * Builds one ResourceData per style in file order, storing the style as the item path, and
     * fills mArtChargeMap with the lock flags used across the activity.
     */
    private fun loadFilterList(): MutableList<ResourceData>? {
        val json = FileUtil.readAssetText(this, "artfilter/config.json")
        val artFilter = JsonUtil.fromJson(json, ArtFilter::class.java)
        artFilter?.let {
            val data: MutableList<ResourceData> = mutableListOf()
            for (filter in it.d) {
                data.add(
                    ResourceData(
                        filter.previewUrl,
                        filter.style,
                        filter.charge,
                        filter.shortStyle
                    )
                )
                mArtChargeMap[filter.style] =
                    if (AppConfig.getInstance().isSubscribed()) false else filter.charge
            }
            return data
        }
        return null
    }

    /**
     * Writes a full-quality JPEG named style_<current millis>.jpg in the temp dir and returns its
     * path, or null when BitmapUtil.saveToFile fails; a failed createNewFile is only logged before
     * the save is attempted.
     */
    private fun saveRenderedBitmap(bitmap: Bitmap, style: String): String? {
        val dir = File(PhotoPathHelper.getTempDir(this))
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val output = File(dir, style + "_" + System.currentTimeMillis() + ".jpg")
        try {
            output.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return if (BitmapUtil.saveToFile(bitmap, output.absolutePath, 100)) {
            output.absolutePath
        } else {
            null
        }
    }

    /**
     * The mask and overlay views are created and added once, guarded by mBottomMaskAdded; later
     * calls only refresh the ad label and show the container.
     */
    private fun showOverlay() {
        if (overlayContainer.visibility == View.VISIBLE) {
            return
        }
        if (!mBottomMaskAdded) {
            mBottomMaskAdded = true
            val mask = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            mask.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            val imageView = ImageView(this)
            imageView.setImageResource(R.drawable.edit_artfilter_bottom_overlay)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            Log.d(TAG,"xbbo::showOverlay. add mask!")
            overlayContainer.addView(imageView, mask)
            val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            lp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL

            mOverlay = ArtFilterOverlay(this).apply {
                listener = mOverlayListener
            }
            Log.d(TAG,"xbbo::showOverlay. add overlay!")
            overlayContainer.addView(mOverlay, lp)
        }
        mOverlay!!.updateAdLabel()
        overlayContainer.visibility = View.VISIBLE
        compareView.visibility = View.INVISIBLE
    }

    companion object {
        private const val TAG = "ArtFilterActivity"
        private const val KEY_CURRENT_SOURCE = ":art_filter_current_source:"
        private const val KEY_CURRENT_INDEX = ":art_filter_current_index:"
        /**
         * Must match the request code checked in onActivityResult for the subscription result.
         */
        private const val REQUEST_CODE_SUBSCRIBE = 10004
    }

}
