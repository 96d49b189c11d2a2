package listener;

import com.cydelor.edit.music.bean.BeatMusicItem;

/**
 * Events of the music clip view: the chosen start moves, playback of the choice, and the clip
 * result (null when clipping failed).
 */
public interface MusicClipListener {
    void onSelectionChanged(long time);

    void onPlay();

    void onStopped();

    void onClipping(boolean clipping);

    boolean isClipEnabled();

    void onConfirm();

    void onMusicItemSelected(BeatMusicItem item);
}
