package com.cydelor.beautyedit.bean;

public class FeatureInfo {
    public Object intensity;
    public Object mode;
    public Object GetIntensity() { return null; }
    public void setIntensity(int a) { }
}
