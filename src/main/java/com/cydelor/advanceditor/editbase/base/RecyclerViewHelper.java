package com.cydelor.advanceditor.editbase.base;

import androidx.recyclerview.widget.RecyclerView;

/** Runs list updates only when the RecyclerView is not in the middle of a layout pass. */
public class RecyclerViewHelper {
    public static void postSafely(final RecyclerView recyclerView, final Runnable task) {
        if (recyclerView == null) {
            return;
        }
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (recyclerView.isComputingLayout()) {
                    recyclerView.post(this);
                } else {
                    task.run();
                }
            }
        });
    }
}
