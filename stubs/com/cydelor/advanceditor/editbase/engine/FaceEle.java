package com.cydelor.advanceditor.editbase.engine;

public class FaceEle {
    public Object srcImg;
    public static FaceEle createByJson(String a, float b, MakeupType c) { return null; }
}
