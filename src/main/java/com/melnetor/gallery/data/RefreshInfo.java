package com.melnetor.gallery.data;

import com.cydelor.base.album.PhotoInfo;

/** The "loading more" footer cell of a list (view type 32). */
public class RefreshInfo extends PhotoInfo {
    @Override
    public int getType() {
        return 32;
    }
}
