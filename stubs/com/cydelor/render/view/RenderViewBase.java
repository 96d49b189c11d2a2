package com.cydelor.render.view;

/** Stand-in for the base of the native render views (not served): its callbacks. */
public class RenderViewBase {
    /** The render surface is ready to draw the image it was given. */
    public interface RenderPreparedCallback {
        void onRenderPrepared();
    }
}
