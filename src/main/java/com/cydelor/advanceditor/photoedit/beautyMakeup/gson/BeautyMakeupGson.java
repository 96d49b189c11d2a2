package com.cydelor.advanceditor.photoedit.beautyMakeup.gson;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A makeup material (material_pack.json): its id, the colour tables applied before and after the
 * elements, the elements drawn on the face and those drawn without a colour table.
 */
public class BeautyMakeupGson {
    @SerializedName("ID")
    private int id;
    @SerializedName("FirstLut")
    private String firstLut = "";
    @SerializedName("LastLut")
    private String lastLut = "";
    @SerializedName("FacePart")
    private List<FacePartBean> facePart = new ArrayList<>();
    @SerializedName("NoFilterPart")
    private List<NoFilterPartBean> noFilterPart = new ArrayList<>();

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public String getFirstLut() {
        return firstLut == null ? "" : firstLut;
    }

    public void setFirstLut(String firstLut) {
        this.firstLut = firstLut;
    }

    public String getLastLut() {
        return lastLut == null ? "" : lastLut;
    }

    public void setLastLut(String lastLut) {
        this.lastLut = lastLut;
    }

    public List<FacePartBean> getFacePart() {
        return facePart;
    }

    public List<NoFilterPartBean> getNoFilterPart() {
        return noFilterPart;
    }

    public void setNoFilterPart(List<NoFilterPartBean> noFilterPart) {
        this.noFilterPart = noFilterPart;
    }

    /** An element drawn on the face; its fields are read by FaceEle. */
    public static class FacePartBean {
        @SerializedName("SCName")
        private String scName = "";
        @SerializedName("MakeUp")
        private int makeUp;
        @SerializedName("Left")
        private float left;
        @SerializedName("Top")
        private float top;
        @SerializedName("Right")
        private float right = 1f;
        @SerializedName("Bottom")
        private float bottom = 1f;
        @SerializedName("Alpha")
        private float alpha = 1f;

        public String getSCName() {
            return scName;
        }

        public void setSCName(String scName) {
            this.scName = scName;
        }

        public int getMakeUp() {
            return makeUp;
        }
    }

    /** An element drawn after the last colour table, e.g. lips (5), brows (9, 10), blush (101). */
    public static class NoFilterPartBean extends FacePartBean {
    }
}
