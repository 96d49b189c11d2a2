package com.cydelor.common.ui;

public class AdDialog {
    public interface AdDialogCallback {
    }
    public interface OnChoiceListener {
    }
    public void dismiss() { }
    public void show() { }
}
