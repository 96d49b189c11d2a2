package com.cydelor.fxeditor.util;

public class StickerFileUtil {
    public static boolean isUnzipped(Integer a) { return false; }
    public static void clearDir(String a) { }
}
