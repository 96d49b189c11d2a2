package com.cydelor.store.sticker.server.response;

public class Sticker {
    public Object time;
    public String getAbKey() { return null; }
    public String getResPackage() { return null; }
    public boolean getBgmType() { return false; }
    public boolean getResId() { return false; }
    public boolean isABTest() { return false; }
    public boolean isMakeupSticker() { return false; }
    public boolean isNeedLockSticker() { return false; }
    public static int stickerWithId(int a) { return 0; }
    public void checkAbTest(String a) { }
    public void reset() { }
    public void setIsNew(int a) { }
    public void setResLocal(String a) { }
}
