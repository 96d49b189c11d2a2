package com.cydelor.advanceditor.photoedit.font.engine;

import com.cydelor.advanceditor.photoedit.font.StampSelectListener;

public class FontPresenter {
    public Object getHost() { return null; }
    public boolean hasFont(String a) { return false; }
    public void selectColor(int a) { }
    public void setOriginalShown(boolean a) { }
    public void setPreviewEnabled(boolean a) { }
    public void setStampSelectListener(StampSelectListener a) { }
}
