/*
 * Binds one gallery grid cell for a photo or video: it makes the cell square, loads a thumbnail
 * with Glide, shows the video duration and selection marks, and handles taps. Photo load failures
 * go into a companion set shared by every holder, so later binds of the same Uri show the damaged
 * icon without loading again. Selection state is read from GalleryActivity's shared map on each
 * bind and again after a tap. A tap first checks the item, and only then sends a PhotoEvent
 * through GalleryCallback. A video is checked by the enable and loading flags set during bind. A
 * photo is checked by decoding only its image bounds off the main thread.
 */
package com.melnetor.gallery.viewholder

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import toast.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.melnetor.gallery.GalleryCallback
import com.melnetor.gallery.data.VideoInfo
import com.melnetor.gallery.messageevent.PhotoEvent
import com.melnetor.gallery.util.ClickBehaviorUtils
import com.melnetor.gallery.version2.GalleryActivity
import com.melnetor.gallery.version2.ILayoutAdapterParam
import com.melnetor.gallery.widget.PhotoView
import com.cydelor.base.album.PhotoInfo
import com.cydelor.common.utils.Logger2
import java.text.DecimalFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ob.BaseViewHolder
import com.cydelor.home.DrawableRes
import we.IdRes
import com.cydelor.edit.StringRes2
import xe.PhotoItemBinding

/**
 * The param object supplies the item width, Glide request options, the coroutine scope for taps,
 * the foreground flag and the type tag sent with each event.
 */
class PhotoViewHolder(binding: PhotoItemBinding, val param: ILayoutAdapterParam) : BaseViewHolder(binding.root) {
    var photoView: PhotoView
    var tvSelect: View

    var mVideoLayout: View  //视频
    var mTvDuration: TextView
    var mForegroundView: View
    /**
     * This runs on every bind of a recycled view, so each view flag set in one branch is reset in
     * the other. A null item returns early and leaves whatever the previous bind set in place.
     */
    override fun onBindViewHolder(photoInfo: PhotoInfo?, position: Int) {
        photoView.visibility = View.VISIBLE
        if (photoInfo == null) {
            return
        }
        // The click listener reads the item back from this tag, so its checks use the item most
        // recently bound to this view.
        photoView.setTag(IdRes.tag_photo_info, photoInfo)
        if (photoInfo is VideoInfo) {
            mVideoLayout.visibility = View.VISIBLE
            val videoInfo = photoInfo
            mTvDuration.text = getTime(videoInfo.getDuration())
            photoView.scaleType = ImageView.ScaleType.CENTER_CROP
            // Only the photo branch's shared listener adds Uris to errorUris, so a video Uri
            // matches here only if it was recorded by that listener.
            if(errorUris.contains(videoInfo.uri)) {
                Logger2.log(TAG, "This is damaged video file, failed directly!")
                videoInfo.setEnable(false)
                mTvDuration.visibility = View.GONE
                photoView.setImageResource(DrawableRes.ic_damaged)
            } else {
                mTvDuration.visibility = View.VISIBLE
                // Loading stays true until one of the listener callbacks below clears it; until
                // then a tap on this video is ignored.
                videoInfo.setLoading(true)
                Glide.with(itemView)
                    .asBitmap()
                    .load(videoInfo.getUri())
                    .apply(param.applyGlideRequestOptions(120))
                    .listener(object : RequestListener<Bitmap?> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Bitmap?>,
                            isFirstResource: Boolean
                        ): Boolean {
                            // A failed thumbnail disables the video, so a later tap shows the
                            // unavailable toast and goes no further.
                            videoInfo.setLoading(false)
                            videoInfo.setEnable(false)
                            // Returning false lets Glide carry on with its normal failure handling
                            // for the target.
                            return false
                        }

                        override fun onResourceReady(
                            resource: Bitmap,
                            model: Any,
                            target: Target<Bitmap?>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            videoInfo.setLoading(false)
                            videoInfo.setEnable(true)
                            // Returning false lets Glide place the bitmap into photoView itself.
                            return false
                        }
                    })
                    .into(photoView)
            }
        } else {
            mVideoLayout.visibility = View.GONE
            try {
                if(errorUris.contains(photoInfo.uri)) {
                    Logger2.log(TAG, "This is damaged photo file, failed directly!")
                    photoView.setImageResource(DrawableRes.ic_damaged)
                } else {
                    // Photos are never marked as loading, so on a tap only the bounds decode below
                    // decides whether they can be used.
                    photoInfo.setLoading(false)
                    Glide.with(itemView.context)
                        .asBitmap()
                        .load(photoInfo.uri)
                        .listener(mRequestListener)
                        .apply(param.applyGlideRequestOptions(120))
                        .into(photoView)
                }
            } catch (e: NullPointerException) { }
        }
        photoView.setSelect(false)
        // A match in the shared selection map shows the select mark and hides the dimming
        // foreground.
        if (checkPhotoInfo(photoInfo)) { //选中状态
            tvSelect.visibility = View.VISIBLE
            photoInfo.setSelected(true)
            mForegroundView.visibility = View.GONE
        } else {
            tvSelect.visibility = View.GONE
            photoInfo.setSelected(false)
            // For an unselected item, the foreground is shown only when param enables it.
            mForegroundView.visibility = if (!param.mEnableShowItemForeground) View.GONE else View.VISIBLE
        }
        photoView.setOnClickListener { v: View ->
            val clickedInfo: PhotoInfo? = v.getTag(IdRes.tag_photo_info) as PhotoInfo?
            if (null == clickedInfo) {
                return@setOnClickListener
            }
            // Repeated taps on the same _id are filtered out before any coroutine is launched.
            if(ClickBehaviorUtils.isDoubleClick(clickedInfo._id)) {
                return@setOnClickListener
            }

            // The checks suspend for disk access, so they run in the holder's UI scope and return
            // to it for the toasts and view updates.
            param.uiScope.launch {
                when {
                    clickedInfo.isVideo() -> {
                        if (!clickedInfo.isEnable()) {
                            ToastUtils.show(itemView.context, StringRes2.video_unavailable)
                            return@launch
                        }

                        if (clickedInfo.isLoading()) {
                            Log.e(TAG, "info.path=" + clickedInfo.getPath() + ",isLoading=" + clickedInfo.isLoading())
                            return@launch
                        }
                    }
                    else -> {
                        // inJustDecodeBounds makes BitmapFactory read only the header and fill
                        // outWidth and outHeight without allocating pixels.
                        val option = BitmapFactory.Options()
                        option.inJustDecodeBounds = true
                        withContext(Dispatchers.IO) {
                            when {
                                // From Android R onward the file is opened through the
                                // ContentResolver by its Uri; older versions read the _data path
                                // directly.
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                                    try {
                                        v.context.contentResolver.openFileDescriptor(photoInfo.getUri(), "r")?.use { pfd ->
                                            BitmapFactory.decodeFileDescriptor(pfd.fileDescriptor, null, option)
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                                else -> {
                                    BitmapFactory.decodeFile(photoInfo._data, option)
                                }
                            }
                        }

                        // outWidth stays non-positive when no header was decoded, for example when
                        // opening the descriptor throws and the exception is only printed.
                        if (option.outWidth <= 0) {
                            ToastUtils.show(itemView.context, StringRes2.image_unavailable)
                            return@launch
                        }
                    }
                }
                // The select mark is refreshed only while fewer items are selected than mMaxIndex;
                // the event below is sent either way.
                if (GalleryActivity.mSelectPhotoMap.size < GalleryActivity.mMaxIndex) {
                    if (checkPhotoInfo(photoInfo)) {
                        tvSelect.setVisibility(View.VISIBLE)
                    } else {
                        tvSelect.setVisibility(View.GONE)
                        photoInfo.setSelected(false)
                    }
                }
                // When no callback is registered, the event is dropped.
                GalleryCallback.callback?.onPhotoEvent(PhotoEvent(photoInfo, param.typeTag))
            }
        }
    }

    companion object {
        private const val TAG = "PhotoViewHolder"

        /**
         * This set lives in the companion, so all holders share it for the life of the process and
         * it only grows; a Uri added here is not loaded again.
         */
        private val errorUris : MutableSet<Uri> = mutableSetOf<Uri>()

        /**
         * One listener instance is reused by every photo load. It only records the model Uri of a
         * failed load and returns false, so Glide still handles the result.
         */
        private val mRequestListener: RequestListener<Bitmap?> = object : RequestListener<Bitmap?> {
            override fun onLoadFailed(
                glideException: GlideException?, model: Any?, target: Target<Bitmap?>, isFirstResource: Boolean
            ): Boolean {
                if (model is Uri) {
                    errorUris.add(model)
                }
                return false
            }

            override fun onResourceReady(
                resource: Bitmap,
                model: Any,
                target: Target<Bitmap?>,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                return false
            }
        }


        /**
         * Pads to two digits, so 5 becomes 05.
         */
        private val FORMAT = DecimalFormat("00")
        /**
         * Returns false when the map is null. Otherwise it returns true as soon as any map value
         * equals the item's _id; the keys are not checked.
         */
        internal fun checkPhotoInfo(photoInfo: PhotoInfo): Boolean {
            val mSelectPhotoMap = GalleryActivity.mSelectPhotoMap
            if (mSelectPhotoMap == null) {
                return false
            }
            val entries: Collection<Int> = mSelectPhotoMap.values
            for (position in entries) {
                if (position == photoInfo._id) {
                    return true
                }
            }
            return false
        }

        /**
         * Sub-second parts are truncated, and a zero seconds field is shown as 01. For example,
         * 500 ms gives 00:01, 60000 ms gives 01:01, and 3725000 ms gives seconds 5, minutes 2,
         * hour 1, which is 01:02:05.
         */
        private fun getTime(time: Long): String {
            val seconds = time / 1000 % 60
            val minutes = time / 1000 / 60 % 60
            val hour = (time / 1000 / 3600).toInt()
            val secondStr: String = FORMAT.format(if (seconds >= 1) seconds else 1)
            val minuteStr = FORMAT.format(minutes) + ":" + secondStr
            return if (hour > 0) {
                FORMAT.format(hour) + ":" + minuteStr
            } else {
                minuteStr
            }
        }
    }

    /**
     * Sets both sides of the cell to param.mPhotoItemWidth. This relies on the inflated root
     * already having layout params.
     */
    init {
        photoView = binding.photoview
        tvSelect = binding.tvSelect
        mVideoLayout = binding.videoLayout
        mTvDuration = binding.tvDuration
        mForegroundView = binding.foreground
        itemView.layoutParams = itemView.layoutParams.apply {
            width = param.mPhotoItemWidth
            height = param.mPhotoItemWidth
        }
    }
}
