package com.cydelor.advanceditor.photoedit.resource.adapter;

import java.util.List;

public class MuscleThumbAdapter {
    public interface ItemListener {
    }
    public void setData(List<String> a) { }
}
