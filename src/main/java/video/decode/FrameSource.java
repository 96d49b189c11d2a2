package video.decode;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import router.TaskCacheManager;

/**
 * The frames of a short video, decoded one at a time: the index of the current frame, its display
 * time, and a request for the next decoded frame.
 */
public interface FrameSource {
    void setPixelConfig(@NonNull Bitmap.Config config);

    int getFrameIndex();

    int getFileSize();

    void setCurrentFrame(Bitmap currentFrame);

    Bitmap getCurrentFrame();

    @Nullable
    Bitmap peekFrame();

    /** Moves to the next frame, back to the first after the last. */
    void advanceFrame();

    /** How long the current frame shows, in ms. */
    int getFrameTime();

    /** Decodes the current frame and hands it to the callback. */
    void requestFrame(TaskCacheManager.ResourceCallback cb);

    int identity();
}
