package com.cydelor.advanceditor.editbase.engine;

public class MakeupType {
    public Object mCategory;
    public static Object BLUSH;
    public static Object EYEBROW;
    public static Object EYESHADOW;
    public static Object LIPS;
    public static Object STYLE;
    public static Object TRIMMING;
    public static MakeupType[] values() { return null; }
}
