package com.cydelor.advanceditor.photoedit.stamp;

import java.util.List;
import java.util.Map;
import com.cydelor.advanceditor.editbase.base.OnItemClickListener;
import com.cydelor.advanceditor.editbase.stamp.StampCategory;

public class StampCategoryAdapter {
    public Object getItem(int a) { return null; }
    public Object getItemCount() { return null; }
    public int indexOfCategory(String a) { return 0; }
    public int indexOfName(String a) { return 0; }
    public void notifyDataSetChanged() { }
    public void resetCategories(List<StampCategory> a, int b) { }
    public void setOnItemClickListener(OnItemClickListener a) { }
    public void setSelectedPosition(int a) { }
    public void updateCategories(List<StampCategory> a, Map<Integer, Boolean> c) { }
}
