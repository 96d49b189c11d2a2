/*
 * A playback surface that connects a PlayerController to the GL render loop and to the Android
 * view lifecycle. Attach, visibility, screen and surface events all lead into onResume and
 * onPause. onPause also runs a controller reset on the GL thread and waits up to 500 ms for it. A
 * FrameTimer requests renders only while renderMode is 1, a value the controller sets through
 * status 100. onDrawFrame draws only once the surface is ready and the view is resumed. When
 * detachPending is set, detach hands teardown to resetGLNoLock instead of onDestroy.
 */
package com.cydelor.slideplayersdk.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.view.View;

import com.cydelor.advanceditor.editbase.util.LogUtil;
import com.cydelor.slideplayersdk.bean.FrameTime;
import com.cydelor.slideplayersdk.controller.SlideController;
import com.cydelor.slideplayersdk.frame.Frame2;
import com.cydelor.slideplayersdk.frame.FrameTimer;
import com.cydelor.slideplayersdk.listener.PreviewListener;
import com.cydelor.slideplayersdk.listener.SlideEventListener;
import com.cydelor.slideplayersdk.player.PlayerController;
import com.cydelor.slideplayersdk.player.PlayerControllerFactory;
import com.cydelor.slideplayersdk.task.ResultTask;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SlideView extends BaseSlideView {

    private static final String TAG = "SlideView";
    private PlayerController controller;
    private boolean resumed = false;
    /**
     * These start as not resumed and paused, and onPause and onResume set both together. onPause
     * returns early while paused is true. onResume has no such guard, so its callers test resumed
     * before calling it.
     */
    private boolean paused = true;
    private PreviewListener previewListener;//抽取来的事件触发类
    /**
     * The callback holds the view only through a weak reference, so a controller that outlives the
     * view does not keep it alive.
     */
    private SlideEventListener eventCallback = new SlideEventCallback(this);
    /**
     * Holds a size from onSurfaceChanged that arrived while no controller existed. The next
     * onDrawFrame that has a controller applies it and clears it.
     */
    private Point pendingSize = null;
    // 1 while the frame timer drives rendering, 0 otherwise
    private int renderMode = 0;
    boolean destroyed = false;
    /**
     * Package-private and only read in this class. Once set, a detach routes through resetGLNoLock
     * instead of the normal pause and destroy.
     */
    boolean detachPending = false;

    protected ResultTask<Boolean> resetTask;
    private Context context;

    public SlideView(Context context) {
        this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initTimer();
        initController();
    }

    private void cancelResetTask() {
        if (resetTask != null) {
            // Cancelling with false does not interrupt a reset that is already running on the GL
            // thread.
            resetTask.getTask().cancel(false);
            resetTask = null;
        }
    }

    private void initController() {
        // The application context keeps the controller from holding on to the Activity context.
        controller = PlayerControllerFactory.create(context.getApplicationContext());
        controller.setEventListener(eventCallback);
    }

    private void releaseController() {
        if (controller != null) {
            controller.release();
            controller = null;
        }
    }

    private FrameTimer frameTimer;

    private void createFrameTimer() {
        frameTimer = new FrameTimer();
        frameTimer.setCallback(new FrameTimer.FrameCallback() {
            @Override
            public void onFrame(long t) {
                // Ticks in mode 0 return at once. In mode 1 a render is requested only once the
                // surface is ready and the view is resumed, so ticks while paused or before the
                // surface exists are dropped.
                if (renderMode == 0) {
                    return;
                }
                if (surfaceReady && resumed && renderMode == 1) {
                    LogUtil.verbose(TAG, "timer notify render at time: " + t);
                    requestRender();
                }
            }
        });
    }

    private void initTimer() {
        createFrameTimer();
    }

    private void resetGL() {
        // Mode 1 lets timer ticks request renders while the calling thread waits. Afterwards the
        // mode goes back to 0 whether the reset finished or the wait timed out.
        renderMode = 1;
        cancelResetTask();

        resetTask = new ResultTask<Boolean>() {
            @Override
            public Boolean call() {
                if (null != controller) {
                    LogUtil.debug(TAG, "lifecycle-operation-resetGL start: " + SlideView.this.hashCode());
                    controller.reset();
                }
                return true;
            }
        };
        // The reset runs on the GL thread, where the controller's GL state lives, while this
        // thread blocks in awaitResetTask.
        queueEvent(resetTask.getTask());
        requestRender();
        awaitResetTask();
        renderMode = 0;
        LogUtil.debug(TAG, "lifecycle-operation-resetGL end: " + hashCode());
    }

    private void awaitResetTask() {
        if (resetTask != null) {
            // The result of await is not checked, so after 500 ms onPause carries on even if the
            // reset has not yet run.
            resetTask.await(500, TimeUnit.MILLISECONDS);
        }
    }

    //#e destroy gl thread and handles some tasks related to rendering and destroy view
    private boolean resetting = false;

    /**
     * Tears the view down without blocking. It stops rendering, marks the view paused and hides it
     * at once, then resets and releases the controller on the GL thread, and finally posts back to
     * call the superclass pause, destroy and detach. Calling the super methods directly skips this
     * class's overrides, and the superclass detach is what unregisters the screen receiver. Until
     * the posted step clears resetting, the flag blocks re-entry and makes onPause,
     * onVisibilityChanged, onDetachedFromWindow and onSurfaceTextureDestroyed return early.
     */
    void resetGLNoLock() {
        if (!detachPending) {
            //detach not prepared;
            return;
        }
        if (!resetting && !destroyed) {
            resetting = true;
            renderMode = 0;
            if (frameTimer != null) {
                frameTimer.pause();
            }
            resumed = false;
            paused = true;
            surfaceReady = false;
            // Because resetting is already true, the onVisibilityChanged fired by this call
            // returns without pausing again.
            setVisibility(View.INVISIBLE);
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    LogUtil.debug(TAG, "lifecycle-operation-resetGLNoLock start: " + SlideView.this.hashCode());
                    if (controller != null) {
                        controller.reset();
                        controller.release();
                        controller = null;
                    }
                    // Posted to the view's thread after the controller is released, so destroyed
                    // becomes true only after the superclass teardown has run.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            SlideView.super.onPause();
                            SlideView.super.onDestroy();
                            SlideView.super.onDetachedFromWindow();
                            resetting = false;
                            destroyed = true;
                        }
                    });

                    LogUtil.log(TAG, "lifecycle-operation-resetGLNoLock end, self:" + SlideView.this.hashCode());
                }
            });
            requestRender();
        }
    }

    public SlideController getController() {
        // Recreates a controller, with the same event callback, after onDestroy or a teardown has
        // released it.
        if (null == controller) {
            initController();
        }
        return controller;
    }

    //#i pause control and notify pause action
    @Override
    public void onPause() {
        if (resetting) {
            return;
        }
        if (paused) {
            return;
        }
        LogUtil.log(TAG, "lifecycle-onPause start, self:" + hashCode());
        if (frameTimer != null) {
            frameTimer.pause();
        }
        // With a controller present, the controller is paused and then resetGL blocks this thread
        // for up to 500 ms on the GL-side reset. Clearing surfaceReady afterwards stops drawing
        // and timer renders until notifySurfaceLock sets it again.
        if (null != controller) {
            controller.pause();
            resumed = false;
            resetGL();
        }
        resumed = false;
        paused = true;
        surfaceReady = false;
        super.onPause();
        LogUtil.log(TAG, "lifecycle-onPause end, self:" + hashCode());
    }

    //$i resume control
    @Override
    public void onResume() {
        // Does nothing while the keyguard is locked. resumed stays false, so a later screen-on or
        // visibility change tries again.
        if (isKeyguardLocked()) {
            return;
        }
        super.onResume();
        // onDestroy sets the timer to null, so it is rebuilt here if the view resumes after being
        // destroyed.
        if (frameTimer == null) {
            createFrameTimer();
        }
        if (frameTimer != null) {
            frameTimer.resume();
        }
        LogUtil.log(TAG, "lifecycle-onResume, self:" + hashCode());
        // The controller is resumed here only if the surface already exists. Otherwise
        // onSurfaceCreated resumes it, because resumed is set true below.
        if (surfaceReady && null != controller) {
            LogUtil.log(TAG, "lifecycle-onResume: surface has created, self:" + hashCode());
            controller.resume();
        }
        resumed = true;
        paused = false;
    }

    @Override
    protected void onAttachedToWindow() {
        LogUtil.log(TAG, "lifecycle-onAttachedToWindow, mIsResumed: " + resumed + ", self:" + hashCode());
        super.onAttachedToWindow();
        if (!resumed) {
            onResume();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        LogUtil.log(TAG, "lifecycle-onDetachedFromWindow, isPaused: " + paused + ", self:" + hashCode());
        if (detachPending) {
            resetGLNoLock();
            return;
        }
        if (resetting) {
            return;
        }
        // A normal detach pauses first, then destroys the timer and the controller, and only then
        // lets the superclass detach unregister the screen receiver.
        if (!paused) {
            onPause();
        }
        onDestroy();
        super.onDetachedFromWindow();
    }

    //render control
    @Override
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);
        // Nothing is drawn and only a log line is written until the surface is ready and the view
        // is resumed. A null frame from getFrame means nothing is cleared or drawn on that pass.
        if (surfaceReady && resumed) {
            if (null != controller) {
                // For example, onSurfaceChanged(1080, 1920) with no controller stores Point(1080,
                // 1920). The first drawn frame after getController recreates the controller passes
                // that size to setSize.
                if (null != pendingSize) {
                    controller.setSize(pendingSize.x, pendingSize.y);
                    pendingSize = null;
                }
                //draw video
                Frame2 frame = controller != null ? controller.getFrame() : null;
                if (null != frame) {
                    GLES20.glClearColor(0f, 0f, 0f, 0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    if (controller != null) {
                        controller.drawFrame();
                    }
                }
            }
        } else {
            LogUtil.log(TAG, "lifecycle-onDrawFrame not prepared, self:" + hashCode());
        }
    }

    /**
     * 该接口也是播放器画布尺寸改变的基本前提，在此时去尺寸设置（保持尺寸保持一致），如在尺寸没有GL相关数据绑定前不能进行渲染
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        LogUtil.log(TAG, "lifecycle-gl-onSurfaceChanged, self:" + hashCode());
        // A local copy keeps the null check and the call on the same reference even if the UI
        // thread clears the field meanwhile.
        PlayerController controller = this.controller;
        if (controller != null) {
            controller.setSize(width, height);
        } else {
            pendingSize = new Point(width, height);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        LogUtil.log(TAG, "lifecycle-gl-onSurfaceCreated, self:" + hashCode());
        // Marks the surface ready and wakes any waiter before resuming the controller, so
        // onDrawFrame and the timer can proceed.
        notifySurfaceLock();
        requestRender();
        if (resumed && null != controller) {
            LogUtil.log(TAG, "lifecycle-onSurfaceCreated: view is resumed, self:" + hashCode());
            controller.resume();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        LogUtil.log(TAG, "lifecycle-onSurfaceTextureDestroyed, isPaused: " + paused);
        // During teardown the pause is skipped, because resetGLNoLock has already stopped
        // playback.
        if (resetting) {
            return super.onSurfaceTextureDestroyed(surface);
        }
        if (!paused) {
            onPause();
        }
        return super.onSurfaceTextureDestroyed(surface);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Events are ignored outside the attached period and during teardown. GONE matches neither
        // branch below, so it neither pauses nor resumes.
        if (!attached) {
            return;
        }
        if (resetting) {
            return;
        }
        LogUtil.log(TAG, "lifecycle-onVisibilityChanged：" + visibility);
        if (visibility == View.VISIBLE) {
            LogUtil.log(TAG, "lifecycle-onVisible, mIsResumed: " + resumed + ", self:" + hashCode());
            if (!resumed) {
                onResume();
            }
        } else if (visibility == View.INVISIBLE) {
            LogUtil.log(TAG, "lifecycle-onInVisible, isPaused: " + paused + ", self:" + hashCode());
            if (!paused) {
                onPause();
            }
        }
    }

    public void setOnPreviewListener(PreviewListener previewListener) {
        this.previewListener = previewListener;
    }

    @Override
    public void onDestroy() {
        LogUtil.log(TAG, "lifecycle-onDestroy, self:" + hashCode());
        super.onDestroy();
        if (frameTimer != null) {
            // Destroys the timer and the controller. onResume and getController rebuild them if
            // the view is used again.
            frameTimer.destroy();
            frameTimer = null;
        }
        releaseController();
        destroyed = true;
    }

    @Override
    protected void onScreenOff() {
        super.onScreenOff();
        LogUtil.log(TAG, "lifecycle-onReceiveSystemScreenOff, isPaused: " + paused + ", self:" + hashCode());
        // Screen-off pauses playback unless the view is already paused.
        if (!paused) {
            onPause();
        }
    }

    @Override
    protected void onScreenOn() {
        super.onScreenOn();
        LogUtil.log(TAG, "lifecycle-onReceiveSystemScreenOn, visible: " + isShown() + ", self:" + hashCode());
        // isShown is true only when this view and all its ancestors are visible and attached, so a
        // hidden view stays paused after an unlock.
        if (isShown()) {
            LogUtil.log(TAG, "lifecycle-onVisible, mIsResumed: " + resumed + ", self:" + hashCode());
            if (!resumed) {
                onResume();
            }
        }
    }

    //#G all event listener callback
    private static class SlideEventCallback implements SlideEventListener {
        /**
         * Each callback first resolves this reference and returns quietly once the view has been
         * collected.
         */
        private WeakReference<SlideView> viewRef;

        SlideEventCallback(SlideView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public final void onFrameUpdate(FrameTime frameTime) {
            SlideView view = viewRef.get();
            if (null == view) {
                return;
            }
            if (view.previewListener != null) {
                view.previewListener.onPreviewFrame(view, frameTime);
            }
        }

        @Override
        public void onPrepared() {
            SlideView view = viewRef.get();
            if (null == view) {
                return;
            }
            if (view.previewListener != null) {
                view.previewListener.onPreviewReady(view);
            }
        }

        @Override
        public final void onRenderRequest() {
            SlideView view = viewRef.get();
            if (null == view) {
                return;
            }
            LogUtil.log(TAG, "onControlNotifyRender");
            view.requestRender();
        }

        @Override
        public void onStatusChanged(int status) {
            SlideView view = viewRef.get();
            if (null == view) {
                return;
            }
            LogUtil.log(TAG, "lifecycle-onControlNotifyStatusChanged，status: " + status + ", self:" + view.hashCode());
            // Status 100 turns on timer-driven rendering and every other status turns it off. A
            // render is requested in both cases so the change shows at once.
            if (status == 100) {
                view.renderMode = 1;
            } else {
                view.renderMode = 0;
            }
            view.requestRender();
            LogUtil.log(TAG, "play status: " + status + ", renderMode: " + view.renderMode + ", self:" + view.hashCode());
        }
    }

}
