/*
 * Wraps a ResourceInfo with a download state and a progress value for one shop list entry. State
 * starts at STATE_IDLE and progress at 0. Neither setter checks its value against the constants or
 * against a range.
 */
package com.cydelor.advanceditor.editbase.base;

/** A shop package offered in a resource list before it is downloaded. */
public class ResourceItem {
    public static final int STATE_IDLE = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_DONE = 2;

    /**
     * Held as a raw type, so the payload's type parameter is not kept.
     */
    private final ResourceInfo info;
    private int state = STATE_IDLE;
    private int progress;

    public ResourceItem(ResourceInfo info) {
        this.info = info;
    }

    public ResourceInfo getInfo() { return info; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
}
