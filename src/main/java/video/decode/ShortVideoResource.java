package video.decode;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

/** Glide's handle on a decoded short video: recycling it stops the video and frees its decoder. */
public class ShortVideoResource implements Resource<BitmapLoader> {
    private final BitmapLoader drawable;

    public ShortVideoResource(BitmapLoader drawable) {
        this.drawable = drawable;
    }

    @NonNull
    @Override
    public Class<BitmapLoader> getResourceClass() {
        return BitmapLoader.class;
    }

    @NonNull
    @Override
    public BitmapLoader get() {
        return drawable;
    }

    @Override
    public int getSize() {
        return drawable.getSize();
    }

    @Override
    public void recycle() {
        drawable.release();
    }
}
