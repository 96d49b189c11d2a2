/*
 * Picks the template mode. The VIP check comes first, then a stored config flag.
 */
package app.face

import com.cydelor.base.AppConfigCache
import com.cydelor.base.manager.VipManager

/**
 * Template Utils
 */
object TemplateUtils {

    /**
     * 0 ALL, 1 VIP, 2 FREE
     */
    fun getTemplateMode(): Int {
        return when {
            VipManager.isVip(false) -> {
                1
            }
            // TEMPLATE_ALL
            "1" == AppConfigCache.appStorage
                ?.getString("key_use_face_relate_template_tag", "0") -> {
                0
            }
            // TEMPLATE_FREE
            else -> {
                2
            }
        }
    }
}
