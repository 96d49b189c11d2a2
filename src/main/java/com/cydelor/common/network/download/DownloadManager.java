package com.cydelor.common.network.download;

public class DownloadManager {
}
