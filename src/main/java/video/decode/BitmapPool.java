package video.decode;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/** Where a decoder takes its frame bitmaps and byte buffers from, and gives them back. */
public interface BitmapPool {
    @NonNull
    Bitmap getBitmap(int width, int height, @NonNull Bitmap.Config config);

    void putBitmap(@NonNull Bitmap bitmap);

    @NonNull
    byte[] getByteArray(int size);

    void putByteArray(@NonNull byte[] bytes);
}
