package com.cydelor.advanceditor.photoedit.adapter;

import com.cydelor.advanceditor.photoedit.view.EditorViewBoken;

public interface BokenAdapter {
    public interface OnItemClickListener {
    }
    public void setOnItemClickListener(EditorViewBoken a) { }
}
