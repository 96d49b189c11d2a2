/*
 * Sends resource requests to the resource server through one shared Retrofit client and reports
 * the results through callbacks that the caller supplies. The companion object holds the client,
 * the generated ServerApi and an optional IResConfig. init must run before any request, because
 * until then api is null and the safe calls send nothing. The two zip loaders guard each fileName
 * through ResourceStateManager: they mark it LOADING before the request and LOAD_SUCCESS or
 * LOAD_FAILED after it. The URL and list loaders read ifCdn and ifTran from the config, parse
 * replies on the IO dispatcher, save list JSON through ResourcePaths.manager, and deliver results
 * on the main dispatcher.
 */
package com.calnonex.res.component.request

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.cydelor.common.utils.AppVersionUtils
import com.cydelor.common.utils.Logger2
import com.calnonex.component.base.component.res.IResConfig
import com.calnonex.component.base.component.res.ResourceDownloadState
import com.calnonex.component.base.component.res.ResourceGroup
import com.calnonex.component.base.component.res.ResourceGroupListBean
import com.calnonex.component.base.component.res.news.Category
import com.calnonex.component.base.component.res.news.ResourceGroupListBeanNew
import com.calnonex.res.component.ResourcePaths
import com.calnonex.res.component.ResourceStateManager
import com.cydelor.base.net.LocalHostConfig
import com.calnonex.res.component.rq.RequestQueueManager
import app.json.JsonUtils
import converter.ConverterFactory
import crypto.EncryptUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import paramutils.IdsUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Instances come only from getManager, which returns the one instance built in SingletonHolder.
 * All network state lives in the companion, so every caller shares the same client and config.
 */
class ServerRequestManager private constructor(){

    companion object{
        private val instance = SingletonHolder.instance
        private val urlList = mutableListOf<String>()

        private val TAG = "ServerRequestManager"
        /**
         * Each init call overwrites this before building Retrofit, so the Retrofit base url always
         * comes from the host passed to init.
         */
        private var baseUrl = "https://res.server.example"

        /**
         * The first init call builds these once. Later init calls keep them, even when they pass a
         * different host.
         */
        private var retrofit: Retrofit? = null
        private var api: ServerApi? = null
        /**
         * This is optional. When it is null, requests are sent with ifCdn false and ifTran true.
         */
        private var config: IResConfig? = null

        fun setConfig(config: IResConfig?) {
            this.config = config
        }

        public fun getManager():ServerRequestManager{
            return instance
        }

        fun getTag(): String{
            return TAG
        }

        // Logs the url of every outgoing request
        private fun logInterceptor(chain: Interceptor.Chain): okhttp3.Response {
            val request = chain.request()
            val url = request.url.toString()

            Logger2.log(getTag(), "interceptor url: $url")
            return chain.proceed(request)
        }
        /**
         * A new OkHttpClient is built on every call, but it is used only while retrofit is still
         * null. So only the first init fixes the host, the interceptors and the timeouts (20 s
         * connect, 60 s read and write).
         */
        public fun init(host:String){
            val interceptor = Interceptor { chain: Interceptor.Chain -> logInterceptor(chain) }
            // OkHttp runs application interceptors in the order they are added, so the logged url
            // is the request as LocalHostConfig.interceptor left it.
            val builder = OkHttpClient.Builder()
                .addInterceptor(LocalHostConfig.interceptor)
                .addInterceptor(interceptor)
            
            val client = builder
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
            

            baseUrl = host
            if (retrofit == null) {
                
                retrofit = Retrofit.Builder()
                    .baseUrl(baseUrl+File.separator)
                    .addConverterFactory(ConverterFactory.create())
                    .client(client)
                    .build()

                api = retrofit!!.create(ServerApi::class.java)
            }
        }
        
    }

    /**
     * Holds the single instance, which the companion's instance field reads when the companion is
     * first initialized.
     */
    private object SingletonHolder {
        val instance = ServerRequestManager()
    }

    /**
     * Load single template via server
     */
    fun loadSingleTemplateViaServer(context: Context, fileName: String, zipUrl: String,
                                    failBlock:(state: ResourceDownloadState, msg:String)->Unit,
                                    successBlock:(response: Response<ResponseBody>) -> Unit){
        var downloadUrl = zipUrl
        if (downloadUrl.startsWith("http://")) {
            downloadUrl = downloadUrl.replaceFirst("http://", "https://")
        }
        downloadUrl = "$downloadUrl?cp=${context.packageName}&platform=1"
        val downState: ResourceDownloadState? = ResourceStateManager.getInstance().getDownloadState(fileName)
        Log.d(getTag(), "Load State: $downState")
        // A fileName already in the state map as LOADING, LOAD_SUCCESS, UN_ZIP or ZIP_ING is
        // rejected with its current state. A missing entry or any other state, such as
        // LOAD_FAILED, starts a new download.
        if (ResourceStateManager.getStateMap().containsKey(fileName) &&
            (downState == ResourceDownloadState.LOADING || downState == ResourceDownloadState.LOAD_SUCCESS
                    || downState == ResourceDownloadState.UN_ZIP || downState == ResourceDownloadState.ZIP_ING))
        {
            failBlock.invoke(downState,"resource is loading")
        }
        else{
            Log.d(getTag(), "Start Loading: $fileName")
            // The state is set before enqueueing, so a second call for the same fileName during
            // this download hits the guard above.
            ResourceStateManager.getInstance().setDownloadState(context, fileName, ResourceDownloadState.LOADING)
            api?.downloadZip(downloadUrl)?.enqueue(object : Callback<ResponseBody> {
                // Any transport failure is reported as NETWORK_ERROR with the throwable text. The
                // state then becomes LOAD_FAILED, which the guard lets through on a later call.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    // 请求失败的回调
                    failBlock.invoke(ResourceDownloadState.NETWORK_ERROR,t.toString())
                    ResourceStateManager.getInstance().setDownloadState(context, fileName, ResourceDownloadState.LOAD_FAILED)
                    Log.d(getTag(), "Load Fail $fileName")
                }

                // successBlock receives the Response as it is, whatever its HTTP status, and must
                // read the body itself.
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // 请求成功的回调
                    CoroutineScope(Dispatchers.IO).launch {
                        // The state is written on IO. successBlock then runs on the main
                        // dispatcher, after the state already reads LOAD_SUCCESS.
                        ResourceStateManager.getInstance().setDownloadState(context, fileName, ResourceDownloadState.LOAD_SUCCESS)
                        withContext(Dispatchers.Main) {
                            successBlock.invoke(response)
                            Log.d(getTag(), "Load Success $fileName")
                        }
                    }

                }
            })
        }
    }
    /**
     * Load single template via server
     */
    fun limitedLoadSingleTemplateViaServer(context: Context, fileName: String, zipUrl: String,
                                    failBlock:(state: ResourceDownloadState, msg:String)->Unit,
                                    successBlock:(response: Response<ResponseBody>) -> Unit){
        var downloadUrl = zipUrl
        // The URL rewrite and the state guard below match loadSingleTemplateViaServer.
        if (downloadUrl.startsWith("http://")) {
            downloadUrl = downloadUrl.replaceFirst("http://", "https://")
        }
        downloadUrl = "$downloadUrl?cp=${context.packageName}&platform=1"
        val downState: ResourceDownloadState? = ResourceStateManager.getInstance().getDownloadState(fileName)
        Log.d(getTag(), "Load State: $downState")
        if (ResourceStateManager.getStateMap().containsKey(fileName) &&
            (downState == ResourceDownloadState.LOADING || downState == ResourceDownloadState.LOAD_SUCCESS
                    || downState == ResourceDownloadState.UN_ZIP || downState == ResourceDownloadState.ZIP_ING))
        {
            failBlock.invoke(downState,"resource is loading")
        }
        else{
            Log.d(getTag(), "Start Loading: $fileName")
            ResourceStateManager.getInstance().setDownloadState(context, fileName, ResourceDownloadState.LOADING)
            // Unlike the unlimited loader, this one registers the call in RequestQueueManager
            // under the MD5 of the final downloadUrl. Both callbacks compute the same key from the
            // same string to remove it.
            val cBack = api?.downloadZip(downloadUrl)
            cBack?.let {
                RequestQueueManager.getInstance()?.addRequest(EncryptUtils.getMD5(downloadUrl),cBack)
                it.enqueue(object : Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        // 请求失败的回调
                        RequestQueueManager.getInstance()?.removeRequest(EncryptUtils.getMD5(downloadUrl))
                        // A call that was cancelled arrives here with isCanceled true and is
                        // reported as CANCEL; other failures are reported as NETWORK_ERROR. Both
                        // branches leave the state LOAD_FAILED.
                        if(call.isCanceled){
                            failBlock.invoke(ResourceDownloadState.CANCEL,t.toString())
                            ResourceStateManager.getInstance().setDownloadState(context, fileName, ResourceDownloadState.LOAD_FAILED)
                            Log.d(getTag(), "Load Fail $fileName")
                        }else{
                            failBlock.invoke(ResourceDownloadState.NETWORK_ERROR,t.toString())
                            ResourceStateManager.getInstance().setDownloadState(context, fileName, ResourceDownloadState.LOAD_FAILED)
                            Log.d(getTag(), "Load Fail $fileName")
                        }

                    }

                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        // The queue entry is removed as soon as any reply arrives, whatever the
                        // HTTP status, before the success path runs.
                        RequestQueueManager.getInstance()?.removeRequest(EncryptUtils.getMD5(downloadUrl))
                        
                        // 请求成功的回调
                        CoroutineScope(Dispatchers.IO).launch {
                            ResourceStateManager.getInstance().setDownloadState(context, fileName, ResourceDownloadState.LOAD_SUCCESS)
                            withContext(Dispatchers.Main) {
                                successBlock.invoke(response)
                                Log.d(getTag(), "Load Success $fileName")
                            }
                        }

                    }
                })
            }

        }
    }

    /**
     * Get url for loading diff resource via server
     */

    fun loadResourceUrlFromServer(context: Context, resourceType:Int, resName: String,
                                       ab: Int,
                                       onError:((String)->Unit)?,
                                       successBlock:(String?) ->Unit){
        // appName and cp both carry the package name.
        val appName = context.packageName
        val cp = context.packageName
        var ifCdn = false
        // ifCdn stays false unless a config has been set.
        config?.let {
            ifCdn = it.ifCdn
        }
        // If building the call throws an InternalError, onError gets request error and nothing is
        // enqueued.
        val call = try {
            api?.getResourceUrl(appName,cp,"1",resName,resourceType,ifCdn,ab,true)
        }catch (e:InternalError){
            onError?.invoke("request error")
            return
        }
        // StringResponseCallback turns the reply into a URL string or an error message. If api is
        // null, neither callback runs.
        call?.enqueue(StringResponseCallback(onError,successBlock))
    }

    /**
     * Get list for loading diff resource via server
     */
    fun loadResourceListDataViaServer(context: Context, resTypeIds: ArrayList<Int>, onError:((String)->Unit)?,
                                      onSuccess:((List<ResourceGroup>) -> Unit)?, ab: Int, country: String) {
        val appName = context.packageName
        // The version code is sent as a string.
        val vcString = AppVersionUtils.getVersionCode(context).toString()
        val cp = context.packageName
        var ifCdn = false
        config?.let {
            ifCdn = it.ifCdn
        }
        // ifTran defaults to true when there is no config, and it is sent as 1 or 0.
        var ifTran = true
        config?.let {
            ifTran = it.ifTran
        }

        val tran = if(ifTran)1 else 0
        val call = try {
            // resTypeIds pass through IdsUtils.toParam and are sent as a single argument.
            api?.getResourceListByTypes(appName, vcString, cp, "1",country, ifCdn, tran, ab, IdsUtils.toParam(resTypeIds),true)
        }catch (e:InternalError){
            Logger2.log(getTag(),"loadResourceListDataViaServer InternalError fail:${e.cause}")
            onError?.invoke("request error")
            return
        }
        call?.enqueue(object : Callback<ResponseBody> {
                    // Transport failures hand the throwable text to onError directly on the
                    // callback thread, without the coroutine.
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        Logger2.log(getTag(),"loadResourceListDataViaServer fail:$t")
                        Log.d(getTag(),"loadResourceListDataViaServer fail:$t")
                        onError?.invoke(t.toString())
                    }

                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        Logger2.log("edit_param","onResponse thread :${Thread.currentThread().name}" )
                        Log.d(getTag(),"loadResourceListDataViaServer onResponse")
                        // isSuccessful alone would accept any 2xx code, but the extra check sends
                        // a 204 or any other code besides 200 to the error branch.
                        if (response.isSuccessful && response.code() == 200) {
                            // If the body is null, neither onError nor onSuccess is called.
                            response.body()?.let {
                                // The body is read fully into memory and parsed on the IO
                                // dispatcher, off the callback thread.
                                CoroutineScope(Dispatchers.IO).launch {
                                    val json = String(it.bytes())
                                    Log.d(getTag(),"loadResourceListDataViaServer onResponse jsonStr:$json")
                                    val bean = JsonUtils.fromJson(
                                        json,
                                        ResourceGroupListBean::class.java
                                    )
                                    Log.d(getTag(),"loadResourceListDataViaServer onResponse after gson parse")
                                    // A null bean and a server code other than 200 both lead to
                                    // onError on the main dispatcher.
                                    if (bean?.c == 200) {
                                        Log.d(getTag(),"loadResourceListDataViaServer onResponse code 200")

                                        // Every parsed resource is tagged REMOTE before saving, so
                                        // both the saved JSON and the list given to onSuccess
                                        // carry the tag.
                                        bean.resourceGroupList?.forEach { resourceGroup ->
                                            resourceGroup.resourceList.forEach {
                                                it.origin = "REMOTE"
                                            }
                                        }
                                        Log.d(getTag(),"loadResourceListDataViaServer onResponse get grouplist")
                                        // The tagged bean is serialized again with Gson and saved
                                        // under the first id in resTypeIds only; for example, ids
                                        // [3, 7] are saved under 3.
                                        ResourcePaths.manager.saveResourceList(
                                            context,
                                            Gson().toJson(bean,ResourceGroupListBean::class.java),resTypeIds[0]
                                        )
                                        Log.d(getTag(),"loadResourceListDataViaServer onResponse save grouplist")
                                        withContext(Dispatchers.Main) {
                                            onSuccess?.let {
                                                // If onSuccess throws an IllegalStateException,
                                                // onError is called next. So a caller can see the
                                                // partial effects of its own onSuccess and then also
                                                // receive onError.
                                                try {
                                                    Log.d(getTag(),"loadResourceListDataViaServer success data")
                                                    it.invoke(bean.resourceGroupList)
                                                }catch (e:IllegalStateException){
                                                    Log.d(getTag(),"loadResourceListDataViaServer IllegalStateException：${e.cause}")
                                                    onError?.invoke("request error")
                                                }
                                            }
                                        }

                                    } else {
                                        // 处理错误响应
                                        withContext(Dispatchers.Main) {
                                            Log.d(getTag(),"loadResourceListDataViaServer onResponse code error" + (bean?.c?:""))
                                            onError?.invoke("request error")
                                        }
                                    }
                                }
                            }
                        } else {
                            Log.d(getTag(),"loadResourceListDataViaServer onResponse request error")
                            onError?.invoke("request error")
                        }
                    }
                })
    }

    /**
     * Get resource list from server
     */
    fun loadResourceListDataFromServer(context: Context, resourceType: Int, onError:((String)->Unit)?,
                                      onSuccess:((List<Category>) -> Unit)?, ab: Int) {
        val appName = context.packageName
        val vcString = AppVersionUtils.getVersionCode(context).toString()
        val cp = context.packageName
        var ifCdn = false
        config?.let {
            ifCdn = it.ifCdn
        }
        var ifTran = true
        config?.let {
            ifTran = it.ifTran
        }
        val tran = if(ifTran)1 else 0
        // Works like loadResourceListDataViaServer, but for a single resourceType and the
        // category-based ResourceGroupListBeanNew layout.
        val call = try {
            api?.getResourceList(appName, vcString, cp, "1",ifCdn, tran,
                    ab,resourceType,true)
        }catch (e:InternalError){
            Logger2.log(getTag(),"loadResourceListDataFromServer InternalError fail:${e.cause}")
            onError?.invoke("request error")
            return
        }
        call?.enqueue(object : Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        Logger2.log(getTag(),"loadResourceListDataFromServer fail:$t")
                        Log.d(getTag(),"loadResourceListDataFromServer fail:$t")
                        onError?.invoke(t.toString())
                    }

                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        Logger2.log("edit_param","onResponse thread :${Thread.currentThread().name}" )
                        Log.d(getTag(),"loadResourceListDataFromServer onResponse")
                        // The same 200-only rule applies here; a null body again calls neither
                        // callback.
                        if (response.isSuccessful && response.code() == 200) {
                            response.body()?.let {
                                CoroutineScope(Dispatchers.IO).launch {
                                    val json = String(it.bytes())
                                    Log.d(getTag(),"loadResourceListDataFromServer onResponse jsonStr:$json")
                                    val bean = JsonUtils.fromJson(
                                        json,
                                        ResourceGroupListBeanNew::class.java
                                    )
                                    Log.d(getTag(),"loadResourceListDataFromServer onResponse after gson parse")
                                    if (bean?.c == 200) {
                                        Log.d(getTag(),"loadResourceListDataFromServer onResponse code 200")

                                        // Resources are nested as category, then group, then
                                        // resource, and each one gets origin REMOTE.
                                        bean.resourceCategoryList?.forEach { category ->
                                            category.groupList.forEach { resourceGroup ->
                                                resourceGroup.resourceList.forEach {
                                                    it.origin = "REMOTE"
                                                }
                                            }
                                        }
                                        Log.d(getTag(),"loadResourceListDataViaServer onResponse get grouplist")
                                        // The list is saved under resourceType itself, not under
                                        // the first entry of an id list.
                                        ResourcePaths.manager.saveResourceList(
                                            context,
                                            Gson().toJson(bean,ResourceGroupListBeanNew::class.java),resourceType
                                        )
                                        Log.d(getTag(),"loadResourceListDataViaServer onResponse save grouplist")
                                        withContext(Dispatchers.Main) {
                                            onSuccess?.let {
                                                try {
                                                    Log.d(getTag(),"loadResourceListDataViaServer success data")
                                                    it.invoke(bean.resourceCategoryList)
                                                }catch (e:IllegalStateException){
                                                    Log.d(getTag(),"loadResourceListDataViaServer IllegalStateException：${e.cause}")
                                                    onError?.invoke("request error")
                                                }
                                            }
                                        }

                                    } else {
                                        // 处理错误响应
                                        withContext(Dispatchers.Main) {
                                            Log.d(getTag(),"loadResourceListDataViaServer onResponse code error" + (bean?.c?:""))
                                            onError?.invoke("request error")
                                        }
                                    }
                                }
                            }
                        } else {
                            Log.d(getTag(),"loadResourceListDataViaServer onResponse request error")
                            onError?.invoke("request error")
                        }
                    }
                })
    }
}
