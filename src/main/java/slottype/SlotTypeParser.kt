package slottype

import com.cydelor.plutussdk.common.AdType

/**
 * Reads the slot type of the ad config, given as the format name ("Interstitial") or its short
 * code ("IS"), in any case. Returns the format's AdType.value, or "" for a type the SDK can't show.
 */
object SlotTypeParser {
    @JvmStatic
    fun toAdType(type: String): String {
        val t = type.trim()
        if (t.isEmpty()) return ""
        return AdType.values().firstOrNull {
            it != AdType.NONE && (it.value.equals(t, true) || it.name.equals(t, true))
        }?.value ?: ""
    }
}
