// Stand-in for the render SDK's GL preview view (render.RenderView). It holds the source picture
// and a RenderEngine that processes it on the CPU; "render thread" tasks run at once on the
// caller's thread.
package render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

public class RenderView extends View {
    /** The source picture as NV21 bytes, with its size. */
    public static class NV21 {
        public Point size = new Point();
        public byte[] data = new byte[0];
    }

    private final RenderEngine engine = new RenderEngine();
    private final NV21 sourceNV21 = new NV21();
    private int renderSrcType;
    private boolean paused;

    public RenderView(Context context) {
        super(context);
    }

    public RenderView(Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderEngine getEngine() {
        return engine;
    }

    public int getRenderSrcType() {
        return renderSrcType;
    }

    public void setRenderSrcType(int type) {
        renderSrcType = type;
    }

    public void setSrcBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return;
        engine.setSource(bitmap.copy(Bitmap.Config.ARGB_8888, true));
        sourceNV21.size = new Point(bitmap.getWidth(), bitmap.getHeight());
        sourceNV21.data = toNV21(bitmap);
    }

    public NV21 getSourceNV21() {
        return sourceNV21;
    }

    /** The area of the view the picture is drawn in (fitted, centred). */
    public RectF getRenderArea() {
        Bitmap src = engine.getSource();
        float w = getWidth();
        float h = getHeight();
        if (src == null || w <= 0 || h <= 0) return new RectF(0, 0, w, h);
        float scale = Math.min(w / src.getWidth(), h / src.getHeight());
        float dw = src.getWidth() * scale;
        float dh = src.getHeight() * scale;
        return new RectF((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2);
    }

    public void renderFrame() {
        engine.renderFrame();
        postInvalidate();
    }

    public void requestRender() {
        renderFrame();
    }

    public void requestRefresh() {
        renderFrame();
    }

    public void requestFrame() {
        renderFrame();
    }

    public void requestRenderFrame() {
        renderFrame();
    }

    public void refresh() {
        renderFrame();
    }

    public void queueEvent(Runnable task) {
        task.run();
    }

    public void runOnRenderThread(Runnable task) {
        task.run();
    }

    public void queueRenderEvent(Runnable task) {
        task.run();
    }

    public void queueRenderTask(Runnable task) {
        task.run();
    }

    public void runOnRender(Runnable task) {
        task.run();
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public void pause() {
        onPause();
    }

    public void resume() {
        onResume();
    }

    public void pauseRender() {
        onPause();
    }

    public void resumeRender() {
        onResume();
    }

    public void onDestroy() {
        engine.release();
    }

    public void destroy() {
        onDestroy();
    }

    public void destroyRender() {
        onDestroy();
    }

    public void release() {
        onDestroy();
    }

    public void releaseRender() {
        onDestroy();
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap out = engine.getSource() == null ? null : engine.getOutputBitmap();
        if (out != null) canvas.drawBitmap(out, null, getRenderArea(), null);
    }

    private static byte[] toNV21(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        byte[] out = new byte[w * h * 3 / 2];
        int uv = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                out[y * w + x] = (byte) Math.max(0, Math.min(255, ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if (y % 2 == 0 && x % 2 == 0 && uv + 1 < out.length) {
                    out[uv++] = (byte) Math.max(0, Math.min(255, ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                    out[uv++] = (byte) Math.max(0, Math.min(255, ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                }
            }
        }
        return out;
    }
}
