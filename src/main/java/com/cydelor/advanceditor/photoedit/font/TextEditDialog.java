package com.cydelor.advanceditor.photoedit.font;

public class TextEditDialog {
    public interface OnTextSaveListener {
    }
    public void show() { }
}
