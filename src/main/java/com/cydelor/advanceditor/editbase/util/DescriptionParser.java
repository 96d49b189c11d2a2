package com.cydelor.advanceditor.editbase.util;

import android.text.TextUtils;

import org.json.JSONObject;

/** Reads the name out of a text package's description (JSON with a "name", or plain text). */
public class DescriptionParser {
    private final String description;

    public DescriptionParser(String description) {
        this.description = description;
    }

    public String parse() {
        if (TextUtils.isEmpty(description)) {
            return description;
        }
        try {
            return new JSONObject(description).optString("name", description);
        } catch (Exception e) {
            return description;
        }
    }
}
