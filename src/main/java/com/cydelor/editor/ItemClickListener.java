package com.cydelor.editor;

import com.cydelor.editor.ResourceData;

/** A tap on a resource of an effect editor's list; true when the tap was taken. */
public interface ItemClickListener {
    default boolean onItemClick(int position, ResourceData data) {
        return onResourceChanged(position, data);
    }

    default boolean onResourceChanged(int position, ResourceData data) {
        return false;
    }
}
