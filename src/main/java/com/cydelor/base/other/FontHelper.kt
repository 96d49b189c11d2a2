package com.cydelor.base.other

import com.cydelor.common.utils.AppContextHolder
import com.cydelor.common.utils.Logger2
import com.jeremyliao.liveeventbus.LiveEventBus
import java.util.concurrent.Executors

/**
 * After a template's package is downloaded, looks up the fonts the template depends on (its
 * resDep) and then tells the waiting screen that the processing after the download has ended.
 */
object FontHelper {
    private val worker = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun loadResDepFonts(resDep: List<String>?, from: String) {
        worker.execute {
            val context = AppContextHolder.getAppContext()
            resDep.orEmpty().filter { utils.FontHelper.findFont(context, it) == null }.forEach {
                Logger2.debug("FontHelper", "font $it of the template is not on the device ($from)")
            }
            LiveEventBus.get<Boolean>("PROCESS_END_AFTER_DOWNLOAD_SUCCESS_ID").post(true)
        }
    }

    @JvmStatic
    fun loadFontDependencies(resDep: List<String>?, from: String) = loadResDepFonts(resDep, from)
}
