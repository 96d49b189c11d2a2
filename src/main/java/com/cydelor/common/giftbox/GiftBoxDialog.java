package com.cydelor.common.giftbox;

import com.cydelor.photoeditor.MainActivity;

public interface GiftBoxDialog {
    public interface MenuClickListener {
    }
    public void dismiss() { }
    public void hide() { }
    public void setMenuClickListener(MainActivity a) { }
    public void show() { }
}
