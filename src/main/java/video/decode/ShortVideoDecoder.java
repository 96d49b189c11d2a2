/*
 * Decodes frames of a short video file into two reused bitmaps on a dedicated handler thread.
 * prepare reads the media info, aligns the target size to multiples of 4, takes two bitmaps and a
 * scaled-frame buffer from the pool, and derives the per-frame duration and frame count.
 * requestFrame posts message 102 to a worker created on first use. The worker loads the retriever
 * once, fetches the frame at frameIndex times frameDuration, scales and copies it through
 * decodeFrame, then hands the bitmap to the callback. clear sets state 5, releases buffers unless
 * a decode is running, and quits the worker, whose message 101 destroys the retriever.
 */
package video.decode;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cydelor.codecsdk.GxVideoFrameRetriever;
import com.cydelor.codecsdk.bean.GxMediaInfo;
import com.cydelor.codecsdk.bean.GxMediaTrack;
import com.cydelor.codecsdk.bean.GxVideoFrame;
import com.cydelor.codecsdk.util.GxMediaUtil;
import com.cydelor.common.utils.Logger2;
import com.cydelor.imagetool.BitmapTool;
import com.cydelor.imagetool.ResizeTool;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import router.TaskCacheManager;

/**
 * 短视频Drawable核心解码器
 * （使用GxVideoFrameRetriever）
 */

public class ShortVideoDecoder implements FrameSource,Clearable {
    private static final String TAG = "StandardShortVideoDecoder";
    /**
     * Changed only by advanceFrame, which wraps it at frameCount; the worker multiplies it by
     * frameDuration to choose the time to fetch.
     */
    private int frameIndex;//从0开始的帧下标
    private int frameCount;
    /**
     * Holds the scaled frame, sized targetWidth*targetHeight*3/2 by prepare; releaseBuffers
     * returns it to bitmapPool.
     */
    private volatile byte[] yuvBuffer;
    private int targetWidth;
    private int targetHeight;
    private GxMediaInfo mediaInfo;
    private String path;
    /**
     * Written under the instance lock, so clear can tell whether it must leave the buffer release
     * to decodeFrame.
     */
    private volatile boolean processing = false;//是否正在解码
    private volatile int bufferIndex = 0;//双缓冲下标
    @NonNull
    private Bitmap.Config pixelConfig = Bitmap.Config.ARGB_8888;
    private volatile Bitmap[] frameBitmaps;
    GxVideoFrameRetriever retriever;

    private long timestamp = 0;
    private int frameDuration;//每帧的时长 ms
    private int defaultFps = 30;
    private Context context;
    private BitmapPool bitmapPool;

    public ShortVideoDecoder(Context context, @NonNull BitmapPool bitmapPool) {
        this.context = context;
        this.bitmapPool = bitmapPool;
        mediaInfo = new GxMediaInfo();
    }

    public ShortVideoDecoder(Context context, @NonNull BitmapPool bitmapPool, String filePath, int viewWidth, int viewHeight) {
        this(context, bitmapPool);
        prepare(filePath, viewWidth, viewHeight);
    }

    /**
     * 为目标使用的Bitmap分配内存（避免频繁GC）
     */
    private void allocateFrameBitmaps() {
        frameBitmaps = new Bitmap[2];
        for (int i = 0; i < frameBitmaps.length; i++) {
            // Uses the aligned target size that prepare sets just before this call.
            frameBitmaps[i] = bitmapPool.getBitmap(targetWidth, targetHeight, pixelConfig);
        }
        //测试：解码的第一帧刷成红色：注意这个时候我们还没有开始解码，如果解码成功这里会被正常的解码帧覆盖
        frameBitmaps[0].eraseColor(0xffff0000);
    }

    /**
     * 释放之前申请的Bitmap和缓冲区
     */
    private void releaseBuffers() {
        // Each field is set to null after it goes back to the pool, so a second call does nothing.
        if (yuvBuffer != null) {
            bitmapPool.putByteArray(yuvBuffer);
            yuvBuffer = null;
        }
        if (frameBitmaps != null) {
            for (Bitmap bitmap : frameBitmaps) {
                bitmapPool.putBitmap(bitmap);
            }
            frameBitmaps = null;
        }
    }

    /**
     * 设置像素格式，只支持ARGB_8888和RGB_565
     */
    @Override
    public void setPixelConfig(@NonNull Bitmap.Config config) {
        if (config != Bitmap.Config.ARGB_8888 && config != Bitmap.Config.RGB_565) {
            throw new IllegalArgumentException("Unsupported format: " + config
                    + ", must be one of " + Bitmap.Config.ARGB_8888 + " or " + Bitmap.Config.RGB_565);
        }
        this.pixelConfig = config;
    }

    @Override
    public int getFrameIndex() {
        return frameIndex;
    }

    @Override
    public int getFileSize() {
        return (int) new File(this.path).length();
    }

    @Override
    public void clear() {
        Logger2.info(TAG, "clear step2 start recy:");
        // compareAndSet(5, 5) only tests for state 5 and never changes it, so a repeated clear
        // returns here.
        if (state.compareAndSet(5, 5)) {
            return;
        }
        synchronized (this) {
            // Setting 5 under the lock, whatever the earlier state, makes a load still in progress
            // fail its 1 to 4 step and stops later decode checks.
            state.getAndSet(5);
            mediaInfo = null;
            //正在解码时由解码线程负责释放
            if (!processing) {
                releaseBuffers();
            }
        }
        currentFrame = null;
        // Read once into a local because the worker sets the field to null when it handles 101.
        MessageThread thread = workerThread;
        if (thread != null) {
            thread.quit();
        }
        Logger2.info(TAG, "clear step2 end");
    }

    /**
     * The worker moves this from 0 to 1 to 4, and clear moves it from any state to 5;
     * compareAndSet(n, n) serves throughout as a read-only equality test.
     */
    private AtomicInteger state = new AtomicInteger(0); //0 未实例化, 1 正在实例化, 4 实例化成功, 5 销毁完成
    Bitmap currentFrame;

    @Override
    public void setCurrentFrame(Bitmap currentFrame) {
        this.currentFrame = currentFrame;
    }

    @Override
    public Bitmap getCurrentFrame() {
        return currentFrame;
    }

    @Override
    @Nullable
    public Bitmap peekFrame() {
        // Frames reach callers only through requestFrame's callback.
        return null;
    }

    @Override
    public void advanceFrame() {
        // Example: with frameCount 303, index 302 wraps to 0. A frameCount of 0 makes the modulo
        // throw ArithmeticException.
        frameIndex = (frameIndex + 1) % frameCount;
    }

    @Override
    public int getFrameTime() {
        int duration = 0;
        // Gives 0 before prepare, while frameCount is still 0; otherwise it gives the fixed
        // per-frame duration.
        if (frameCount > 0 && frameIndex >= 0) {
            duration = frameDurationOf(frameIndex);
        }
        return duration;
    }

    @Override
    public void requestFrame(TaskCacheManager.ResourceCallback cb) {
        // After clear, no worker is created and no message is sent.
        if (state.compareAndSet(5, 5)) {
            return;
        }
        if (workerThread == null) {
            workerThread = MessageThread.create(messageCallback);
        }
        Message msg = Message.obtain();
        msg.obj = cb;
        // 102 asks for one decode; the callback travels in msg.obj.
        msg.what = 102;
        workerThread.handler.sendMessage(msg);
    }

    @Override
    public int identity() {
        return hashCode();
    }

    /**
     * 解码指定帧 在线程里面调用
     *
     * @param videoFrame 输入帧数据
     * @return 写入解码数据的Bitmap，已销毁或没有数据时返回null
     */
    @NonNull
    public Bitmap decodeFrame(GxVideoFrame videoFrame) {
        // processing is raised under the same lock clear takes, so clear either runs first and
        // this returns null, or sees the flag and leaves the release to this method.
        synchronized (this) {
            if (state.compareAndSet(5, 5)) { //销毁完成
                return null;
            }
            if (videoFrame == null) {
                return null;
            }
            processing = true;
        }
        Bitmap bitmap;
        //先将帧数据缩放到目标尺寸的缓冲区
        if (yuvBuffer != null) {
            // Skipped once the buffer has been released.
            ResizeTool.resize(videoFrame.getData(), videoFrame.getWidth(), videoFrame.getHeight(), yuvBuffer, targetWidth, targetHeight);
        }
        //使用双缓冲的Bitmap对象
        bufferIndex = (bufferIndex + 1) % 2;
        //外部还在用之前放入回调的Bitmap, 所以要两个
        if (state.compareAndSet(4, 4)) { //没有销毁
            bitmap = frameBitmaps == null ? null : frameBitmaps[bufferIndex];
            if (bitmap != null && !bitmap.isRecycled() && yuvBuffer != null) {
                try {

                    //将Buffer写入到Bitmap之前再次检查是否已销毁
                    if (state.compareAndSet(4, 4)) { //没有销毁
                        // A copy failure is only printed, and the bitmap is still returned with
                        // its previous contents.
                        BitmapTool.copyToBitmap(bitmap, yuvBuffer);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            synchronized (this) {
                processing = false;
                // If clear ran while processing was true, it skipped releaseBuffers, so the
                // release happens here and no bitmap is handed out.
                if (state.compareAndSet(5, 5)) {
                    releaseBuffers();
                    return null;
                }
            }
            return bitmap;
        } else {
            synchronized (this) {
                if (state.compareAndSet(5, 5)) {
                    releaseBuffers();
                }
                processing = false;
            }
            return null;
        }
    }

    //获取第i帧的时长
    public int frameDurationOf(int i) {
        // Every index gets the same value, computed in prepare.
        return frameDuration;
    }

    public long getDurationMs() {
        // mediaInfo is null after clear, so this needs to be called before clear.
        return mediaInfo.getDuration();
    }

    /**
     * 处理实际的文件解析
     *
     * @param filePath   文件路径
     * @param viewWidth  预览宽度，必须>0
     * @param viewHeight 预览高度，必须>0
     */
    public void prepare(@NonNull String filePath, int viewWidth, int viewHeight) {
        if (viewWidth <= 0 || viewHeight <= 0) {
            throw new IllegalArgumentException("TargetView size must be >=0, not: " + viewWidth + "x" + viewHeight);
        }
        mediaInfo = GxMediaUtil.getMediaInfo(filePath);
        //获取视频轨道
        GxMediaTrack videoTrack = mediaInfo.getTrack(2);
        // Without a video track prepare throws, as for a bad view size, so no decoder is left
        // with an unset path and a frameCount of 0.
        if (videoTrack == null) {
            //必须有视频轨道
            throw new IllegalArgumentException("No video track in: " + filePath);
        }
        this.path = filePath;

        //宽高对齐到4的倍数
        targetWidth = viewWidth / 4 * 4;
        targetHeight = viewHeight / 4 * 4;
        allocateFrameBitmaps();
        // One and a half bytes per pixel: 1080x720 needs 1166400 bytes. A buffer that already has
        // that length is kept.
        if (yuvBuffer == null || yuvBuffer.length != targetWidth * targetHeight * 3 / 2) {
            //释放之前的yuvBuffer
            if (yuvBuffer != null) {
                bitmapPool.putByteArray(yuvBuffer);
            }
            //绑定新的Buffer
            yuvBuffer = bitmapPool.getByteArray(targetWidth * targetHeight * 3 / 2);
        }
        Logger2.info(TAG, "downsampledSize=" + targetWidth + "x" + targetHeight);
        int fps = (int) videoTrack.getFrameRate();
        // Truncated to whole milliseconds: 30 fps gives 33 and 24 fps gives 41; a frame rate of 0
        // or less falls back to 30 fps.
        frameDuration = (int) (1000.0 / (fps <= 0 ? defaultFps : fps));//每帧的时长 ms
        // A 10000 ms clip at 33 ms per frame gives 303 frames; a clip shorter than one frame gives
        // 0.
        frameCount = (int) (getDurationMs() / frameDuration);
    }

    public static class MessageThread {
        Handler handler;
        HandlerThread thread;
        private Handler.Callback callback;

        public MessageThread(Handler.Callback callback) {
            this.callback = callback;
            thread = new HandlerThread("StandardShortVideoDecoderThread", Process.THREAD_PRIORITY_VIDEO);
            thread.start();
            // The handler is bound to the new thread's looper, so every message runs there one at
            // a time, in the order sent.
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    deliver(msg);
                }
            };
        }

        private void deliver(Message msg) {
            if (callback != null) {
                callback.handleMessage(msg);
            }
        }

        public static MessageThread create(Handler.Callback callback) {
            return new MessageThread(callback);
        }

        /**
         * After this, deliver drops any message still arriving.
         */
        public void clearCallback() {
            callback = null;
        }

        public void quit() {
            // Pending decode requests are dropped and 101 is queued; quitSafely still runs
            // messages already queued, so 101 destroys the retriever on this thread before the
            // looper ends.
            handler.removeMessages(102);
            handler.sendEmptyMessage(101);
            thread.quitSafely();
        }
    }

    MessageThread workerThread;

    Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 101: //退出线程
                    if (retriever != null) {
                        long t = System.currentTimeMillis();
                        Logger2.debug(TAG, "xxxx destroy start :" + retriever.hashCode());
                        // Runs on the worker, the same thread on which case 102 created and loaded
                        // the retriever.
                        retriever.destroy();
                        Logger2.debug(TAG, "xxxx destroy end: " + (System.currentTimeMillis() - t) + " " + retriever.hashCode());
                        retriever = null;
                    }
                    if (workerThread != null) {
                        workerThread.clearCallback();
                        workerThread = null;
                    }
                    break;

                case 102:
                    // Only the first request wins the 0 to 1 step and loads the path from prepare
                    // on this thread. If clear sets 5 during the load, the 1 to 4 step fails and
                    // no frame is fetched.
                    if (state.compareAndSet(0, 1)) {
                        if (retriever == null) {
                            retriever = new GxVideoFrameRetriever(context, 1);
                            retriever.load(path);
                            state.compareAndSet(1, 4);
                            Logger2.debug(TAG, "xxxx load finish :" + retriever.hashCode());
                        }
                    }
                    // Example: index 1 at 33 ms per frame asks for the frame at 33 ms.
                    long msDuration = frameDuration * frameIndex;
                    TaskCacheManager.ResourceCallback cb = (TaskCacheManager.ResourceCallback) msg.obj;
                    if (state.compareAndSet(4, 4)) { //没有销毁
                        Bitmap bitmap = decodeFrame(retriever.getFrame(msDuration));
                        if (cb != null && bitmap != null) {
                            //将解码帧返回
                            if (state.compareAndSet(4, 4)) { //回调前检查是否销毁
                                cb.onResourceReady(bitmap, null);
                            }
                        }
                    }
                    break;
            }
            return true;
        }
    };
}
