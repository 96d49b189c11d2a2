package com.cydelor.base.manager

import android.content.Context
import com.cydelor.base.bean.MagicAiResponse
import com.cydelor.base.bean.TemplateResponse
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.common.utils.FileUtils2
import com.cydelor.common.utils.Logger2
import com.cydelor.common.utils.PreferenceUtils
import com.cydelor.store.extension.model.TemplateGroup
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Where the screens get the template groups, the banners and the AI portrait styles from: the
 * answers of the app server as ServerRequestManager saves them (files under files/template_source),
 * or the server itself. The template list counts as fresh for a day after it was last fetched
 * (the time kept under SP_KEY_AI_PHOTO_HOME_LIST).
 */
class TemplateSourceManager private constructor() {

    fun saveTemplateResponse(context: Context, body: String) {
        FileUtils2.writeText(body, cacheFile(context, TEMPLATE_FILE).absolutePath)
    }

    fun saveBannerResponse(context: Context, body: String) {
        FileUtils2.writeText(body, cacheFile(context, BANNER_FILE).absolutePath)
    }

    /** The url the home banners were last read from. */
    fun saveHomeBannerSource(context: Context, url: String) {
        PreferenceUtils.putValue(context, KEY_BANNER_SOURCE, url)
    }

    /** The style list of one request type (the gender asked for) is kept in its own file. */
    fun saveAigcStyleData(context: Context, body: String, requestType: Int) {
        FileUtils2.writeText(body, cacheFile(context, "aigc_style_$requestType.json").absolutePath)
    }

    /**
     * The template groups of the saved template list; the groups are empty when the list has none,
     * and a missing or unreadable file goes to onError. Both answer on the main thread.
     */
    fun loadCacheData(context: Context, onSuccess: (List<TemplateGroup>) -> Unit, onError: (String) -> Unit) {
        readCache(context, TEMPLATE_FILE, TemplateResponse::class.java, onError) {
            onSuccess(it.data?.groupList ?: emptyList())
        }
    }

    /** The template groups from the server; the answer is saved by ServerRequestManager. */
    fun requestServerData(context: Context, onError: (String) -> Unit, onSuccess: (List<TemplateGroup>) -> Unit) {
        ServerRequestManager.instance.loadTemplateList(context, onError) {
            onSuccess(it.data?.groupList ?: emptyList())
        }
    }

    /**
     * The template groups for the screens: the saved list while it is fresh, else the server's
     * (which renews the time); when one source fails or is empty the other one is tried.
     */
    fun loadTemplateGroups(context: Context, onSuccess: (List<TemplateGroup>) -> Unit, onError: (String) -> Unit) {
        val appContext = context.applicationContext
        val fetched = PreferenceUtils.getLong(appContext, KEY_TEMPLATE_TIME, -1L)
        val fromServer = {
            requestServerData(appContext, { error ->
                Logger2.debug(TAG, "server: $error")
                loadCacheData(appContext, { if (it.isNotEmpty()) onSuccess(it) else onError(error) }, { onError(error) })
            }) { groups ->
                if (groups.isNotEmpty()) PreferenceUtils.putLong(appContext, KEY_TEMPLATE_TIME, System.currentTimeMillis())
                onSuccess(groups)
            }
        }
        if (System.currentTimeMillis() - fetched < CACHE_DURATION) {
            loadCacheData(appContext, { if (it.isNotEmpty()) onSuccess(it) else fromServer() }, { fromServer() })
        } else {
            fromServer()
        }
    }

    /** The saved style list of this request type. */
    fun loadMagicAi(context: Context, requestType: Int, onSuccess: (MagicAiResponse) -> Unit, onError: (String) -> Unit) {
        readCache(context, "aigc_style_$requestType.json", MagicAiResponse::class.java, onError, onSuccess)
    }

    private fun <T> readCache(
        context: Context, name: String, clazz: Class<T>, onError: (String) -> Unit, onSuccess: (T) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            val file = cacheFile(context, name)
            val result = runCatching { Gson().fromJson(file.readText(), clazz) }.getOrNull()
            withContext(Dispatchers.Main) {
                if (result != null) onSuccess(result) else onError("cache data is null")
            }
        }
    }

    private fun cacheFile(context: Context, name: String) = File(context.filesDir, "template_source/$name")

    private object Holder {
        val manager = TemplateSourceManager()
    }

    companion object {
        private const val TAG = "TemplateSourceManager"
        private const val TEMPLATE_FILE = "template_list.json"
        private const val BANNER_FILE = "home_banner.json"
        private const val KEY_TEMPLATE_TIME = "SP_KEY_AI_PHOTO_HOME_LIST"
        private const val KEY_BANNER_SOURCE = "home_banner_source"
        private const val CACHE_DURATION = 24L * 60 * 60 * 1000

        @JvmStatic
        fun getInstance(): TemplateSourceManager = Holder.manager
    }
}
