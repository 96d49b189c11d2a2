package com.cydelor.fxeditor;

/** Runs on the UI thread once the picture is loaded and faces are looked for. */
public class DetectResultTask implements Runnable {
    private final EditorActivity activity;

    public DetectResultTask(EditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.currentView == null) {
            return;
        }
        activity.currentView.redrawDisplay();
        activity.currentView.resumeDisplay();
        if (activity.currentView instanceof com.cydelor.fxeditor.view.EditorViewMain) {
            ((com.cydelor.fxeditor.view.EditorViewMain) activity.currentView).updateNavigation();
        }
    }
}
