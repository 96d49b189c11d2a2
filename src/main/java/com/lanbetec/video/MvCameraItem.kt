/*
 * A fixed camera cell placed at grid position 0, whose tap runs a caller-supplied action. The
 * companion's startCapture launches the system camera on a FileProvider uri and records the target
 * file first.
 */
package com.lanbetec.video

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.FileProvider
import com.cydelor.base.album.PhotoInfo
import com.cydelor.base.util.FileUtil
import com.melnetor.gallery.version2.AbstractTypeItem
import ob.BaseViewHolder
import picture.editor.pictureeditor.pics.fx.R
import java.io.File

/**
 * The camera cell of the template gallery (first in the grid); a tap runs [clickAction].
 */
class MvCameraItem(private val activity: Activity, private val clickAction: Runnable?) : AbstractTypeItem() {

    override fun getViewType(): Int = VIEW_TYPE

    /**
     * The placeholder entry reports VIEW_TYPE, so it maps back to this cell's view type.
     */
    override fun createPhotoInfo(): PhotoInfo = object : PhotoInfo() {
        override fun getType(): Int = VIEW_TYPE
    }.apply { mName = ":MvCameraInfo" }

    override fun getPosition(): Int = 0

    override fun createViewHolder(ac: Activity, parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = LayoutInflater.from(ac).inflate(R.layout.gallery_camera_item, parent, false)
        // The cell is square at a quarter of the screen width; a 1080 px wide screen gives 270 px
        // cells.
        val size = parent.resources.displayMetrics.widthPixels / 4
        view.layoutParams = view.layoutParams.apply {
            width = size
            height = size
        }
        return object : BaseViewHolder(view) {
            override fun onBindViewHolder(photoInfo: PhotoInfo?, position: Int) {
                // With a null clickAction, taps do nothing.
                itemView.setOnClickListener { clickAction?.run() }
            }
        }
    }

    companion object {
        const val VIEW_TYPE = 17

        /** The request code the gallery reads a capture's file back with. */
        const val REQUEST_CAPTURE = 9010

        /**
         * Starts the system camera for [action] (photo or video), writing to [file] (a new photo
         * file when null), which CameraFileManager keeps for the result.
         */
        @JvmStatic
        fun startCapture(activity: Activity, action: String, file: File?, forResult: Boolean) {
            val target = file ?: FileUtil.createImageFile(activity)
            // The file is recorded before launching, so it stays set even when no camera app
            // starts.
            CameraFileManager.cameraFile = target
            try {
                val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", target)
                val intent = Intent(action).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // Without forResult, nothing comes back under REQUEST_CAPTURE.
                if (forResult) activity.startActivityForResult(intent, REQUEST_CAPTURE) else activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Log.e("MvCameraItem", "no camera app: $e")
            } catch (e: IllegalArgumentException) {
                Log.e("MvCameraItem", "capture file not shareable: $e")
            }
        }
    }
}
