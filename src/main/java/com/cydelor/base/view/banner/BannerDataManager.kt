package com.cydelor.base.view.banner

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cydelor.base.bean.BannerItem
import com.cydelor.base.manager.TemplateListManager
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.store.extension.model.TemplateGroup
import java.io.File

/**
 * The home banners: from the server (and then kept in a file), or from that file.
 */
object BannerDataManager {

    private val listType = object : TypeToken<MutableList<BannerItem>>() {}.type

    private fun cacheFile(context: Context) = File(context.filesDir, "banner/home_banners.json")

    /** Loads the banners from the server; a non-empty list is kept for [loadCacheBanners]. */
    fun loadServerBanners(onError: (String) -> Unit, onSuccess: (MutableList<BannerItem>?) -> Unit) {
        val context = AppContextHolder.getAppContext()
        ServerRequestManager.instance.loadHomeBanner(context, { onError(it) }) { response ->
            val banners = runCatching {
                Gson().fromJson<MutableList<BannerItem>>(response.data, listType)
            }.getOrNull()
            if (!banners.isNullOrEmpty()) {
                runCatching {
                    val file = cacheFile(context)
                    file.parentFile?.mkdirs()
                    file.writeText(Gson().toJson(banners))
                }
            }
            onSuccess(banners)
        }
    }

    /** Reads the kept banners; a missing or unreadable file is an error. */
    fun loadCacheBanners(onError: (String) -> Unit, onSuccess: (MutableList<BannerItem>?) -> Unit) {
        val file = cacheFile(AppContextHolder.getAppContext())
        val banners = runCatching {
            Gson().fromJson<MutableList<BannerItem>>(file.readText(), listType)
        }
        banners.onSuccess { onSuccess(it) }.onFailure { onError(it.toString()) }
    }

    /**
     * The loaded template group with the same id, which carries the current templates; the
     * given group when none is loaded.
     */
    fun resolveTemplateGroup(group: TemplateGroup): TemplateGroup =
        TemplateListManager.templateGroups.firstOrNull { it.id == group.id && !it.resourceList.isNullOrEmpty() } ?: group
}
