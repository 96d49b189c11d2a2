package com.cydelor.advanceditor.editbase.util;

/** Callbacks of a resource file download. */
public class FileDownloader {
    public interface DownloadCallback {
        void onSuccess();

        default void onProgress(int progress) {
        }

        default void onFailure(String error) {
        }
    }
}
