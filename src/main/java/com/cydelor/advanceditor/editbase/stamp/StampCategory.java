package com.cydelor.advanceditor.editbase.stamp;

import com.cydelor.common.resource.ResourceDownloadEvent;

public class StampCategory {
    public boolean mRoot;
    public Object getName() { return null; }
    public Object getResId() { return null; }
    public Object getShopType() { return null; }
    public boolean isLocalStampsInvalid() { return false; }
    public boolean isYunStamp() { return false; }
    public void setName(String a) { }
    public void setPackageNetUrl(String a) { }
    public void setResId(int a) { }
    public void setShopResourcePackageV2(ResourceDownloadEvent a) { }
    public void setThumbNetUrl(String a) { }
    public void setYunStamp(boolean a) { }
}
