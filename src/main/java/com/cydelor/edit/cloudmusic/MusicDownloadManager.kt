/*
 * Gets the music package for a MusicCateBean and reports the result to a DownloadListener by the
 * bean's id and position. download returns success at once when rootPath already exists. Otherwise
 * it copies packages whose packageUrl starts with "mv" (any case) from app assets, and downloads
 * every other package through ServerRequestManager as a 7z. DownloadCallback records the id in the
 * shared downloadingPaths map when a download starts and removes it on finish or failure, so a
 * repeat request for that id gets onExists.
 */
package com.cydelor.edit.cloudmusic

import android.util.Log
import com.cydelor.store.extension.model.DownLoadType
import com.cydelor.base.bean.MusicCateBean
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.base.util.FileUtil
import com.cydelor.base.util.UrlUtil
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.FileUtils2
import com.cydelor.mediabridgelib.util.CommonUtil
import download.FileWriteCallback
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class MusicDownloadManager private constructor() {
    /**
     * The copy has two steps: the asset named by packageUrl goes into a per-id folder under the
     * resource directory, and that folder is then copied to rootPath, which onSuccess reports. For
     * example, id "42" is staged in <resourceDir>/42.
     */
    private fun copyLocalPackage(mvTemplate: MusicCateBean, callback: DownloadListener?) {
        val application = AppContextHolder.getApplication()
        val copyDir = "${FileUtil.getResourceDir(application)}${File.separator}${mvTemplate.id}"
        val localAsset = mvTemplate.packageUrl
        FileUtils2.copyAssets(application, localAsset, copyDir)
        val targetPath = mvTemplate.rootPath
        val targetDir = File(targetPath)
        FileUtils2.copyDirectory(File(copyDir), targetDir)
        callback?.onSuccess(mvTemplate.id, mvTemplate.position, targetPath)
    }

    private fun startPackageDownload(mvTemplate: MusicCateBean, force: Boolean, callback: DownloadListener?) {
        // The network check runs before the in-progress check, so with no network even an id that
        // is already downloading gets onFailure, not onExists.
        if (!CommonUtil.isNetworkAvailable(AppContextHolder.getApplication())) {
            callback?.onFailure(mvTemplate.id, mvTemplate.position, "Network error")
            return
        }
        val downloadPath = mvTemplate.rootPath
        // An id counts as in progress only after the downloader has called onStart for it.
        if (isDownloading(mvTemplate.id)) {
            callback?.onExists(mvTemplate.id, mvTemplate.position, downloadPath)
            return
        }
        val url = UrlUtil.getFullUrl(mvTemplate.packageUrl)
        // Each request gets its own DownloadCallback, so its callbacks carry this bean's id and
        // position. On finish, onSuccess gets the downloader's localPath, not rootPath.
        ServerRequestManager.instance.beatCloudMusicDownload(mvTemplate.id, url, downloadPath, mvTemplate.packageSize, DownLoadType._7Z, DownloadCallback(mvTemplate, downloadPath, callback))
    }

    interface DownloadListener {
        fun onFailure(id: String?, position: Int, message: String?)
        fun onSuccess(id: String?, position: Int, path: String?)
        fun onExists(id: String?, position: Int, path: String?)
        fun onProgress(id: String?, position: Int, progress: Int)
        fun onStart(id: String?, position: Int)
    }

    private class DownloadCallback(
        val mvTemplate: MusicCateBean,
        val savePath: String?,
        private val callback: DownloadListener?
    ) : FileWriteCallback {
        override fun onFailure(msg: String?) {
            Log.d("DownloadManager", "onFailure: $msg")
            // Removing the entry lets a later download of the same id start again.
            downloadingPaths.remove(mvTemplate.id.orEmpty())
            callback?.onFailure(mvTemplate.id, mvTemplate.position, msg)
        }

        override fun onFinish(localPath: String?) {
            Log.d("DownloadManager", "onFinish: $localPath")
            downloadingPaths.remove(mvTemplate.id.orEmpty())
            callback?.onSuccess(mvTemplate.id, mvTemplate.position, localPath)
        }

        override fun onProgress(localPath: String?, progress: Int) {
            callback?.onProgress(mvTemplate.id, mvTemplate.position, progress)
        }

        override fun onStart() {
            Log.d("DownloadManager", "onStart")
            // A null id is stored under the empty-string key.
            downloadingPaths[mvTemplate.id.orEmpty()] = savePath!!
            callback?.onStart(mvTemplate.id, mvTemplate.position)
        }
    }

    companion object {

        fun getInstance(): MusicDownloadManager? {
            if (instance == null) {
                instance = MusicDownloadManager()
            }
            return instance
        }

        // download id -> target path of the downloads in progress
        private val downloadingPaths = ConcurrentHashMap<String, String>()
        private var instance: MusicDownloadManager? = null
    }

    private fun isDownloading(id: String?): Boolean {
        id ?: return false
        return downloadingPaths.containsKey(id)
    }

    /**
     * Returns true only for a non-null bean whose rootPath is set and exists on disk.
     */
    private fun isTemplateExist(mvTemplate: MusicCateBean?): Boolean {
        if (mvTemplate == null) {
            Log.d("DownloadManager", "isTemplateExist : mvTemplate is null and return null.")
            return false
        }
        val localPath = mvTemplate.rootPath
        if (localPath != null && FileUtils2.isFileExist(localPath)) {
            return true
        }
        return false
    }

    /**
     * A null bean gets onFailure with a null id and position -1, then is only logged.
     */
    fun download(mvTemplate: MusicCateBean?, callback: DownloadListener?) {
        if (mvTemplate == null) {
            callback?.onFailure(null,-1,"MvTemplate is null")
        }
        mvTemplate?.let {
            if (isTemplateExist(it)) {
                Log.d("DownloadManager", "download : mvTemplate is exist and return.")
                callback?.onSuccess(it.id, it.position, it.rootPath)
                return
            }
            // For example, "MV_Pop" lowercases to "mv_pop" and is copied from assets, while
            // "music/a.7z" is downloaded.
            if (it.packageUrl != null && it.packageUrl!!.lowercase(Locale.getDefault()).startsWith("mv")) {
                copyLocalPackage(it, callback)
            } else {
                startPackageDownload(it, false, callback)
            }
        }?:run {
            Log.d("DownloadManager", "download : mvTemplate is null and return.")
        }

    }
}
