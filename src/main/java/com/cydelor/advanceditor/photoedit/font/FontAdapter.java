package com.cydelor.advanceditor.photoedit.font;

import java.util.List;
import com.cydelor.advanceditor.editbase.base.ResourceInfo;
import com.cydelor.advanceditor.editbase.base.ResourceListener;

public class FontAdapter {
    public interface OnFontClickListener {
    }
    public Object getFontData() { return null; }
    public Object getFontName() { return null; }
    public Object getPosition() { return null; }
    public void getStampLoader() { }
    public void setFonts(List<ResourceInfo> a, int b) { }
    public void setResourceListener(ResourceListener a) { }
}
