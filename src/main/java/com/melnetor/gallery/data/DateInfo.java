package com.melnetor.gallery.data;

import com.cydelor.base.album.PhotoInfo;

/** A date header cell of a list; it spans a whole row (view type 128). */
public class DateInfo extends PhotoInfo {
    @Override
    public int getType() {
        return 128;
    }
}
