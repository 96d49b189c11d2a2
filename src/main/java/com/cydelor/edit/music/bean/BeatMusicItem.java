package com.cydelor.edit.music.bean;

import java.io.Serializable;

/**
 * A background music choice of the video editor: the file in use (path, a clip of originalPath
 * from startTime), where it came from (musicType, musicId) and its length in ms.
 */
public class BeatMusicItem implements Serializable {
    public static final int TYPE_LOCAL = 1;
    public static final int TYPE_CLOUD = 2;

    /** The kind of a music taken from the device. */
    public static final BeatMusicItem LOCAL_ITEM = new BeatMusicItem();

    static {
        LOCAL_ITEM.musicType = TYPE_LOCAL;
        LOCAL_ITEM.musicId = "Local";
    }

    public int musicType;
    public String musicId;
    public String name;
    public String path;
    public String filePath;
    public String originalPath;
    public long startTime;
    public int position;
    private long duration;

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
