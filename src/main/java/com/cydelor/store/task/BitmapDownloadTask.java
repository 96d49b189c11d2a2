package com.cydelor.store.task;

public class BitmapDownloadTask {
}
