package logging

import com.cydelor.common.utils.Logger2
import debug.DebugCategory

/**
 * The ad SDK's debug log: each line names its category and ad slot besides the tag.
 */
class AdLogger {
    fun debug(tag: String, category: DebugCategory, slotId: Int, msg: String) = Logger2.debug(tag, line(category, slotId, msg))
    fun info(tag: String, category: DebugCategory, slotId: Int, msg: String) = Logger2.info(tag, line(category, slotId, msg))
    fun warn(tag: String, category: DebugCategory, slotId: Int, msg: String) = Logger2.warn(tag, line(category, slotId, msg))
    fun error(tag: String, category: DebugCategory, slotId: Int, msg: String) = Logger2.error(tag, line(category, slotId, msg))

    private fun line(category: DebugCategory, slotId: Int, msg: String) = "[${category.name}][$slotId] $msg"

    companion object {
        /** The category of the config loading lines. */
        @JvmStatic
        fun logCategory(): DebugCategory = DebugCategory.AD_CONFIG
    }
}
