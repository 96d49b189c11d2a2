/*
 * Writes a Retrofit download to a temporary file next to the target path and then extracts it as a
 * 7z archive into a folder named after the destination. Callers pass the File returned by
 * saveResponseToFile to unzipFile or extractZipFile. Each stage records a ResourceState for the
 * resource name: UN_ZIP, SAVE_ZIP_FAILED, ZIP_ING, ZIP_FAILED or ZIP_SUCCESS. Failures are also
 * reported through the download listener or the callbacks. One shared instance is reached through
 * getInstance.
 */
package com.cydelor.base.manager

import com.cydelor.base.other.ResourceState
import com.cydelor.common.utils.FileUtils2
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.SevenZUtils
import com.calnonex.component.base.component.res.IDownloadCallback
import com.calnonex.component.base.component.res.ResourceDownloadState
import okhttp3.ResponseBody
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class ZipFileManager private constructor() {

    companion object {
        private val instance = InstanceHolder.instance

        @JvmStatic
        fun getInstance(): ZipFileManager {
            return instance
        }
    }

    private val TAG = "VibeZipFileManager"

    /**
     * Holder object that creates the single ZipFileManager the companion hands out.
     */
    private object InstanceHolder {
        val instance = ZipFileManager()
    }

    fun saveResponseToFile(
        resName: String,
        response: retrofit2.Response<ResponseBody>,
        filePath: String,
        downloadListener: IDownloadCallback?,
    ): File? {
        val dstFile = File(filePath)
        val dstFileParentDir = dstFile.parent
        FileUtils2.makeDirs(dstFileParentDir)
        // For a filePath ending in abc.zip, the download lands in temp_abc.zip in the same
        // directory.
        val downZipFile = File(dstFileParentDir, "temp_${dstFile.name}");
        val responseBody = response.body()
        // A missing body is the only case that returns null; the listener gets SAVE_ZIP_FAILED,
        // but no resource state is set.
        if (responseBody == null) {
            downloadListener?.onFail(ResourceDownloadState.SAVE_ZIP_FAILED, "Save Zip FileNotFoundException : $resName")
            Logger2.log(TAG,"Start save Zip : $resName response.body() == null")
            return null
        }
        // contentLength is -1 when the size is unknown, so progress is only reported when length
        // is positive.
        val length = responseBody.contentLength();
        val inputStream: InputStream = responseBody.byteStream()
        var outputStream: OutputStream? = null
        try {
            Logger2.log(TAG,"Start save Zip : $resName")
            outputStream = FileOutputStream(downZipFile)
            val data = ByteArray(1024 * 4)
            var total: Long = 0
            var count = 0;
            while (inputStream.read(data).also { count = it } != -1) {
                total += count
                if( length > 0 && downloadListener != null ){
                    // Multiplying before dividing in Long keeps precision; 2048 bytes of 8192
                    // gives 2048*100/8192 = 25.
                    val progress = (total * 100 / length).toInt()
                    downloadListener.onProgress(progress)
                }
                outputStream.write(data, 0, count)
                Logger2.log(TAG,"save zip length: $count ")
            }
            // UN_ZIP marks the archive as fully saved and waiting for extraction.
            ResourceStateManager.instance.setResourceState(resName, ResourceState.UN_ZIP)
            Logger2.log(TAG,"Save Zip Success: $resName")
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            ResourceStateManager.instance.setResourceState(resName, ResourceState.SAVE_ZIP_FAILED)
            downloadListener?.onFail(ResourceDownloadState.SAVE_ZIP_FAILED, "Save Zip FileNotFoundException : $resName")
            Logger2.log(TAG,"Save Zip FileNotFoundException : $resName")
        } catch (e: IOException) {
            e.printStackTrace()
            ResourceStateManager.instance.setResourceState(resName, ResourceState.SAVE_ZIP_FAILED)
            downloadListener?.onFail(ResourceDownloadState.SAVE_ZIP_FAILED, "Save Zip IOException : $resName")
            Logger2.log(TAG,"Save Zip IOException : $resName")
        } finally {
            // Each stream closes in its own try, so a failure closing the output still lets the
            // input close.
            try {
                outputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                inputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // The temp file is returned even after a caught I/O error, so the resource state shows
        // whether saving succeeded.
        return downZipFile
    }


    fun unzipFile(
        resFileName: String,
        downTempFile: File,
        dstFile: File,
        sucessCallback:((String) -> Unit)?
    ) {
        // Same as extractZipFile with no failure callback.
        extractZipFile(resFileName,downTempFile, dstFile,sucessCallback, null)
    }

    /**
     * dstFile 为 zip解压后的文件，需要新建文件夹【dstFile.name】
     */
    fun extractZipFile(
        resFileName: String,
        downTempFile: File,
        dstFile: File,
        sucessCallback:((String) -> Unit)?,
        failedCallback:((String) -> Unit)?,
    ){
        Logger2.log(TAG, "downTempFile: $downTempFile")
        var downAndToDecompress = ResourceStateManager.instance
        downAndToDecompress.setResourceState(resFileName, ResourceState.ZIP_ING)
        val srcFilePath = downTempFile.absolutePath
        // File(parent, "/name") resolves under parent, so extraction targets a folder at dstFile's
        // own path.
        val path: String = "/" + dstFile.name
        val folder = File(dstFile.parent, path)
        Logger2.log(TAG, "unZpFile path: " + folder.absoluteFile)
        folder.mkdirs()

        Logger2.log(TAG, "unZpFile srcFilePath: $srcFilePath")

        // Only a result of 0 is treated as success by the branch below.
        val result = SevenZUtils.extract7z(srcFilePath, folder.absolutePath, false)
        Logger2.log(TAG, "Unzip result $result")
        //解压后删除源文件
        FileUtils2.deleteFile(downTempFile);
        if (result != 0) {
            Logger2.log(TAG, "UnZip failed: $resFileName")
            downAndToDecompress.setResourceState(resFileName, ResourceState.ZIP_FAILED)
            failedCallback?.invoke(resFileName)
        } else {
            // zip 内文件可能包含一个同名文件夹，或者只是所有的资源文件。这边默认都先取第一个文件夹，如果不存在直接下载为目标文件夹。
            val files = downTempFile.listFiles()
            // Takes the first entry listed in downTempFile when it has any, otherwise downTempFile
            // itself, and renames that entry to dstFile.
            val neededFolder = if (files.isNullOrEmpty() == true) downTempFile else files[0]
            Logger2.log(TAG, "Unzip downTempFile $neededFolder")
            // The boolean result of renameTo is not checked, so ZIP_SUCCESS is set either way.
            neededFolder.renameTo(dstFile)
            downAndToDecompress.setResourceState(resFileName, ResourceState.ZIP_SUCCESS)
            sucessCallback?.invoke(resFileName)
        }
    }
}
