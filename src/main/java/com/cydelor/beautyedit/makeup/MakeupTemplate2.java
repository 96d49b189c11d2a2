package com.cydelor.beautyedit.makeup;

public class MakeupTemplate2 {
    public Object getName() { return null; }
    public Object getPath() { return null; }
    public boolean isAvailable() { return false; }
}
