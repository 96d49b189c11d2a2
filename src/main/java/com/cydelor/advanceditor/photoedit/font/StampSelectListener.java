package com.cydelor.advanceditor.photoedit.font;

public interface StampSelectListener {
}
