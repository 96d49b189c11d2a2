package com.cydelor.advanceditor.photoedit.beautyMakeup.adapter;

public class MakeupTemplate {
    public Object mRoot;
    public Object getName() { return null; }
    public Object getThumbnail() { return null; }
    public Object getType() { return null; }
    public String getThumbUrl() { return null; }
    public boolean getPackageUrl() { return false; }
    public boolean isLocal() { return false; }
    public void setImgUrl(String a) { }
    public void setIndexImgUrl(String a) { }
    public void setLocal(boolean a) { }
    public void setPackageUrl(String a) { }
    public void setThumbUrl(String a) { }
}
