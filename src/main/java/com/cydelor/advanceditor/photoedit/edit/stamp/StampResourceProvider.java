package com.cydelor.advanceditor.photoedit.edit.stamp;

public class StampResourceProvider {
    public void release() { }
}
