/*
 * Stands in for the resource module and keeps no state, so its calls need no order. Both init
 * overloads and the root-path setters store nothing. Every lookup answers empty: empty lists, null
 * or empty-string paths, and false for updates. No request or download overload ever invokes its
 * onError, onSuccess or callback argument, so a caller waiting on one of them hears nothing.
 */
package defaults

import android.content.Context
import com.calnonex.component.base.component.res.IDownloadCallback
import com.calnonex.component.base.component.res.IMultiDownloadCallback
import com.calnonex.component.base.component.res.IResComponent
import com.calnonex.component.base.component.res.IResConfig
import com.calnonex.component.base.component.res.LocalResource
import com.calnonex.component.base.component.res.ResourceGroup
import com.calnonex.component.base.component.res.news.Category

/**
 * The factory's resource component while no resource module is registered: it knows no resource
 * and downloads nothing.
 */
class ResComponentStub : IResComponent {
    /**
     * Null, so readers of the config must cope with its absence; the config passed to the
     * three-argument init is not kept.
     */
    override val config: IResConfig? = null
    override fun init(context: Context, host: String) {}
    override fun init(context: Context, host: String, config: IResConfig) {}
    override fun setDownloadRootPath(rootPath: String) {}
    override fun setLocalRootPath(rootPath: String) {}
    /**
     * Empty for every type id, just as the local resource list below is.
     */
    override fun getRemoteResGroupList(resTypeId: Int): List<String> = emptyList()
    /**
     * Neither lambda is called, here or in the overload that takes a list of type ids.
     */
    override fun getRemoteResGroupList(context: Context, resTypeId: Int, categoryId: Int, country: String, onError: ((errInfo: String) -> Unit)?, onSuccess: ((resourceGroups: List<ResourceGroup>) -> Unit)?) {}
    override fun getRemoteResGroupList(context: Context, resTypeIds: ArrayList<Int>, categoryId: Int, country: String, onError: ((errInfo: String) -> Unit)?, onSuccess: ((resourceGroups: List<ResourceGroup>) -> Unit)?) {}
    override fun getRemoteResCategoryGroupList(context: Context, resTypeId: Int, categoryId: Int, onError: ((errInfo: String) -> Unit)?, onSuccess: ((resourceCategoryGroups: List<Category>) -> Unit)?) {}
    override fun getRemoteResPath(context: Context, resTypeId: Int, resName: String): String? = null
    /**
     * An empty string rather than the null that getRemoteResPath returns, so a caller testing only
     * for null receives an empty path.
     */
    override fun getRemoteFontPath(context: Context, resTypeId: Int, fontName: String): String = ""
    override fun getLocalResGroupJsonPath(resTypeId: Int, fileName: String): String = ""
    override fun getLocalResPath(context: Context, resTypeId: Int, resName: String): String? = null
    override fun getLocalResourceList(resTypeId: Int): List<LocalResource> = emptyList()
    override fun getLocalResource(resTypeId: Int, resName: String): LocalResource? = null
    /**
     * False for any url and name, so no resource is ever reported as needing an update.
     */
    override fun isUpdateRes(context: Context, downloadUrl: String, resTypeId: Int, resName: String): Boolean = false
    /**
     * The assets path is not read, so getLocalResource still returns null for that type
     * afterwards.
     */
    override fun registerLocalResource(context: Context, resTypeId: Int, assetsPath: String) {}
    /**
     * The callback receives no start, progress, finish or failure call.
     */
    override fun requestRemoteRes(context: Context, resName: String, resTypeId: Int, categoryId: Int, url: String?, callback: IDownloadCallback?) {}
    /**
     * The resource map is not read and the multi-download callback is never called.
     */
    override fun requestMultieRemoteRes(context: Context, categoryId: Int, resourceMap: Map<String, android.util.Pair<Int, String>>, callback: IMultiDownloadCallback?) {}
    override fun downloadRes(url: String, context: Context, resName: String, resTypeId: Int, callback: IDownloadCallback?) {}
    override fun downloadResLimited(url: String, context: Context, resName: String, resTypeId: Int, callback: IDownloadCallback?) {}
}
