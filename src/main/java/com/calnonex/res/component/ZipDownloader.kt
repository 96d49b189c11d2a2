/*
 * Turns a downloaded resource package into a folder. downloadFile streams the response body into a
 * temp file and returns it, and that file then goes to unzipFile, which unpacks it with 7z and
 * deletes it. Both record the download's progress in ResourceStateManager: UN_ZIP after saving,
 * ZIP_ING while unpacking, and LOAD_FAILED or SAVE_ZIP_FAILED on failure; on success unzipFile
 * sets no state and leaves that to onSuccess. A single shared instance serves all callers.
 */
package com.calnonex.res.component

import android.content.Context
import com.calnonex.component.base.component.res.IDownloadCallback
import com.calnonex.component.base.component.res.ResourceDownloadState
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.SevenZUtils
import okhttp3.ResponseBody
import retrofit2.Response
import java.io.File
import java.io.IOException

/** Saves a downloaded resource package and unpacks it into its type folder. */
class ZipDownloader private constructor() {
    private val tag = "ZipDownloader"

    /**
     * Writes the answer's body to "temp_<resName>" beside downloadDir, reporting progress; the
     * file, or null (after onFail) when the answer has no body or the write fails.
     */
    fun downloadFile(
        context: Context, resName: String, response: Response<ResponseBody>, downloadDir: String,
        downloadUrl: String, callback: IDownloadCallback?
    ): File? {
        val states = ResourceStateManager.getInstance()
        val dir = File(downloadDir)
        // The temp name comes from the download folder's last part, not from resName: for
        // ".../5/font1" the file is ".../5/temp_font1".
        val tempFile = File(dir.parentFile, "temp_${dir.name}")
        val body = response.body()
        if (body == null) {
            states.setDownloadState(context, resName, ResourceDownloadState.LOAD_FAILED)
            callback?.onFail(ResourceDownloadState.LOAD_FAILED, "code = ${response.code()}: $downloadUrl")
            return null
        }
        return try {
            tempFile.parentFile?.mkdirs()
            // OkHttp gives -1 when the length is unknown, and then no progress is reported.
            val length = body.contentLength()
            body.byteStream().use { input ->
                tempFile.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var total = 0L
                    var count: Int
                    while (input.read(buffer).also { count = it } != -1) {
                        output.write(buffer, 0, count)
                        total += count
                        // The percentage is worked out in Long so large files don't overflow: 4096
                        // of 8192 bytes gives 50.
                        if (length > 0) callback?.onProgress((total * 100 / length).toInt())
                    }
                }
            }
            states.setDownloadState(context, resName, ResourceDownloadState.UN_ZIP)
            tempFile
        } catch (e: IOException) {
            // Only IOException is caught, and the partly written temp file is deleted.
            Logger2.log(tag, "save $resName failed: $e")
            tempFile.delete()
            states.setDownloadState(context, resName, ResourceDownloadState.SAVE_ZIP_FAILED)
            callback?.onFail(ResourceDownloadState.SAVE_ZIP_FAILED, e.toString())
            null
        }
    }

    /** Unpacks the package into dstDir and deletes it; onSuccess gets dstDir's path. */
    fun unzipFile(
        context: Context, resName: String, zipFile: File, dstDir: File,
        onFail: (ResourceDownloadState, String) -> Unit, onSuccess: (String) -> Unit
    ) {
        val states = ResourceStateManager.getInstance()
        states.setDownloadState(context, resName, ResourceDownloadState.ZIP_ING)
        dstDir.mkdirs()
        val result = SevenZUtils.extract7z(zipFile.absolutePath, dstDir.absolutePath, true)
        // The package is deleted whether or not the extraction succeeded, so a failure needs a new
        // download.
        zipFile.delete()
        // A result of 0 counts as success; any other value is a failure.
        if (result != 0) {
            states.setDownloadState(context, resName, ResourceDownloadState.LOAD_FAILED)
            onFail(ResourceDownloadState.LOAD_FAILED, "unzip $resName failed")
        } else {
            onSuccess(dstDir.absolutePath)
        }
    }

    companion object {
        private val instance = ZipDownloader()

        @JvmStatic
        fun getInstance(): ZipDownloader = instance
    }
}
