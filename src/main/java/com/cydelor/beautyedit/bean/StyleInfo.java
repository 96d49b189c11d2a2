package com.cydelor.beautyedit.bean;

public class StyleInfo {
    public Object mFeaturelist;
}
