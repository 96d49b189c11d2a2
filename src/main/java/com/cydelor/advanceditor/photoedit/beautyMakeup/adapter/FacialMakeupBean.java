package com.cydelor.advanceditor.photoedit.beautyMakeup.adapter;

import android.content.Context;
import com.cydelor.advanceditor.editbase.engine.MakeupType;

public class FacialMakeupBean {
    public Object getTemplate(Context a, MakeupType b) { return null; }
    public static Object getJSonFromAsset(Context a) { return null; }
}
