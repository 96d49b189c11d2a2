/*
 * Carries the inputs of one double-exposure edit as a plain mutable bean. The constructor takes
 * only the four values IBmpEditParam requires, and the filter path, strength, mask and matrix are
 * filled in afterwards through their setters. No accessor checks, copies or converts its value.
 */
package com.calnonex.component.base.component.edit.param;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Input of a double exposure: the blend filter, its strength, the subject's mask and the blend's
 * placement matrix. A Java class, so that its users may use both the setters and the property
 * form.
 */
public class DoubleExposureParam implements IBmpEditParam {
    private Bitmap inputBitmap;
    private Context context;
    private String taskUid;
    private String layerId;
    private String filterPath = "";
    /**
     * Boxed and without a default, so getStrength returns null until setStrength is called;
     * unboxing that null into a primitive float throws NullPointerException.
     */
    private Float strength;
    private Bitmap maskBitmap;
    /**
     * setMat keeps the caller's array itself, so later writes to that array show through getMat;
     * it is null until set.
     */
    private float[] mat;

    public DoubleExposureParam(Bitmap inputBitmap, Context context, String taskUid, String layerId) {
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
    public String getFilterPath() { return filterPath; }
    public void setFilterPath(String value) { filterPath = value; }
    public Float getStrength() { return strength; }
    public void setStrength(Float value) { strength = value; }
    public Bitmap getMaskBitmap() { return maskBitmap; }
    public void setMaskBitmap(Bitmap value) { maskBitmap = value; }
    public float[] getMat() { return mat; }
    public void setMat(float[] value) { mat = value; }
}
