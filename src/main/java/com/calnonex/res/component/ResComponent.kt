/*
 * Implements IResComponent by routing each call to one of three shared helpers. Path and
 * local-list lookups go to ResourcePaths.manager, remote listings and URL lookups go to
 * ServerRequestManager, and download bookkeeping goes to ResourceStateManager. A download flows
 * from requestRemoteRes, which may first fetch the URL from the server, into downloadRes.
 * downloadRes either answers from a stored state or records a fresh EMPTY state and hands off to
 * loadZipFile. Stored states are keyed by resource name and compared by the MD5 of the download
 * URL, so a changed URL forces a new download.
 */
package com.calnonex.res.component

import android.content.Context
import android.text.TextUtils
import android.util.Pair
import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.component.res.IDownloadCallback
import com.calnonex.component.base.component.res.IMultiDownloadCallback
import com.calnonex.component.base.component.res.IResComponent
import com.calnonex.component.base.component.res.IResConfig
import com.calnonex.component.base.component.res.LocalResource
import com.calnonex.component.base.component.res.ResourceDownloadState
import com.calnonex.component.base.component.res.ResourceGroup
import com.calnonex.component.base.component.res.ResourceState
import com.calnonex.component.base.component.res.bean.ResType
import com.calnonex.component.base.component.res.news.Category
import com.calnonex.res.component.request.ServerRequestManager
import crypto.EncryptUtils
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

/**
 * Keeps no mutable state of its own; every call reads or writes the shared ResourcePaths,
 * ServerRequestManager and ResourceStateManager objects.
 */
class ResComponent : IResComponent {
    private val tag = "ResComponent"
    /**
     * Always null here; the config passed to init goes only to ServerRequestManager.
     */
    override val config:IResConfig? = null
    /**
     * Changes the root for every download path built afterwards, including the cached-result paths
     * that downloadRes returns.
     */
    override fun setDownloadRootPath(rootPath: String) {
        ResourcePaths.downloadRootPath = rootPath
    }
    override fun setLocalRootPath(rootPath: String) {
        ResourcePaths.localRootPath = rootPath
    }

    /**
     * Synchronous overload that returns the names straight from ResourcePaths.manager.
     */
    override fun getRemoteResGroupList(resTypeId: Int):List<String> {
        return ResourcePaths.manager.remoteResGroupList(resTypeId)
    }

    /**
     * Wraps the single type id in a one-element list and forwards categoryId as the request's ab
     * argument; the safe calls skip a null onError or onSuccess.
     */
    override fun getRemoteResGroupList(context: Context, resTypeId: Int, categoryId:Int, country:String,
                                       onError: ((errInfo: String) -> Unit)?,
                                       onSuccess: ((resourceGroups: List<ResourceGroup>) -> Unit)?) {
        ServerRequestManager.getManager().loadResourceListDataViaServer(
            context,
            arrayListOf(resTypeId),
            onError = {
                onError?.invoke(it)
            },
            onSuccess = {
                onSuccess?.invoke(it)
            },
            ab = categoryId,
            country = country
        )
    }

    override fun getRemoteResGroupList(context: Context, resTypeIds: ArrayList<Int>, categoryId:Int, country:String,
                                       onError: ((errInfo: String) -> Unit)?,
                                       onSuccess: ((resourceGroups: List<ResourceGroup>) -> Unit)?) {
        ServerRequestManager.getManager().loadResourceListDataViaServer(
            context,
            resTypeIds,
            onError = {
                onError?.invoke(it)
            },
            onSuccess = {
                onSuccess?.invoke(it)
            },
            ab = categoryId,
            country = country
        )
    }

    /**
     * Uses the category-list request instead, which takes one type id and no country.
     */
    override fun getRemoteResCategoryGroupList(context: Context, resTypeId:Int, categoryId:Int,
                                               onError: ((errInfo: String) -> Unit)?,
                                               onSuccess: ((resourceCategoryGroups: List<Category>) -> Unit)?) {
        ServerRequestManager.getManager().loadResourceListDataFromServer(
            context,
            resTypeId,
            onError = {
                onError?.invoke(it)
            },
            onSuccess = {
                onSuccess?.invoke(it)
            },
            ab = categoryId
        )
    }
    override fun getRemoteResPath(context: Context, resTypeId: Int, resName: String): String? {
        return ResourcePaths.manager.remoteResPath(context, resTypeId, resName)
    }

    override fun getRemoteFontPath(context: Context, resTypeId: Int, fontName: String): String {
        return ResourcePaths.manager.remoteFontPath(context, resTypeId, fontName)
    }

    override fun getLocalResGroupJsonPath(resTypeId: Int, fileName: String): String {
        return ResourcePaths.manager.groupJsonPath(resTypeId, fileName)
    }

    override fun getLocalResPath(context: Context, resTypeId: Int, resName: String): String? {
        return ResourcePaths.manager.localResPath(context, resTypeId, resName)
    }

    override fun getLocalResourceList(resTypeId: Int): List<LocalResource> {
        return ResourcePaths.manager.localResourceList(resTypeId)
    }

    override fun getLocalResource(resTypeId: Int, resName: String): LocalResource? {
        return ResourcePaths.manager.localResource(resTypeId, resName)
    }

    /**
     * The config is handed to ServerRequestManager before its host is set, and both server setup
     * steps come before the path manager is initialized.
     */
    override fun init(context: Context, host: String, config: IResConfig) {
        ServerRequestManager.setConfig(config)
        ServerRequestManager.init(host)
        ResourcePaths.manager.init(context)
    }

    /**
     * Same as the overload above, except that it does not call setConfig.
     */
    override fun init(context: Context, host: String) {
        ServerRequestManager.init(host)
        ResourcePaths.manager.init(context)
    }

    /**
     * Returns false only when a stored state exists whose urlMd5 equals the MD5 of downloadUrl and
     * whose state is ZIP_SUCCESS. For example, the same resource with a new URL hashes differently
     * and so gives true. resTypeId is not read.
     */
    override fun isUpdateRes(context: Context, downloadUrl: String, resTypeId: Int, resName: String) :Boolean{
        val resourceState = ResourceStateManager.getInstance().getResourceState(context, resName)
        if (resourceState == null || (EncryptUtils.getMD5(downloadUrl) != resourceState.urlMd5)
            || (resourceState != null && resourceState.state != ResourceDownloadState.ZIP_SUCCESS)){
            return true
        }
        return false
    }

    /**
     * Registers assetsPath against localRootPath plus the type id and a slash; for example, type 2
     * with root /r/ gives /r/2/.
     */
    override fun registerLocalResource(context: Context, resTypeId: Int, assetsPath: String) {
        ResourcePaths.manager.registerAssets(context, assetsPath,  ResourcePaths.localRootPath + "${resTypeId}/")
    }

    override fun requestRemoteRes(context: Context, resName: String, resTypeId: Int, categoryId: Int, url: String?,
                                  callback: IDownloadCallback?) {
        // An empty name is recorded under the empty key as PARAMS_ERROR and reported before any
        // request is made.
        if (TextUtils.isEmpty(resName)) {
            ResourceStateManager.getInstance().setDownloadState(context, "", ResourceDownloadState.PARAMS_ERROR)
            callback?.onFail(ResourceDownloadState.PARAMS_ERROR, "resName parse error")
            return
        }
        // With no URL, the URL is first fetched from the server for this name, type and category;
        // with one, the download starts directly.
        if (TextUtils.isEmpty(url)) {
            ServerRequestManager.getManager().loadResourceUrlFromServer(context, resTypeId, resName, categoryId,
                onError = {
                    Logger2.debug(tag, "downloadRes fail:" + it)
                    ResourceStateManager.getInstance().setDownloadState(context, resName, ResourceDownloadState.NETWORK_ERROR)
                    callback?.onFail(ResourceDownloadState.NETWORK_ERROR, "network error")
                },
                successBlock = {
                    if (TextUtils.isEmpty(it)) {
                        // An empty URL from the server reports RESOURCE_NOT_EXIST but, unlike the
                        // onError branch, records no state.
                        callback?.onFail(ResourceDownloadState.RESOURCE_NOT_EXIST, "network error")
                    } else {
                        Logger2.debug(tag, "downloadRes success:" + it)
                        downloadRes(it!!, context, resName, resTypeId, callback)
                    }
                })
        } else {
            downloadRes(url!!, context, resName, resTypeId, callback)
        }
    }

    /**
     * Submits one pool task per map entry; each key is a resource name and each Pair holds its
     * type id and URL. Results reach callback.onFinish once, after every entry has reported
     * success or failure.
     */
    override fun requestMultieRemoteRes(context: Context, categoryId: Int, resourceMap: Map<String, Pair<Int, String>>, callback: IMultiDownloadCallback?) {
        var resourceStates = ArrayList<ResourceState>()
        // Counts outstanding entries; each onFinish or onFail decrements it, and the callback that
        // reaches zero delivers the list, so three entries need three callbacks.
        val waitCount = AtomicInteger(resourceMap.size)
        // An empty map reports a null list at once.
        if(waitCount.get() == 0){
            callback?.onFinish(null)
        }
        val pool = Executors.newCachedThreadPool()
        try {
            val completionService: ExecutorCompletionService<String> = ExecutorCompletionService<String>(pool)
            val list = ArrayList<Future<String>>()
            for (entry in resourceMap) {
                val resName = entry.key
                // Each task starts the download and returns the resource key; the states are collected in the callback
                val entResource: Future<String> = completionService.submit(Callable<String> {
                    requestRemoteRes(context, resName, entry.value.first, categoryId, entry.value.second, object : IDownloadCallback {
                        override fun onStart() {

                        }
                        override fun onProgress(progress: Int) {
                            callback?.onProgress(resName, progress)
                        }

                        override fun onFinish(downloadpath: String?) {
                            val resourceState = ResourceStateManager.getInstance().getResourceState(context, resName)
                            // Callbacks may run on different threads, so appends to the shared
                            // list are synchronized.
                            synchronized(resourceStates) { resourceStates.add(resourceState!!) }
                            val count = waitCount.decrementAndGet()
                            if (count == 0) {
                                callback?.onFinish(resourceStates)
                            }
                        }

                        override fun onFail(errcode: ResourceDownloadState, errMsg: String?) {
                            // A failure that happens before any state was stored still gets an
                            // entry, built from the map values and the error code, so the list
                            // holds one state per reported entry.
                            var state = ResourceStateManager.getInstance().getResourceState(context, resName)
                            if (state == null) {
                                state = ResourceState(resName, entry.value.first,
                                    if (TextUtils.isEmpty(entry.value.second)) "" else entry.value.second, errcode)
                            }
                            synchronized(resourceStates) { resourceStates.add(state) }
                            val count = waitCount.decrementAndGet()
                            if (count == 0) {
                                callback?.onFinish(resourceStates)
                            }
                        }
                    })
                    entry.key
                })
                list.add(entResource)
            }
            // Blocks until each Callable has returned from requestRemoteRes; that alone does not
            // mean the download has finished, since completion is signalled through waitCount.
            for (i in 0 until list.size) {
                completionService.take()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Shutting down lets already submitted tasks finish while accepting no new ones.
            pool.shutdown()
        }
    }

    /**
     * Answers from the stored state when it matches this URL and is fully unzipped; otherwise it
     * starts a new download.
     */
    override fun downloadRes(url: String, context: Context, resName: String, resTypeId: Int, callback: IDownloadCallback?) {
        val resourceState = ResourceStateManager.getInstance().getResourceState(context, resName)
        if (resourceState != null && (EncryptUtils.getMD5(url) == resourceState.urlMd5
                    && resourceState.state == ResourceDownloadState.ZIP_SUCCESS)) {
            // Fonts resolve to a file path and other types to a directory with a trailing slash;
            // for example, type 3 and name a give root + "3/a/". The root is joined with no
            // separator added.
            val localPath = if (resTypeId == ResType.FONT.id) {
                ResourcePaths.downloadRootPath + "${resTypeId}/${resName}"
            } else {
                ResourcePaths.downloadRootPath + "${resTypeId}/${resName}/"
            }
            callback?.onFinish(localPath)
            Logger2.debug(tag, "local is latest")
            if (resourceState != null && resourceState.state != ResourceDownloadState.ZIP_SUCCESS) {
                ResourceStateManager.getInstance().setDownloadState(context, resName, ResourceDownloadState.ZIP_SUCCESS)
            }
        } else {
            val currentResourceState = ResourceStateManager.getInstance().getDownloadState(resName)
            // A name already in the in-memory state map with an active state is refused with that
            // state, so the same resource is not fetched twice at once.
            if (ResourceStateManager.getStateMap().containsKey(resName)
                && (currentResourceState == ResourceDownloadState.LOADING || currentResourceState == ResourceDownloadState.LOAD_SUCCESS
                        || currentResourceState == ResourceDownloadState.UN_ZIP || currentResourceState == ResourceDownloadState.ZIP_ING)
            ) {
                callback?.onFail(currentResourceState, "resource is loading")
                return
            }
            // The fresh EMPTY state stores the MD5 of this URL, which later calls compare against
            // to decide whether the local copy is current.
            ResourceStateManager.getInstance().saveResourceState(
                context,
                ResourceState(resName, resTypeId, EncryptUtils.getMD5(url), ResourceDownloadState.EMPTY)
            )
            // The zip target is the type directory only; the per-name folder used in the cached
            // path is not part of this argument.
            val filePath = ResourcePaths.downloadRootPath + "${resTypeId}"
            ResourceStateManager.getInstance().loadZipFile(url, filePath, resTypeId, context, resName, callback)
        }
    }
    /**
     * Makes the same decisions as downloadRes; only the final hand-off differs, using
     * loadZipFileLimited.
     */
    override fun downloadResLimited(url: String, context: Context, resName: String, resTypeId: Int, callback: IDownloadCallback?) {
        val resourceState = ResourceStateManager.getInstance().getResourceState(context, resName)
        if (resourceState != null && (EncryptUtils.getMD5(url) == resourceState.urlMd5
                    && resourceState.state == ResourceDownloadState.ZIP_SUCCESS)) {
            val localPath = if (resTypeId == ResType.FONT.id) {
                ResourcePaths.downloadRootPath + "${resTypeId}/${resName}"
            } else {
                ResourcePaths.downloadRootPath + "${resTypeId}/${resName}/"
            }
            callback?.onFinish(localPath)
            Logger2.debug(tag, "local is latest")
            if (resourceState != null && resourceState.state != ResourceDownloadState.ZIP_SUCCESS) {
                ResourceStateManager.getInstance().setDownloadState(context, resName, ResourceDownloadState.ZIP_SUCCESS)
            }
        } else {
            val currentResourceState = ResourceStateManager.getInstance().getDownloadState(resName)
            if (ResourceStateManager.getStateMap().containsKey(resName)
                && (currentResourceState == ResourceDownloadState.LOADING || currentResourceState == ResourceDownloadState.LOAD_SUCCESS
                        || currentResourceState == ResourceDownloadState.UN_ZIP || currentResourceState == ResourceDownloadState.ZIP_ING)
            ) {
                callback?.onFail(currentResourceState, "resource is loading")
                return
            }
            ResourceStateManager.getInstance().saveResourceState(
                context,
                ResourceState(resName, resTypeId, EncryptUtils.getMD5(url), ResourceDownloadState.EMPTY)
            )
            val filePath = ResourcePaths.downloadRootPath + "${resTypeId}"
            ResourceStateManager.getInstance().loadZipFileLimited(url, filePath, resTypeId, context, resName, callback)
        }
    }
}
