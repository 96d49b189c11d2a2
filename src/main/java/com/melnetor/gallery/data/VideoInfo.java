package com.melnetor.gallery.data;

import com.cydelor.base.album.PhotoInfo;

/** A video of the gallery: a media item of type 2 with its length and file size. */
public class VideoInfo extends PhotoInfo {
    private long duration;
    private long size;
    /** Where a clip of this video starts, in milliseconds. */
    public long startTime;

    @Override
    public int getType() {
        return 2;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
