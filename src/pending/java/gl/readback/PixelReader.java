/*
 * Draws a GL texture into an offscreen framebuffer through a TextureFilter and reads the result
 * back with glReadPixels as ints or bytes. The framebuffer, renderer and read buffer are created
 * on first use and then reused. GL calls must run on the GL thread. Readback sizes are floored to
 * multiples of 8, so a 1081x721 request yields 1080x720 pixels.
 */
package gl.readback;

import android.opengl.GLES20;

import filter.TextureFilter;
import framebuffer.FrameBuffer;
import pixel.PixelConverter;
import texture.GlTexture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Use framebufferの内容をReadPixelsでバイト配列/int配列で返すクラス<br>
 * 生成，releaseはGL Threadで
 */
@Deprecated
public final class PixelReader {
    private FrameBuffer frameBuffer;

    private TextureFilter renderer;

    private ReadBuffer reader;

    /**
     * release the read buffer
     */
    public void releaseReader() {
        if (reader != null) {
            reader.reset();
            reader = null;
        }
    }

    /**
     * Use framebufferの内容をReadPixelsでバイト配列で返す<br>
     * GL Threadで処理可
     * 出力にアライメントがかかっているのに注意
     */
    public byte[] readPixelsBytes(int usrTexture, int outWidth, int outHeight) {
        int[] color = readPixels(usrTexture, outWidth, outHeight);
        if (color != null) {

            // Uses the same floored size as readPixels, so the byte output matches the length of
            // the int array.
            byte[] bytes_bgra = PixelConverter.toBytes(color, outWidth / 8 * 8, outHeight / 8 * 8);
            return bytes_bgra;
        }
        return null;
    }

    /**
     * render texture to frame buffer, and read pixels as int array
     */
    public int[] readPixels(int usrTexture, int outWidth, int outHeight) {
        if (usrTexture <= 0) {
            return null;
        }

        //create frame buffer
        if (frameBuffer == null) {
            // Created with the first call's size and reused until release.
            frameBuffer = new FrameBuffer();
            frameBuffer.create(outWidth, outHeight, false);
        }

        // create renderer, and init it.
        if (renderer == null) {
            renderer = new TextureFilter();
            renderer.init();
        }

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // The clear and the viewport come before the bind.
        GLES20.glViewport(0, 0, outWidth, outHeight);

        //bind frame buffer
        frameBuffer.bind();

        GlTexture tex = new GlTexture(usrTexture, true);
        renderer.setInputTexture(tex);
        renderer.draw();

        // read to int array
        if (reader == null) {
            reader = new ReadBuffer();
        }
        // Floored to multiples of 8, as in the example above; the framebuffer itself keeps its
        // full size.
        outWidth = outWidth / 8 * 8;
        outHeight = outHeight / 8 * 8;
        // Returns the reader's own array, which the next call overwrites.
        return reader.readPixels(outWidth, outHeight);
    }

    /**
     * Frees the GL objects on the GL thread; the read buffer is dropped separately by
     * releaseReader.
     */
    public void release() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }

        if (frameBuffer != null) {
            frameBuffer.release();
            frameBuffer = null;
        }
    }

    private class ReadBuffer {
        ByteBuffer buffer;
        int[] pixels;

        void reset() {
            buffer = null;
            pixels = null;
        }

        //read pixels as int array
        int[] readPixels(int outWidth, int outHeight) {

            if (buffer == null) {
                buffer = ByteBuffer.allocateDirect(outWidth * outHeight * 4);
                // Little-endian order makes each R,G,B,A byte quad read as the int
                // A<<24|B<<16|G<<8|R.
                buffer.order(ByteOrder.LITTLE_ENDIAN);
            }

            if (pixels == null) {
                pixels = new int[outWidth * outHeight];
            }

            buffer.rewind();
            // RGBA rows are always multiples of 4 bytes, so this alignment adds no row padding.
            GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 4);
            GLES20.glReadPixels(0, 0, outWidth, outHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);

            buffer.rewind();
            // asIntBuffer takes the buffer's little-endian order, so pixels fills with one int per
            // pixel.
            buffer.asIntBuffer().get(pixels);

            return pixels;
        }
    }
}
