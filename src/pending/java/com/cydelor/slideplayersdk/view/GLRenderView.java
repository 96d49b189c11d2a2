/*
 * Sets up a GLTextureView to render with itself as the Renderer. It picks OpenGL ES 3 when the
 * device supports it and ES 2 otherwise, asks EGL for an RGBA 8-8-8-8 config with a 16-bit depth
 * buffer and no stencil, and queues a first render. Subclasses override the renderer callbacks.
 * onSurfaceCreated here only sets a fully transparent clear colour, which together with
 * setOpaque(false) lets content behind the view show through. notifySurfaceLock marks the surface
 * ready and wakes one thread waiting on surfaceLock.
 */
package com.cydelor.slideplayersdk.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.GLES20;
import android.util.AttributeSet;

import com.cydelor.advanceditor.editbase.util.LogUtil;
import com.cydelor.slideplayersdk.util.GlesVersionUtil;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * add gl render related functions
 * 1.provide render capability by extends 【GLTextureView】
 */
public class GLRenderView extends GLTextureView
        implements GLTextureView.Renderer {

    /**
     * Set true only by notifySurfaceLock in this class, and cleared by subclasses when they pause.
     * It is read on both the GL and UI threads without a lock.
     */
    protected boolean surfaceReady = false;

    /**
     * Monitor used to signal that the surface exists. notify wakes at most one waiting thread.
     */
    protected final Object surfaceLock = new Object();

    public GLRenderView(Context context) {
        this(context, null);
    }

    public GLRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOpaque(false);
        // setupEglConfig runs before initRenderer, so the client version and the config chooser
        // are in place when setRenderer is called.
        setupEglConfig();
        initRenderer();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * called when the view is destroyed
     */
    public void onDestroy() {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        LogUtil.debug(GLRenderView.class.getSimpleName(), "gl onSurfaceCreated");
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        LogUtil.debug(GLRenderView.class.getSimpleName(), "gl onSurfaceChanged," + "w : " + width + ", h: " + height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }

    protected void setupEglConfig() {
        // prepare opengl es version
        if (GlesVersionUtil.isGles3Supported(getContext())) {
            setEGLContextClientVersion(3);
        } else {
            setEGLContextClientVersion(2);
            LogUtil.log(GLRenderView.class.getSimpleName(), "OpenGL ES 3.0 not supported on device");
        }

        // prepare EGLConfig
        setEGLConfigChooser(new EGLConfigChooser() {
            @Override
            public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
                // This is asked again rather than read from a stored value, and it must agree with
                // the client version set above. Otherwise the chosen config would not support the
                // context version being created.
                int version = GlesVersionUtil.isGles3Supported(getContext()) ? 3 : 2;
                int rChannLen = 8;
                int gChannLen = 8;
                int bChannLen = 8;
                int aChannLen = 8;
                int depthLen = 16;     //default 16
                int stencilLen = 0;    //default 0
                int[] attrs = {
                        EGL10.EGL_RED_SIZE, rChannLen,
                        EGL10.EGL_GREEN_SIZE, gChannLen,
                        EGL10.EGL_BLUE_SIZE, bChannLen,
                        EGL10.EGL_ALPHA_SIZE, aChannLen,
                        EGL10.EGL_DEPTH_SIZE, depthLen,
                        EGL10.EGL_STENCIL_SIZE, stencilLen,
                        EGL10.EGL_RENDERABLE_TYPE, (version == 3) ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT,
                        EGL10.EGL_NONE
                };

                EGLConfig[] configs = new EGLConfig[1];
                int[] numConfig = new int[1];
                // Asks for at most one match. EGL returns matches sorted by its own rules, so the
                // best-ranked config is the one taken.
                egl.eglChooseConfig(display, attrs, configs, 1, numConfig);
                if (numConfig[0] == 0) {
                    // No config matched these attributes, and null is handed back to
                    // GLTextureView.
                    return null;
                } else {
                    return configs[0];
                }
            }
        });
    }

    protected void initRenderer() {
        setRenderer(this);
        setRenderMode(0);
        // Queues an initial frame right after the renderer is installed.
        requestRender();
    }

    protected void notifySurfaceLock() {
        // The flag is set before the notify below, so a woken waiter that re-checks it sees the
        // surface as ready.
        surfaceReady = true;
        synchronized (surfaceLock) {
            if (surfaceReady) {
                surfaceLock.notify();
                LogUtil.log(GLRenderView.class.getSimpleName(), "notifySurfaceCreateLock");
            }
        }
    }

}
