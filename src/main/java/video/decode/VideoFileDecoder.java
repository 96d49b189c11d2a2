/*
 * A Glide ResourceDecoder that turns a local video path into a ShortVideoResource. handles accepts
 * only files whose track 2 has a positive frame rate. decode builds a ShortVideoDecoder over a
 * PoolAdapter and picks the pixel config from the decode-format option. It then requests one frame
 * and blocks on the decoder's monitor until the worker's callback stores that frame, and finally
 * wraps the frame with the decoder in a BitmapLoader.
 */
package video.decode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.UnitTransformation;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.util.LogTime;
import com.cydelor.codecsdk.bean.GxMediaInfo;
import com.cydelor.codecsdk.util.GxMediaUtil;

import java.io.IOException;

import log.TagLogger;
import router.TaskCacheManager;

/**
 * 本地视频文件
 */
public class VideoFileDecoder implements ResourceDecoder<String, BitmapLoader> {

    private final PoolAdapter pool;
    private final Context context;

    VideoFileDecoder(
            Context context,
            com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool,
            com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool arrayPool) {
        // Keeping the application context means the decoder does not hold the caller's context.
        this.context = context.getApplicationContext();
        // The adapter wraps Glide's array pool and is handed to each decoder as its BitmapPool.
        this.pool = new PoolAdapter(arrayPool);
    }

    public VideoFileDecoder(Context context, com.bumptech.glide.Glide glide) {
        this(context, glide.getBitmapPool(), glide.getArrayPool());
    }

    @Override
    public ShortVideoResource decode(@NonNull String path, int width, int height, @NonNull Options options) {
        return decodeVideo(path, width, height, options);
    }

    @Override
    public boolean handles(@NonNull String fileUri, @NonNull Options options) throws IOException {
        GxMediaInfo mediaInfo = GxMediaUtil.getMediaInfo(fileUri);
        //必须有帧率有效的视频轨道
        return mediaInfo.hasTrack(2) && mediaInfo.getTrack(2).getFrameRate() > 0.0F;
    }

    @Nullable
    private ShortVideoResource decodeVideo(String path, int width, int height, Options options) {
        long started = LogTime.getLogTime();
        try {
            // Only PREFER_RGB_565 selects RGB_565; any other or unset value gives ARGB_8888. These
            // are the two configs setPixelConfig accepts.
            Bitmap.Config config =
                    options.get(DecodeFormatOption.FORMAT) == DecodeFormat.PREFER_RGB_565
                            ? Bitmap.Config.RGB_565
                            : Bitmap.Config.ARGB_8888;
            final FrameSource source = new ShortVideoDecoder(context, pool, path, width, height);
            source.setPixelConfig(config);
            // Moves to frame 1 before the first request, so the first bitmap delivered is frame 1.
            // A file with no video track throws in the decoder's constructor; the catch returns null.
            source.advanceFrame();
            // The callback runs on the decoder's worker thread; it stores the frame and wakes the
            // waiting thread under the decoder's monitor.
            source.requestFrame(new TaskCacheManager.ResourceCallback(null, 0, 0L) {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    synchronized (source) {
                        source.setCurrentFrame(resource);
                        source.notify();
                    }

                }
            });
            Bitmap firstFrame;
            // Blocks the calling thread until the worker delivers the first frame. An
            // interrupt ends the wait, releases the decoder and the load yields null.
            synchronized (source) {
                firstFrame = source.getCurrentFrame();
                // Checking before each wait means a frame stored before the wait begins is not
                // missed, and a spurious wakeup just waits again.
                while (null == firstFrame) {
                    try {
                        source.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        ((Clearable) source).clear();
                        return null;
                    }
                    firstFrame = source.getCurrentFrame();
                }
            }
            // The unit transformation leaves each frame unchanged.
            Transformation<Bitmap> mFramesLoader = UnitTransformation.get();
            TagLogger.log(this, "create ShortVideoDrawable file:" + path);
            BitmapLoader mTransform = new BitmapLoader(context, source, mFramesLoader, width,
                    height, firstFrame);
            return new ShortVideoResource(mTransform);
        } catch (Exception e) {
            // Any failure, including those thrown by prepare, yields null.
            return null;
        } finally {
            // Runs on success and on failure, and logs only when verbose logging is on for that
            // tag.
            if (Log.isLoggable("StringShortVideoDecoder", Log.VERBOSE)) {
                Log.v("StringShortVideoDecoder", "Decoded video from File in " + LogTime.getElapsedMillis(started));
            }
        }
    }

}
