package com.melnetor.gallery

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cydelor.base.album.PhotoInfo
import com.melnetor.gallery.util.GalleryDamageDetect
import com.melnetor.gallery.util.GalleryFaceDetect
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * The media of the device as the gallery lists it: albums (buckets) read from MediaStore off the
 * main thread, handed to the listening screens on the main thread, and the face and damage checks
 * run over a list of them. [mediaMode] says what is read: 1 photos, 16 videos, 17 both.
 */
class GalleryDataServer private constructor(context: Context) {
    interface MediaUpdateListener {
        fun onMediaDataAttached(galleryDataServer: GalleryDataServer)
    }

    private val appContext = context.applicationContext
    private val clients = CopyOnWriteArrayList<MediaUpdateListener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val faceDetect by lazy { GalleryFaceDetect(appContext) }
    private val damageDetect by lazy { GalleryDamageDetect(appContext) }

    var mediaMode = 17

    /** The albums, the one of all media first; empty until the first load ends. */
    var dataBuckets: List<GalleryUtil.BucketInfo> = emptyList()
        private set

    /** The album of all media. */
    var customBucket: GalleryUtil.BucketInfo = GalleryUtil.BucketInfo()
        private set

    fun getBucket(bucketId: Int): GalleryUtil.BucketInfo? = dataBuckets.firstOrNull { it.bucket_id == bucketId }

    fun addClientListener(listener: MediaUpdateListener) {
        if (!clients.contains(listener)) clients.add(listener)
    }

    fun removeClient(listener: MediaUpdateListener) {
        clients.remove(listener)
    }

    fun removeAllClients() {
        clients.clear()
    }

    /** Reads the media again; the listening screens hear when it is done. */
    fun refreshData() {
        val mode = mediaMode
        loader.execute {
            val buckets = load(mode)
            mainHandler.post {
                customBucket = buckets.first()
                dataBuckets = buckets
                clients.forEach { it.onMediaDataAttached(this) }
            }
        }
    }

    private fun load(mode: Int): List<GalleryUtil.BucketInfo> {
        val bucketMap = LinkedHashMap<Int, GalleryUtil.BucketInfo?>()
        val all = GalleryUtil.BucketInfo()
        val list = ArrayList<GalleryUtil.BucketInfo>()
        if (mode and 1 != 0) {
            GalleryUtil.getPhotos(appContext, bucketMap, all).filterNotNullTo(list)
        } else {
            all.bucket_display_name = appContext.getString(com.cydelor.edit.StringRes.all_files_bucket_name)
            all.bucket_id = -0x1001
            list.add(all)
        }
        if (mode and 16 != 0) {
            GalleryUtil.getVideos(appContext, appContext.contentResolver, bucketMap, all)
            bucketMap.values.filterNotNull().filterNot { list.contains(it) }.forEach { list.add(it) }
            // Photos and videos of an album are shown newest first together.
            list.forEach { bucket -> bucket.innerItem?.sortByDescending { it.date_added } }
        }
        return list
    }

    fun doFaceDetect(list: List<PhotoInfo>, from: Int, count: Int, finish: () -> Unit, failed: () -> Unit) {
        faceDetect.detectFace(list, from, count, finish, failed)
    }

    fun doDamageDetect(list: List<PhotoInfo>, from: Int, count: Int, finish: () -> Unit, failed: () -> Unit) {
        damageDetect.detectDamage(list.drop(from).take(count), finish, failed)
    }

    /** The screen closes: the pending checks stop. */
    fun finish() {
        faceDetect.cancelTasks()
        damageDetect.cancelTasks()
    }

    companion object {
        private val loader = Executors.newSingleThreadExecutor()

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: GalleryDataServer? = null

        @JvmStatic
        fun getInstance(context: Context): GalleryDataServer =
            synchronized(this) {
                // A new application (a new process run) gets a server of its own.
                instance?.takeIf { it.appContext === context.applicationContext }
                    ?: GalleryDataServer(context).also { instance = it }
            }
    }
}
