package com.cydelor.render.callback;

/** Stand-in for the render engine callback (not served): whether a render into a bitmap succeeded. */
public interface RenderCallback {
    void onResult(boolean success);
}
