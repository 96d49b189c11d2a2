package com.cydelor.common.utils

import com.cydelor.base.CountryCodeStore
import org.json.JSONObject

/**
 * Names of template groups and templates. A server name may be a JSON object of localized names
 * ({"en": "...", "fr": "..."}): the display name is the one for the user's language, the internal
 * name the English one. A plain name is both.
 */
object GroupNameUtils {
    @JvmStatic
    fun getName(name: String?, internal: Boolean): String {
        if (name.isNullOrEmpty()) return ""
        val json = try {
            if (name.trimStart().startsWith("{")) JSONObject(name) else null
        } catch (e: Exception) {
            null
        } ?: return name
        if (internal) {
            return json.optString("en").ifEmpty { json.keys().asSequence().firstOrNull()?.let { json.optString(it) } ?: "" }
        }
        return CountryCodeStore.getLocalizedText(name) ?: ""
    }

    @JvmStatic fun normalize(name: String?, internal: Boolean) = getName(name, internal)
    @JvmStatic fun formatName(name: String?, internal: Boolean) = getName(name, internal)
    @JvmStatic fun getDisplayName(name: String?, internal: Boolean): String? = getName(name, internal).ifEmpty { null }
    @JvmStatic fun getShowName(name: String?) = getName(name, false)
    @JvmStatic fun getTemplateGroupName(name: String?) = getName(name, false)
    @JvmStatic fun parseShowName(name: String?) = getName(name, false)

    /** The folder name of a group: its name with anything but letters, digits, '-' and '_' as '_'. */
    @JvmStatic
    fun getGroupName(groupName: String?): String =
        (groupName ?: "").replace(Regex("[^A-Za-z0-9_-]"), "_")
}
