/*
 * Picks a title's text for a locale. A JSON object is looked up by the locale's language code;
 * anything else is returned as it is.
 */
package com.cydelor.store;

import org.json.JSONObject;

import java.util.Locale;

/** A title given per language as JSON ({"en": "...", "de": "..."}), or as plain text. */
public class TitleTranslator {
    private final String title;

    public TitleTranslator(String title) {
        this.title = title;
    }

    public String getText(Locale locale) {
        if (title == null || !title.trim().startsWith("{")) {
            return title;
        }
        try {
            JSONObject o = new JSONObject(title);
            // Only the bare language code is used, so pt-BR and pt-PT both read "pt". A missing
            // language falls back to "en", then to the raw JSON text. For example, {"en":"Sale"}
            // under a German locale gives "Sale".
            String text = o.optString(locale.getLanguage(), null);
            return text != null ? text : o.optString("en", title);
        } catch (Exception e) {
            return title;
        }
    }
}
