/*
 * Tracks each named resource's download state and drives its download, unzip and post-processing.
 * ResourceStateManager is a process-wide singleton. It keeps a synchronized in-memory map of
 * ResourceState keyed by resource name, and mirrors state changes into ResourceStateStore for
 * persistence. loadZipFile and loadZipFileLimited request the zip from the server, write it with
 * ZipDownloader on a coroutine, and unzip it. They then rewrite font files or media files in
 * place, mark the resource ZIP_SUCCESS, and call onFinish with the resource path. Failures go to
 * the caller's IDownloadCallback.
 */
package com.calnonex.res.component

import android.content.Context
import android.util.Log
import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.component.res.IDownloadCallback
import com.calnonex.component.base.component.res.ResourceDownloadState
import com.calnonex.component.base.component.res.ResourceState
import com.calnonex.component.base.component.res.bean.ResType
import com.calnonex.res.component.request.ServerRequestManager
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Response
import com.calnonex.component.melleza.BitmapLoader
import com.cydelor.ai.util.FileUtils

class ResourceStateManager {

    private val tag = "ResourceStateManager"

    companion object {
        /**
         * The companion's instance is taken from SingletonHolder, so getInstance always returns
         * that one object.
         */
        private val instance = SingletonHolder.getInstance()
        fun getInstance(): ResourceStateManager {
            return instance
        }

        /**
         * This lives in the companion object, so all callers share one map whatever instance they
         * use. The synchronized wrapper guards single calls, but compound steps such as
         * check-then-get are not atomic.
         */
        private val stateMap: MutableMap<String, ResourceState> = Collections.synchronizedMap(mutableMapOf())

        /**
         * Returns the live map, not a copy, so callers' writes change what getDownloadState and
         * getResourceState see.
         */
        fun getStateMap(): MutableMap<String, ResourceState> {
            return stateMap
        }
    }

    private object SingletonHolder {
        private val instance = ResourceStateManager()
        fun getInstance(): ResourceStateManager {
            return instance
        }
    }

    /**
     * A null path returns after logging. Each .aac and .mp4 file found under the path is written
     * through FileUtils.copyFile to a temp file in its own directory. The temp file is then
     * renamed over the original. Files in the same directory reuse one temp name, so they must be
     * handled one after another as this loop does.
     */
    private fun decryptMediaFile(path: String?) {
        Log.d(tag, "decryptMediaFile path:$path")
        if (path == null) return

        // decrypt audio
        val aacList = mutableListOf<File>()
        FileUtils.collectAacFiles(File(path),aacList)
        for (it in aacList){
            val tempFile = File("${it.parent}/temp.aac")
            FileUtils.copyFile(it,tempFile)
            // The rename result is ignored here. For the mp4 loop below it is only logged.
            tempFile.renameTo(it)
        }

        // decrypt mp4
        val mp4List = mutableListOf<File>()
        FileUtils.collectMp4Files(File(path),mp4List)
        Logger2.d(tag,"mp4List size:${mp4List.size}")
       mp4List.forEach {
            val tempFile =  File("${it.parent}/temp.mp4")
            FileUtils.copyFile(it,tempFile)
            val ret = tempFile.renameTo(it)
            Logger2.d(tag,"${it.absolutePath},rename:${ret}")
        }
    }

    /**
     * rename font file
     */
    private fun renameFontFile(file: File, fontName: String) {
        // The temp file takes the font's name plus "temp.font". For resName "title" that gives
        // "title" + "temp.font" in the font file's directory, and it is then renamed over the
        // original file.
        val tempFile =  File("${file.parent}/${fontName}temp.font")
        FileUtils.copyFile(file,tempFile)
        val renameTo = tempFile.renameTo(file)
        Log.d(tag,"renameTo $tempFile,${renameTo}")
    }

    /**
     * The in-memory entry wins when present. Otherwise the record is read from ResourceStateStore,
     * but it is not put into stateMap, so getDownloadState still answers from memory only.
     */
    fun getResourceState(context: Context, resName: String): ResourceState? {
        return if (resName in stateMap.keys) {
            stateMap[resName]
        } else {
            ResourceStateStore.getInstance()
                .loadResourceState(context, resName)
        }
    }

    @Synchronized
    fun getDownloadState(fileName: String): ResourceDownloadState {
        // A name with no in-memory entry reports EMPTY, even if a persisted record exists.
        val downloadState = stateMap[fileName]?.state ?: ResourceDownloadState.EMPTY
        Log.d(tag, "ResourceState: ${downloadState}")
        return downloadState
    }

    fun loadZipFile(
        downloadUrl: String,
        unZipPath: String,
        resType: Int,
        context: Context,
        resName: String,
        downloadCallback: IDownloadCallback?
    ) {
        // onStart fires before the request is made. onFail or onFinish follow later from the
        // request and coroutine callbacks.
        downloadCallback?.onStart()
        ServerRequestManager.getManager().loadSingleTemplateViaServer(
            context,
            resName,
            downloadUrl,
            { errcode: ResourceDownloadState, errInfo: String ->
                setDownloadState(context, resName,errcode)
                // A request failure is saved as the resource's state before the caller hears of
                // it.
                downloadCallback?.onFail(errcode, errInfo)
            },
            { response: Response<ResponseBody> ->
                Log.d(tag, "Download Success Block")
                // GlobalScope is not tied to any caller lifecycle, so the download and unzip go on
                // even if the caller is gone.
                GlobalScope.launch {
                    // The download directory is basePath + resType + "/" + resName + "/". For
                    // example, "/base/" with type 3 and name "clip" gives "/base/3/clip/".
                    val downloadUnzipDir =
                        ResourcePaths.getBasePath() + "$resType" + "/" + "${resName}" + "/"
                    //download
                    val tempFile = ZipDownloader.getInstance().downloadFile(context, resName, response,
                            downloadUnzipDir, downloadUrl, downloadCallback)
                    Log.d(tag,"downTempFile===> $tempFile")
                    // Only a non-null temp file is unzipped. A null result ends this coroutine
                    // without calling onFinish.
                    if (tempFile != null) {
                        //unzip
                        ZipDownloader.getInstance().unzipFile(
                            context,
                            resName,
                            tempFile, File(unZipPath)
                            , { errCode, errMsg ->
                                downloadCallback?.onFail(errCode, errMsg)
                            },
                            { unZippedPath ->
                                Log.d(tag, "Unzip Success: $unZippedPath")
                                // A font returns a path with no trailing slash. Other types return
                                // the same path with one, e.g. "/base/3/clip" versus
                                // "/base/3/clip/".
                                val returnPath =
                                    if (resType == ResType.FONT.id) {
                                        ResourcePaths.getBasePath() + "${resType}" + "/" + "${resName}"
                                    } else {
                                        ResourcePaths.getBasePath() + "${resType}" + "/" + "${resName}" + "/"
                                    }

                                // The font branch scans the whole type directory, not the
                                // resource's own folder, and acts on files whose name before the
                                // last dot equals resName.
                                if (resType == ResType.FONT.id) {
                                    val unZipDir = File(ResourcePaths.getBasePath() + "${resType}")
                                    unZipDir.listFiles()?.forEach {
                                        // substringBeforeLast returns the whole name when there is
                                        // no dot, so "title.ttf" and "title" both match resName
                                        // "title".
                                        val fileName = it.name.substringBeforeLast(".")
                                        if (fileName == resName) {
                                            Log.d(
                                                tag,
                                                "handleFontFile: ${it.absoluteFile},$fileName,$resName"
                                            )
                                            renameFontFile(it, resName)
                                            if (it.absoluteFile.toString()
                                                    .contains(BitmapLoader.getFontDir())
                                            ) {
                                                // The name is added only when the file's absolute
                                                // path contains BitmapLoader's font directory.
                                                BitmapLoader.getFontList().add(resName)
                                            }
                                        }
                                    }
                                } else {
                                    //audio and video
                                    val path = ResourcePaths.getBasePath() + resType + File.separator + resName
                                    decryptMediaFile(path)
                                }
                                // State is set to ZIP_SUCCESS before onFinish, so a listener that
                                // queries state in onFinish sees the new value. An unzip failure
                                // above calls only onFail and leaves the state unchanged.
                                setDownloadState(context, resName, ResourceDownloadState.ZIP_SUCCESS)
                                downloadCallback?.onFinish(returnPath)
                            }
                        )
                    }
                }
            })
    }

    /**
     * This is the same flow as loadZipFile, but it goes through the limited server request. Its
     * work runs in a fresh IO-dispatcher scope created on each call rather than GlobalScope.
     */
    fun loadZipFileLimited(
        downloadUrl: String,
        unZipPath: String,
        resType: Int,
        context: Context,
        resName: String,
        downloadCallback: IDownloadCallback?
    ) {
        downloadCallback?.onStart()
        ServerRequestManager.getManager().limitedLoadSingleTemplateViaServer(
            context,
            resName,
            downloadUrl,
            { errCode: ResourceDownloadState, errInfo: String ->
                setDownloadState(context, resName,errCode)
                downloadCallback?.onFail(errCode, errInfo)
            },
            { response: Response<ResponseBody> ->
                Log.d(tag, "Download Success Block")
                // A new CoroutineScope is made per call and never cancelled here, so the job
                // outlives the caller as well.
                CoroutineScope(Dispatchers.IO).launch {
                    val downloadUnzipDir =
                        ResourcePaths.getBasePath() + "$resType" + "/" + "${resName}" + "/"
                    //download
                    val tempFile = ZipDownloader.getInstance().downloadFile(context, resName, response,
                        downloadUnzipDir, downloadUrl, downloadCallback)
                    Log.d(tag,"downTempFile===> $tempFile")
                    if (tempFile != null) {
                        //unzip
                        ZipDownloader.getInstance().unzipFile(
                            context,
                            resName,
                            tempFile, File(unZipPath)
                            , { errCode, errMsg ->
                                downloadCallback?.onFail(errCode, errMsg)
                            },
                            { unZippedPath ->
                                Log.d(tag, "Unzip Success: $unZippedPath")
                                val returnPath =
                                    if (resType == ResType.FONT.id) {
                                        ResourcePaths.getBasePath() + "${resType}" + "/" + "${resName}"
                                    } else {
                                        ResourcePaths.getBasePath() + "${resType}" + "/" + "${resName}" + "/"
                                    }

                                if (resType == ResType.FONT.id) {
                                    val unZipDir = File(ResourcePaths.getBasePath() + "${resType}")
                                    unZipDir.listFiles()?.forEach {
                                        val fileName = it.name.substringBeforeLast(".")
                                        if (fileName == resName) {
                                            Log.d(
                                                tag,
                                                "handleFontFile: ${it.absoluteFile},$fileName,$resName"
                                            )
                                            renameFontFile(it, resName)
                                            if (it.absoluteFile.toString()
                                                    .contains(BitmapLoader.getFontDir())
                                            ) {
                                                BitmapLoader.getFontList().add(resName)
                                            }
                                        }
                                    }
                                } else {
                                    //audio and video
                                    val path = ResourcePaths.getBasePath() + resType + File.separator + resName
                                    // Media files under basePath/resType/resName are rewritten in
                                    // place before success is reported.
                                    decryptMediaFile(path)
                                }
                                // As in loadZipFile, success is recorded before the caller's
                                // onFinish runs.
                                setDownloadState(context, resName, ResourceDownloadState.ZIP_SUCCESS)
                                downloadCallback?.onFinish(returnPath)
                            }
                        )
                    }
                }
            })
    }

    /**
     * This is the only method here that adds a new entry to stateMap. The setters only change
     * entries that already exist.
     */
    fun saveResourceState(
        context: Context,
        resourceState: ResourceState
    ) {
        // The memory write happens first, so readers see the state before it is persisted.
        stateMap[resourceState.resName] = resourceState
        ResourceStateStore.getInstance().saveResourceState(context, resourceState)
    }

    fun updateDownloadState(context: Context, resName: String, resourceDownloadState: ResourceDownloadState) {
        // Only an already persisted record is updated. If the store has none for resName, nothing
        // is written.
        ResourceStateStore.getInstance().loadResourceState(context, resName)?.let {
            it.state = resourceDownloadState
            ResourceStateStore.getInstance().saveResourceState(context, it)
        }
    }

    /**
     * Synchronized on this instance, so it does not interleave with getDownloadState, even when
     * called from coroutine threads.
     */
    @Synchronized
    fun setDownloadState(context: Context, fileName: String, downloadState: ResourceDownloadState) {
        // With no in-memory entry this line does nothing, while the persisted record may still be
        // updated below.
        stateMap[fileName]?.state = downloadState
        updateDownloadState(context, fileName, downloadState)
    }
}
