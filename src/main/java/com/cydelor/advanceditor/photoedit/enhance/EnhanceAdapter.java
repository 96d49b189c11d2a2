package com.cydelor.advanceditor.photoedit.enhance;

public class EnhanceAdapter {
    public interface OnItemClickListener {
    }
}
