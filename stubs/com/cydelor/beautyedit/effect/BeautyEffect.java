package com.cydelor.beautyedit.effect;

public class BeautyEffect {
    public boolean hasChanges() { return false; }
    public void onDestroy() { }
    public void onPause() { }
    public void onResume() { }
    public void setManualMode(boolean a) { }
    public void showOriginal(boolean a) { }
}
