package com.cydelor.render.callback;

/** Stand-in for the render engine callback (not served): the size of the rendered frame. */
public interface FrameSizeCallback {
    void onFrameSizeChanged(int width, int height);
}
