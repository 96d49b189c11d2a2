package com.cydelor.advanceditor.editbase.base;

/** The answer to an unlock or confirm request; callers override either method. */
public interface ConfirmCallback {
    default void onConfirm(boolean confirmed) {
        onResult(confirmed);
    }

    default void onResult(boolean confirmed) {
    }
}
