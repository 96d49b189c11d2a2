package com.melnetor.gallery.data;

import com.cydelor.base.album.PhotoInfo;

/** An empty cell one item tall that keeps room at the end of a list (view type 64). */
public class ConstraintBoxInfo extends PhotoInfo {
    @Override
    public int getType() {
        return 64;
    }
}
