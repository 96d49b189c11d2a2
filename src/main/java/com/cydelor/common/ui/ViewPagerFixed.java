package com.cydelor.common.ui;

public class ViewPagerFixed {
    public Object getContext() { return null; }
    public void setAdapter(PagerAdapter a) { }
    public void setCurrentItem(int a, boolean b) { }
    public void setOnPageChangeListener(OnPageChangeListener a) { }
    public void setOnTouchListener(OnTouchListener a) { }
}
