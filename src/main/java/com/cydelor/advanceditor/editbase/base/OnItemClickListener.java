package com.cydelor.advanceditor.editbase.base;

import android.view.View;

/** A tap on an item of an editor list, with the item's data. */
public interface OnItemClickListener {
    void onItemClick(View view, int position, Object data);
}
