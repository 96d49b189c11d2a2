/*
 * Lists, locates and downloads effect resources by type id. Remote lists come either synchronously
 * as names or through onError and onSuccess lambdas, either of which may be null. Downloads report
 * through IDownloadCallback or IMultiDownloadCallback, also nullable. registerLocalResource takes
 * an assets path for a type, and local lookups go by type and name.
 */
package com.calnonex.component.base.component.res

import android.content.Context
import com.calnonex.component.base.component.res.news.Category

/**
 * Remote and local effect resources (filters, fonts, stickers ...): listing, download and paths.
 */
interface IResComponent {
    /**
     * Nullable; only the three-argument init takes an IResConfig.
     */
    val config: IResConfig?
    fun init(context: Context, host: String)
    fun init(context: Context, host: String, config: IResConfig)
    fun setDownloadRootPath(rootPath: String)
    fun setLocalRootPath(rootPath: String)
    fun getRemoteResGroupList(resTypeId: Int): List<String>
    fun getRemoteResGroupList(
        context: Context, resTypeId: Int, categoryId: Int, country: String,
        onError: ((errInfo: String) -> Unit)?, onSuccess: ((resourceGroups: List<ResourceGroup>) -> Unit)?
    )
    /**
     * This overload takes an ArrayList of type ids rather than one.
     */
    fun getRemoteResGroupList(
        context: Context, resTypeIds: ArrayList<Int>, categoryId: Int, country: String,
        onError: ((errInfo: String) -> Unit)?, onSuccess: ((resourceGroups: List<ResourceGroup>) -> Unit)?
    )
    fun getRemoteResCategoryGroupList(
        context: Context, resTypeId: Int, categoryId: Int,
        onError: ((errInfo: String) -> Unit)?, onSuccess: ((resourceCategoryGroups: List<Category>) -> Unit)?
    )
    /**
     * Remote and local path lookups may return null, while getRemoteFontPath always returns a
     * String.
     */
    fun getRemoteResPath(context: Context, resTypeId: Int, resName: String): String?
    fun getRemoteFontPath(context: Context, resTypeId: Int, fontName: String): String
    fun getLocalResGroupJsonPath(resTypeId: Int, fileName: String): String
    fun getLocalResPath(context: Context, resTypeId: Int, resName: String): String?
    fun getLocalResourceList(resTypeId: Int): List<LocalResource>
    fun getLocalResource(resTypeId: Int, resName: String): LocalResource?
    fun isUpdateRes(context: Context, downloadUrl: String, resTypeId: Int, resName: String): Boolean
    fun registerLocalResource(context: Context, resTypeId: Int, assetsPath: String)
    fun requestRemoteRes(context: Context, resName: String, resTypeId: Int, categoryId: Int, url: String?, callback: IDownloadCallback?)
    /**
     * Keys are Strings and values android.util.Pair of Int and String; the whole batch reports to
     * one IMultiDownloadCallback.
     */
    fun requestMultieRemoteRes(context: Context, categoryId: Int, resourceMap: Map<String, android.util.Pair<Int, String>>, callback: IMultiDownloadCallback?)
    fun downloadRes(url: String, context: Context, resName: String, resTypeId: Int, callback: IDownloadCallback?)
    fun downloadResLimited(url: String, context: Context, resName: String, resTypeId: Int, callback: IDownloadCallback?)
}
