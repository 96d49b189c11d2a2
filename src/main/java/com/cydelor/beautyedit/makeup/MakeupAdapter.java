package com.cydelor.beautyedit.makeup;

import java.util.List;

public interface MakeupAdapter {
    public interface OnItemClickListener {
    }
    public void clearDownloading(int a) { }
    public void setDownloading(int a) { }
    public void setSelected(int a) { }
    public void updateData(List<MakeupTemplate2> a) { }
}
