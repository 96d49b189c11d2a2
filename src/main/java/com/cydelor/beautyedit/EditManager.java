package com.cydelor.beautyedit;

import android.graphics.Bitmap;
import com.cydelor.beautyedit.bean.FeatureInfo;

public class EditManager {
    public Object getImageHolder() { return null; }
    public void getEditParam() { }
    public void render(Bitmap a) { }
    public void setFeatureInfo(FeatureInfo a) { }
    public void setResultBitmap(Bitmap a) { }
}
