package com.cydelor.advanceditor.photoedit.beautyMakeup.gson;

import java.util.List;

public class BeautyMakeupGson {
    public interface FacePartBean {
    }
    public interface NoFilterPartBean {
    }
    public List<BeautyMakeupGson.FacePartBean> getFacePart() { return null; }
    public List<BeautyMakeupGson.NoFilterPartBean> getNoFilterPart() { return null; }
    public String getFirstLut() { return null; }
    public String getID() { return null; }
    public String getLastLut() { return null; }
    public void setFirstLut(String a) { }
    public void setID(Integer a) { }
    public void setLastLut(String a) { }
}
