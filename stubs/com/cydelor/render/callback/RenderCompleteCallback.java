package com.cydelor.render.callback;

/** Stand-in for the render engine callback (not served): a render into a bitmap finished. */
public interface RenderCompleteCallback {
    void onRenderComplete(boolean success);
}
