/*
 * Decodes a shop text as UTF-8 URL encoding, falling back to the raw text if decoding throws, then
 * lets TitleTranslator pick the variant for the device's default locale.
 */
package com.cydelor.store.util;

import com.cydelor.store.TitleTranslator;

import java.net.URLDecoder;
import java.util.Locale;

/** Shop texts arrive URL-encoded and may be given per language. */
public class ResourceTextHelper {
    public static String resolveText(String text) {
        // Null passes through without reaching the decoder.
        if (text == null) {
            return null;
        }
        String decoded;
        try {
            decoded = URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            decoded = text;
        }
        return new TitleTranslator(decoded).getText(Locale.getDefault());
    }
}
