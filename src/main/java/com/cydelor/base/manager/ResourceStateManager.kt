/*
 * Tracks a download state for each template resource and drives fetching, unpacking and
 * post-processing of each template package on background coroutines. loadTemplateFiles records the
 * template and reads its state from the shared state map. requestResource then either unzips a
 * leftover temp_<id> archive or downloads through ServerRequestManager, saves the body with
 * ZipFileManager and unzips it. After unzipping, the .aac and .mp4 files are rewritten by
 * copy-and-rename and material.json is written with the version and package URL; progress and
 * results go out as LiveEventBus string events. checkTemplateMaterial compares that JSON with the
 * current URL and deletes stale folders.
 */
package com.cydelor.base.manager

import android.content.Context
import android.text.TextUtils
import analytics.Analytics
import app.json.JsonUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.cydelor.base.bean.MaterialInfo
import com.cydelor.store.extension.model.TemplateItem
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.base.other.ResourceState
import com.cydelor.common.utils.FileUtils2
import com.cydelor.common.utils.GroupNameUtils
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.NetworkUtils
import com.calnonex.component.base.component.res.IDownloadCallback
import com.calnonex.component.base.component.res.ResourceDownloadState
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ResourceStateManager {

    private val tag: String = "ResourceStateManager"
    /**
     * Keyed by strings from callers: the resId string in most calls here, but the template
     * fileName in checkTemplateMaterial. A missing key reads as EMPTY.
     */
    private val stateMap: ConcurrentHashMap<String, ResourceState> = ConcurrentHashMap()
    /**
     * Filled by loadTemplateFiles under the resId string and cleared by processMediaFiles under
     * its groupName argument, which the callers here pass as that same resId string.
     */
    private val templateMap: ConcurrentHashMap<String, TemplateItem> = ConcurrentHashMap()

    companion object {
        // Every caller shares this one object, and with it both maps.
        val instance = InstanceHolder.getInstance()
    }

    /**
     * Never returns null; an unknown name yields EMPTY, and each lookup is logged.
     */
    fun getResourceState(fileName: String):ResourceState{
        val state = stateMap[fileName] ?: ResourceState.EMPTY
        Logger2.debug(tag, "ResourceState: $state")
        return state
    }

    /**
     * Returns at once; the check and any request run in a GlobalScope coroutine. Nothing is done
     * when the template already exists locally or its state is ZIP_SUCCESS.
     */
    fun loadTemplateFiles(template: TemplateItem, context: Context) {
        templateMap.put(template.resId.toString(),template)
        GlobalScope.launch {
            if (!template.isTemplateExist) {
                val state = getResourceState(template.resId.toString())
                if (state == ResourceState.ZIP_SUCCESS) {
                    return@launch
                }

                // In these two states, a temp_<id> file (for id 7, .../template/<dir>/temp_7) is
                // taken to mean extraction is under way, so nothing new starts. Without that file,
                // the resource is requested again.
                if (state == ResourceState.ZIP_ING || state == ResourceState.UN_ZIP) {
                    val dir = GroupNameUtils.getGroupName(template.groupName)
                    val tempUnzipFilePath = context.filesDir.absolutePath + "/template/" + dir + "/temp_" + template.id
                    val tempUnzipFile = File(tempUnzipFilePath)
                    if (!tempUnzipFile.exists()) {
                        requestResource(template, context)
                    } else {
                        Logger2.debug(tag, "UnZiping ${template.id}")
                    }
                } else {
                    requestResource(template, context)
                }
            }
        }
    }

    /**
     * Overwrites any earlier state, with no check on which state came before.
     */
    fun setResourceState(fileName: String,state: ResourceState){
        stateMap.put(fileName,state)
    }

    private object InstanceHolder {
        /**
         * The JVM initializes this nested object once, on first access, so only one manager
         * exists.
         */
        private val holder: ResourceStateManager = ResourceStateManager()

        fun getInstance(): ResourceStateManager {
            return holder
        }
    }

    /**
     * 修复MediaFile,在解压完成之后,将目录下所有的aac以及mp4文件复制一份再重命名回原文件
     *
     * @param dir 需要修复的目录
     */
    private fun processMediaFiles(dir: String,groupName:String) {
        // Only the direct children of the folder are scanned for .aac files, while .mp4 files
        // below are collected at every depth.
        val aacList = listAacFiles(File("$dir/$groupName"))
        for(aacFile in aacList){
            // Each file is copied to a fixed temp name in its own folder, and the copy is renamed
            // back over the original.
            val tempFile = File(aacFile.parent+"/temp.aac")
            FileUtils2.copyFile(aacFile,tempFile);
            tempFile.renameTo(aacFile)
        }
        val mp4List = ArrayList<File>()
        collectMp4Files(File("$dir/$groupName"),mp4List)
        for(mp4File in mp4List){
            val tempFile = File(mp4File.parent+"/temp.mp4")
            FileUtils2.copyFile(mp4File,tempFile);
            tempFile.renameTo(mp4File)
        }
        // The removal matches the loadTemplateFiles key because callers pass the resId string as
        // groupName.
        templateMap.remove(groupName)
    }

    /**
     * Depth-first walk. listFiles() returning null (an unreadable folder) throws here because of
     * the !!.
     */
    private fun collectMp4Files(file: File, result: ArrayList<File>) {
        if (file.isDirectory) {
            for (subFile in file.listFiles()!!) {
                if (subFile.isFile && subFile.name.endsWith(".mp4")) {
                    result.add(subFile)
                } else if (subFile.isDirectory) {
                    collectMp4Files(subFile, result)
                }
            }
        }
    }

    /**
     * Returns an empty list for a non-directory or a folder that cannot be listed.
     */
    private fun listAacFiles(file: File): List<File> {
        val fileList = mutableListOf<File>()
        if (file.isDirectory) {
            // 遍历目录下的文件
            file.listFiles()?.forEach { child ->
                if (child.isFile && child.name.endsWith(".aac")) {
                    // 如果文件以.aac结尾，添加到列表中
                    fileList.add(child)
                }
            }
        }
        return fileList
    }

    /**
     * Either extracts an archive already on disk without touching the network, or downloads and
     * then extracts. Both paths end in processMediaFiles, a success_id event and
     * writeMaterialJson.
     */
    private fun requestResource(
        template: TemplateItem, ctx: Context) {

        val fileDirPath = GroupNameUtils.getGroupName(template.groupName)

        val rootPath = ctx.filesDir.absolutePath + "/template/" + fileDirPath
        val zipFile = File("${rootPath}/temp_${template.id}")
        Logger2.debug(tag, "zipFile: ${zipFile.absolutePath}")
        val state = getResourceState(template.resId.toString())
        // Only a leftover temp archive combined with UN_ZIP state skips the download. The success
        // callback's value is posted as success_id.
        if (zipFile.exists() && state == ResourceState.UN_ZIP) {
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    LiveEventBus.get<String>("template_start_download").post(template.resId.toString())
                    ZipFileManager.getInstance().unzipFile(template.resId.toString(), zipFile, File(rootPath),
                        sucessCallback = {
                            processMediaFiles(rootPath,template.resId.toString())
                            Logger2.debug(tag, "Download Success: $it")
                            LiveEventBus.get<String>("success_id").post(it)
                            Logger2.debug(tag, "Send download success zip not exit")
                            writeMaterialJson(template)
                        })
                }
            }
        } else {
            // The identity check works like != because enum constants are singletons. A resource
            // that is loaded or loading is left alone; any other is marked NOT_LOADED before the
            // download coroutine starts.
            if (state !== ResourceState.LOAD_SUCCESS &&
                state !== ResourceState.LOADING) {
                setResourceState(template.resId.toString(), ResourceState.NOT_LOADED)

                GlobalScope.launch {
                    withContext(Dispatchers.IO) {
                        if (NetworkUtils.isNetworkAvailable(ctx)) {
                            // fileDirPath!! throws if GroupNameUtils gave null. On error, the
                            // message is cut to its first 94 characters, or replaced when empty,
                            // before tracking.
                            startDownload(rootPath, fileDirPath!!, ctx, template,
                                onFinish = {
                                    processMediaFiles(rootPath, template.resId.toString())
                                    LiveEventBus.get<String>("success_id")
                                        .post(template.resId.toString())
                                    Logger2.debug(tag, "Send download success")
                                    Logger2.debug(tag, "Send download success zip not exit")
                                    writeMaterialJson(template)
                                    Analytics.trackEvent("download_package_success")
                                }, onError = { resId, errorInfo ->
                                    LiveEventBus.get<String>("failed_id")
                                        .post(template.resId.toString())
                                    Logger2.debug(tag, "URL:${template.packageUrl} download failed")
                                    val indexOf =
                                        template.packageUrl!!.indexOf("?").takeIf { it > 0 }
                                            ?: template.packageUrl!!.length
                                    val eInfo =
                                        if (TextUtils.isEmpty(errorInfo)) "error info is null" else
                                            if (errorInfo!!.length > 94)
                                                errorInfo.substring(0, 94) else errorInfo
                                    Analytics.track(
                                        "download_package_fail", mapOf(
                                            "res_id" to resId,
                                            "error_info" to eInfo,
                                            "suffix" to template.packageUrl?.substring(
                                                template.packageUrl!!.indexOf(".7z") + 1, indexOf
                                            )!!
                                        )
                                    )

                                }, onProgress = { progress ->
                                    LiveEventBus.get<String>("progress_id")
                                        .post(progress.toString())
                                }
                            )
                        } else {
                            // Offline, the state stays NOT_LOADED and no failed_id event is
                            // posted.
                            Logger2.error(tag, "NetWork Error,Can`t download zip file")
                        }
                    }
                }
            }
        }


    }

    /**
     * 开始下载文件
     *
     * @param rootPath 下载根目录
     * @param groupName 模板分组名
     * @param ctx 上下文
     * @param template 模板数据
     */
    private fun startDownload(
        rootPath: String,
        groupName: String,
        ctx: Context,
        template: TemplateItem,
        onFinish: () -> Unit,
        onError: (resId: String, errorInfo: String?) -> Unit,
        onProgress: (progress: Int) -> Unit
    ) {
        val httpsZipUrl = if (!TextUtils.isEmpty(template.packageUrl)) {
            template.packageUrl!!.replace("http://", "https://")
        } else ""

        // Posted before the request, so listeners learn of the start even if the request fails.
        LiveEventBus.get<String>("template_start_download").post(template.resId.toString())

        // The first lambda handles request errors and the second receives the response body.
        ServerRequestManager.instance
            .downloadZipResource(ctx, template.resId.toString(), httpsZipUrl,
                { resId, _, errorInfo ->
                    onError.invoke(resId, errorInfo)
                }, { responseBody ->
                    Logger2.debug(tag, "Download Success Block")
                    // Writing and unzipping run on the IO dispatcher, off the network callback
                    // thread.
                    GlobalScope.launch {
                        withContext(Dispatchers.IO) {
                            // Here groupName is the folder name already resolved by
                            // GroupNameUtils, so the body lands in template/<group>/<id>/.
                            val resourcePath =
                                "${ctx.filesDir.absolutePath}/template/$groupName/${template.id}/"
                            // Returns the saved file, or null on failure. onStart and onFinish are
                            // ignored, while progress and failures are forwarded.
                            val downTempFile = ZipFileManager.getInstance().saveResponseToFile(
                                template.resId.toString(),
                                responseBody,
                                resourcePath,
                                object : IDownloadCallback {
                                    override fun onStart() {
                                    }

                                    override fun onFinish(path: String?) {
                                    }

                                    override fun onProgress(progress: Int) {
                                        onProgress.invoke(progress)
                                    }

                                    override fun onFail(errCode: ResourceDownloadState, errMsg: String?) {
                                        onError.invoke(template.resId.toString(), errMsg)
                                    }

                                })

                            Logger2.debug(tag, "downTempFile===> $downTempFile")

                            // onFinish runs only after unzipping succeeds, so the media rewrite
                            // and JSON write in requestResource see extracted files.
                            if (downTempFile != null) {
                                ZipFileManager.getInstance().unzipFile(template.resId.toString(),
                                    downTempFile, File(rootPath),
                                    {
                                        Logger2.debug(tag, "Unzip Success: $it")
                                        onFinish.invoke()
                                    })
                            } else {
                                val indexOf =
                                    template.packageUrl!!.indexOf("?").takeIf { it > 0 }
                                        ?: template.packageUrl!!.length
                                Analytics.track(
                                    "download_package_fail", mapOf(
                                        "res_id" to template.resId.toString(),
                                        "error_info" to "downTempFile is null",
                                        "suffix" to template.packageUrl?.substring(
                                            template.packageUrl!!.indexOf(".7z") + 1, indexOf
                                        )!!
                                    )
                                )
                            }
                        }
                    }

                })
    }

    /**
     * The marker file written into template.localPath is the one checkTemplateMaterial reads to
     * detect a changed package URL.
     */
    private fun writeMaterialJson(template:TemplateItem){
        val jsonMsg = MaterialInfo(template.version.toInt(),template.packageUrl!!)
        val jsonPath = template.localPath + File.separator + "material.json"
        FileUtils2.writeText(JsonUtils.toJson(jsonMsg),jsonPath)
    }

    /**
     * onFinish runs on the main thread after the IO check, whether or not anything was deleted.
     */
    fun checkTemplateMaterial(it: TemplateItem, appContext: Context, onFinish: (() -> Unit)?){
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                val jsonPath = it.localPath + File.separator + "material.json"
                var shouldUpdate = false
                if(File(jsonPath).exists()){
                    val templateJson = FileUtils2.readText(appContext,jsonPath)
                    val templateInfo = JsonUtils.fromJson(templateJson, MaterialInfo::class.java)
                    // If parsing yields null, the comparison is against null, so any non-null
                    // packageUrl triggers an update.
                    if(it.packageUrl!=templateInfo?.url){
                        shouldUpdate = true
                    }
                }else{
                    shouldUpdate = true
                }
                Logger2.debug(tag,"checkTemplateMaterial: shouldUpdate = $shouldUpdate, localPath = ${it.localPath}")

                if(shouldUpdate){
                    // The whole local folder is removed, and the state is reset under fileName
                    // rather than the resId string.
                    FileUtils2.deleteFile(File(it.localPath))
                    //更新ResourceState
                    setResourceState(it.fileName,ResourceState.EMPTY)
                }
            }
            // Reached only after the IO block completes, because withContext suspends until it
            // returns.
            withContext(Dispatchers.Main) {
                onFinish?.invoke()
            }
        }
    }
}
