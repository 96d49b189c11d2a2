package com.cydelor.advanceditor.editbase.resource.manager;

public class StampDownloadManager {
    private static final StampDownloadManager INSTANCE = new StampDownloadManager();
    public static StampDownloadManager getInstance() { return INSTANCE; }
    public void cancelAll() { }
}
