/*
 * Records saved results in shared preferences and tells the media scanner about new files, using
 * the application context from a lazy field. saveStoryRecord creates a my_videos folder under
 * internal files and makes a JPEG thumbnail for .mp4 files. It then builds an MvClt record and
 * inserts it first in the JSON list stored under sp_face_ai_mystory_list, so the newest record
 * always comes first. The whole list is read, changed and written back in each call.
 */
package com.cydelor.base.view.aiface

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import media.VideoThumbnails
import com.cydelor.base.bean.MvClt
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.BitmapSaver
import app.json.JsonUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.PreferenceUtils
import java.io.File

@SuppressLint("StaticFieldLeak")
object AiFaceHelper {
    private val defaultPair = Pair<String?, Int>(null, 0)

    /**
     * Only the application context is held, so no Activity stays referenced by this object.
     */
    private val mContext by lazy {
        AppContextHolder.get().applicationContext
    }

    private fun getContext() = mContext

    private fun createDirectory(folder: String?) {
        folder ?: return
        File(folder).apply {
            if (!exists()) {
                mkdirs()
            }
        }
    }

    fun scanMediaFile(path: String?) {
        path ?: return
        val file = File(path)
        val uri = Uri.fromFile(file)
        val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
            data = uri
        }
        getContext().sendBroadcast(scanIntent)
    }

    fun saveMyStory(savePath: String, item: TemplateItem?) {
        // A null item gives a null group and the literal string "null" as templateId, because the
        // string template renders null that way.
        saveStoryRecord(savePath, item?.groupName, "${item?.resId}")
    }

    fun saveStoryRecord(savePath: String, templateGroup : String?, templateId : String?) {
        // The suffix check ignores case, so .MP4 also counts as a video; any other file is used as
        // its own thumbnail.
        val isVideo = savePath.endsWith(".mp4", true)
        val currentTime = System.currentTimeMillis()
        val thumbnailName = "${currentTime}_thumb.jpg"
        val savedFolder = "${getContext().filesDir.absolutePath}${File.separator}my_videos"
        createDirectory(savedFolder) // create own folder if needed
        var thumbnailPath: String? = null
        if (isVideo) {
            VideoThumbnails.getVideoThumbnail(
                getContext(), savePath
            )?.also {
                thumbnailPath = BitmapSaver.save(
                    it,
                    savedFolder,
                    thumbnailName,
                    null,
                    80,
                    Bitmap.CompressFormat.JPEG
                )
            }
        }
        val clt = MvClt().apply {
            path = savePath
            dateTime = currentTime
            category = 103
            // If the thumbnail wasn't saved, the path where it would have been written is still
            // recorded.
            thumb = if (isVideo) (thumbnailPath ?: "$savedFolder${File.separator}$thumbnailName") else savePath
        }
        Logger2.debug("Tools", "xbbo::debug save to database! path=${clt.thumb}")
        clt.templateGroup = templateGroup
        clt.templateId = templateId

        val cltList = arrayListOf<MvClt>()
        val json = PreferenceUtils.get(getContext(), "sp_face_ai_mystory_list", "") as String
        // An empty stored value, or a parse that returns null, starts an empty list, so only the
        // new record is written.
        if (json.isNotEmpty()) {
            JsonUtils.fromJsonList(json, MvClt::class.java)?.also {
                cltList.addAll(it)
            }
        }
        cltList.add(0, clt)
        JsonUtils.toJson(cltList)?.also {
            // If serialization gives null or an empty string, nothing is written and the stored
            // list stays as it was.
            if (it.isNotEmpty()) {
                PreferenceUtils.put(mContext, "sp_face_ai_mystory_list", it)
            }
        }
    }
}
