package com.cydelor.advanceditor.editbase.base;

/** Receives the result an async editor task produced. */
public interface ResultCallback<T> {
    void onResultAttached(T result);
}
