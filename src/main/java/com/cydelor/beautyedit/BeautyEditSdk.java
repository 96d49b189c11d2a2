package com.cydelor.beautyedit;

public class BeautyEditSdk {
    private static final BeautyEditSdk INSTANCE = new BeautyEditSdk();
    public static BeautyEditSdk getInstance() { return INSTANCE; }
}
