package com.cydelor.advanceditor.editbase.engine;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * One makeup element: its picture (srcImg), the makeup part it belongs to, where it sits on the
 * face (fractions of the face rectangle) and how strongly it is drawn.
 */
public class FaceEle {
    @SerializedName("SCName")
    public String srcImg = "";
    @SerializedName("MakeUp")
    public int makeUp;
    @SerializedName("Left")
    public float left;
    @SerializedName("Top")
    public float top;
    @SerializedName("Right")
    public float right = 1f;
    @SerializedName("Bottom")
    public float bottom = 1f;
    @SerializedName("Alpha")
    public float alpha = 1f;
    public transient float strength;
    public transient MakeupType type;

    public static FaceEle createByJson(String json, float strength, MakeupType type) {
        FaceEle ele = new Gson().fromJson(json, FaceEle.class);
        if (ele == null) {
            ele = new FaceEle();
        }
        ele.strength = strength;
        ele.type = type;
        return ele;
    }
}
