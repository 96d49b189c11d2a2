package com.cydelor.advanceditor.photoedit.enhance;

public class EnhanceItem {
    public Object getEnglishName() { return null; }
    public Object getType() { return null; }
}
