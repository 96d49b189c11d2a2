/*
 * Fetches a promotion's picture archive, unpacks it under the app's files directory and reports
 * the picture folder to a Listener. startDownLoad runs on the IO dispatcher of the given scope and
 * takes one of three paths: a leftover temp zip is unpacked, an existing picture folder is
 * reported at once, or else the zip is downloaded, saved and unpacked. All paths come from the
 * promotion id under filesDir/promotion/, so zipFileOf, downloadUnzipFileOf and picturePathOf must
 * stay in step.
 */
package com.cydelor.home.promotion

import android.content.Context
import com.cydelor.base.manager.ResourceStateManager
import com.cydelor.base.manager.ZipFileManager
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.base.other.ResourceState
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.FileUtils2
import com.cydelor.common.utils.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

class BeatPromotionPicDownload(private val scope: CoroutineScope) {

    interface Listener {
        fun onSuccess(path: String)
        fun onFailure()
    }

    // -------- private methods -----------
    private fun zipFileOf(id: String): File {
        // For id "42" this gives filesDir/promotion/temp_42, so the archive never shares a name
        // with the unpacked folder filesDir/promotion/42.
        val zipPath = AppContextHolder.getAppContext().filesDir.absolutePath + "/promotion/"
        val tempPrefix = "temp_"
        val file = File(zipPath, tempPrefix + id)
        Logger2.i("jdoe", "zipPath = " + file.path)
        return file
    }

    private fun downloadUnzipFileOf(id: String): File {
        val zipPath = AppContextHolder.getAppContext().filesDir.absolutePath + "/promotion/"
        return File(zipPath, id)
    }

    private fun picturePathOf(id: String): String {
        val zipPath = AppContextHolder.getAppContext().filesDir.absolutePath + "/promotion/"
        // The picture folder lies inside the folder from downloadUnzipFileOf, so the archive must
        // hold a picture directory.
        return "${zipPath}${id}/picture"
    }

    /**
     * Each png is copied to temp.png in its own folder and renamed back over the original, so
     * files are handled one at a time.
     */
    private fun resavePictureFiles(id: String) {
        //目标path
        val picturePath = picturePathOf(id)
        val fromDir = File(picturePath)
        listPngFiles(fromDir).forEach { f ->
            //临时文件
            val temp = File(f.parent + "/temp.png")
            FileUtils2.copyFile(f, temp)
            //覆盖源文件
            temp.renameTo(f)
        }
    }

    private fun unZipFile(id: String, listener: Listener) {
        ZipFileManager.getInstance().extractZipFile(
            id,
            zipFileOf(id),
            downloadUnzipFileOf(id),
            {
                resavePictureFiles(id)
                // Success is reported only after the pngs have been rewritten.
                listener.onSuccess(picturePathOf(id))
            },
            {
                listener.onFailure()
            }
        )
    }

    /**
     * The name test matches ".png" anywhere, so "a.png.bak" is included; a missing or unreadable
     * folder gives an empty list.
     */
    fun listPngFiles(dir: File): List<File> {
        val list = ArrayList<File>()
        if (dir.isDirectory) {
            val files = dir.listFiles() ?: return list
            files.forEach { f ->
                if (f.isFile && f.name.contains(".png")) {
                    list.add(f)
                }
            }
        }
        return list
    }

    public fun startDownLoad(context: Context, promotionId: String, zipUrl: String, listener: Listener) {
        scope.launch(Dispatchers.IO) {
            //本地有zip resource，解压->保存png
            if (zipFileOf(promotionId).exists()) {
                unZipFile(promotionId, listener)
                return@launch
            }

            //本地已有图片 直接回调成功
            val picturePath = picturePathOf(promotionId)
            // Only existence is tested, so a partly filled picture folder still counts as success.
            if (FileUtils2.exists(picturePath)) {
                listener.onSuccess(picturePath)
                return@launch
            }

            //下载resource
            ServerRequestManager.instance.downloadZipResource(
                context,
                promotionId,
                zipUrl,
                { _, _, _ ->
                    listener.onFailure()
                },
                {
                    //回调写文件

                    scope.launch(Dispatchers.IO) {
                        // The zip is written as temp_<id> beside the path given, which is zipFileOf(id).
                        val f = ZipFileManager.getInstance().saveResponseToFile(
                            promotionId, it, downloadUnzipFileOf(promotionId).absolutePath, null
                        )
                        // Success also needs the state manager to report UN_ZIP for this id; any
                        // other state ends in onFailure.
                        if (f != null) {
                            //下载完成
                            if (ResourceStateManager.instance.getResourceState(promotionId) == ResourceState.UN_ZIP) {
                              unZipFile(promotionId, listener)
                            } else {
                                listener.onFailure()
                            }
                        } else { //写文件失败
                            listener.onFailure()
                        }
                    }

                })
        }
    }
}
