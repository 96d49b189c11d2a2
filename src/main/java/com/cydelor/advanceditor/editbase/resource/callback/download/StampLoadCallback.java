package com.cydelor.advanceditor.editbase.resource.callback.download;

public interface StampLoadCallback {
}
