package com.cydelor.advanceditor.editbase.util;

/**
 * The decoder of the resource names the filter configs hide. No decoding is written here: the
 * text is handed back unchanged.
 */
public class StringDecoder {
    private static final StringDecoder INSTANCE = new StringDecoder();

    public static StringDecoder getInstance() {
        return INSTANCE;
    }

    public String decode(String source) {
        return source;
    }
}
