package com.cydelor.fxeditor;

public class StickerDownloader {
    private static final StickerDownloader INSTANCE = new StickerDownloader();
    public static StickerDownloader getInstance() { return INSTANCE; }
}
