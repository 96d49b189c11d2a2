package com.calnonex.component.base.component.edit.param;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;

/**
 * Input of a filter edit: the filter file, its strength, whether it is encrypted, and the one-pixel
 * container the render engine draws in. A Java class, so that its users may use both the setters
 * and the property form.
 */
public class FilterEditParam implements IBmpEditParam {
    private Bitmap inputBitmap;
    private Context context;
    private String taskUid;
    private String layerId;
    private String path = "";
    private float filterStrength = 1f;
    private boolean needDecrypt;
    private ViewGroup onePixelGroup;
    private Bitmap frontBmp;

    public FilterEditParam(Bitmap inputBitmap, Context context, String taskUid, String layerId) {
        this.inputBitmap = inputBitmap;
        this.context = context;
        this.taskUid = taskUid;
        this.layerId = layerId;
    }

    @Override public Bitmap getInputBitmap() { return inputBitmap; }
    @Override public void setInputBitmap(Bitmap value) { inputBitmap = value; }
    @Override public Context getContext() { return context; }
    @Override public void setContext(Context value) { context = value; }
    @Override public String getTaskUid() { return taskUid; }
    @Override public void setTaskUid(String value) { taskUid = value; }
    @Override public String getLayerId() { return layerId; }
    @Override public void setLayerId(String value) { layerId = value; }
    public String getPath() { return path; }
    public void setPath(String value) { path = value; }
    public float getFilterStrength() { return filterStrength; }
    public void setFilterStrength(float value) { filterStrength = value; }
    public boolean getNeedDecrypt() { return needDecrypt; }
    public void setNeedDecrypt(boolean value) { needDecrypt = value; }
    public ViewGroup getOnePixelGroup() { return onePixelGroup; }
    public void setOnePixelGroup(ViewGroup value) { onePixelGroup = value; }
    public Bitmap getFrontBmp() { return frontBmp; }
    public void setFrontBmp(Bitmap value) { frontBmp = value; }
}
