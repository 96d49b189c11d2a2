package com.cydelor.advanceditor.editbase.util

import com.cydelor.base.CountryCodeStore
import org.json.JSONException
import org.json.JSONObject

/**
 * A text given in several languages as a JSON object ({"en":"Hi","fr":"Salut"}). Text that is not
 * such an object is the same in every language.
 */
class MultiLangString(private val text: String?) {
    /** The English text (the first one when there is none), else the text as given. */
    fun getDefault(): String? = try {
        val json = JSONObject(text ?: "")
        json.optString("en").ifEmpty { json.keys().asSequence().firstOrNull()?.let(json::optString) ?: text }
    } catch (e: JSONException) {
        text
    }

    /** The text of the current language, as the app picks it for every localized name. */
    fun getLocalized(): String? = CountryCodeStore.getLocalizedText(text)
}
