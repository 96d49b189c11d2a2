package com.cydelor.common.network.download;

public interface DownloadCallback {
}
