package com.cydelor.render.listener;

/** Stand-in for the render SDK's capture callback (not served): whether the capture succeeded. */
public interface SaveImageListener {
    void onSaveDone(boolean success);
}
