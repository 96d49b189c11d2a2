/*
 * Keeps one process-wide instance holding a caller-set resource path and an initialized flag, plus
 * a fixed 2048 px size limit. It forwards the bottom panel height and the effect "new" flags to
 * AppConfig, and reads the language from the default locale on each call.
 */
package com.cydelor.advanceditor.editbase;

import java.util.Locale;

/** Settings of the editor module: where resources are kept and the size limits. */
public class EditorConfig {
    private static final EditorConfig INSTANCE = new EditorConfig();
    /**
     * EditorHost.sampleSize doubles the sample until both sides fit: a 5000 px side gives 5000,
     * then 2500, then 1250 at sample 4.
     */
    private static final int MAX_IMAGE_SIZE = 2048;

    private String resourcePath;
    private boolean initialized;

    public static EditorConfig getInstance() {
        return INSTANCE;
    }

    /** The longest side a picture is decoded to. */
    public static int getMaxImageSize() {
        return MAX_IMAGE_SIZE;
    }

    public void initialize() {
        // Only sets the flag; nothing else is prepared here.
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public int getBottomHeight() {
        return AppConfig.getInstance().getBottomPanelHeight();
    }

    public String getLanguage() {
        // Gives the language code only, such as "en", re-read on every call.
        return Locale.getDefault().getLanguage();
    }

    public boolean isNew(int effect) {
        return AppConfig.getInstance().isNew(effect);
    }
}
