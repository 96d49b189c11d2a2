package video.decode;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

/**
 * Byte buffers come from Glide's array pool; frame bitmaps are made for each decoder and dropped
 * when it is cleared (they may still be on screen, so they are not recycled).
 */
class PoolAdapter implements BitmapPool {
    private final ArrayPool arrayPool;

    PoolAdapter(ArrayPool arrayPool) {
        this.arrayPool = arrayPool;
    }

    @NonNull
    @Override
    public Bitmap getBitmap(int width, int height, @NonNull Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    @Override
    public void putBitmap(@NonNull Bitmap bitmap) {
    }

    @NonNull
    @Override
    public byte[] getByteArray(int size) {
        return arrayPool.get(size, byte[].class);
    }

    @Override
    public void putByteArray(@NonNull byte[] bytes) {
        arrayPool.put(bytes);
    }
}
