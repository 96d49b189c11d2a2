/*
 * Loads style templates for a given visitedCount, from local data if the server was last fetched
 * within a day and from the server otherwise. Each visitedCount has its own cache timestamp in
 * preferences, written only after a successful server load.
 */
package com.lanbetec.magic

import android.app.Application
import com.cydelor.base.bean.MagicAiTemplate
import com.cydelor.base.manager.TemplateSourceManager
import com.cydelor.base.net.ServerRequestManager
import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.PreferenceUtils

class MagicStyleResViewModel(appContext: Application) : MagicBaseViewModel(appContext) {

    companion object {

    }

    fun loadStyles(
        visitedCount: Int,
        fail: (String) -> Unit,
        success: (List<MagicAiTemplate>?) -> Unit
    ) {
        // A value of -1 means the server was never fetched, so the difference is far above a day
        // and the server is used. Example: a fetch 10 hours ago gives 36,000,000 ms, which is
        // under 86,400,000, so local data is used.
        val timestamp = PreferenceUtils.getLong(
            AppContextHolder.getAppContext(),
            "magic_ai_style_cache_time_" + visitedCount,
            -1L
        )
        // 缓存一天内使用本地数据
        if (System.currentTimeMillis() - timestamp < 86400000L) {
            loadLocalData(visitedCount, fail, success)
        } else {
            loadServerData(visitedCount, fail, success)
        }
    }

    private fun loadLocalData(
        visitedCount: Int,
        fail: (String) -> Unit,
        success: (List<MagicAiTemplate>?) -> Unit
    ) {
        // This call takes success before fail, while the server call takes fail before success.
        TemplateSourceManager.getInstance().loadMagicAi(
            AppContextHolder.getAppContext(),
            visitedCount,
            { success.invoke(it.data?.styleGroupList) },
            fail
        )
    }

    private fun loadServerData(
        visitedCount: Int,
        fail: (String) -> Unit,
        success: (List<MagicAiTemplate>?) -> Unit
    ) {
        ServerRequestManager.instance.loadMagicAi(
            AppContextHolder.getAppContext(), visitedCount,
            fail,
            {
                success(it.data?.styleGroupList)
                // 缓存时间戳
                PreferenceUtils.putLong(
                    AppContextHolder.getAppContext(),
                    "magic_ai_style_cache_time_" + visitedCount,
                    System.currentTimeMillis()
                )
            }
        )
    }

}
