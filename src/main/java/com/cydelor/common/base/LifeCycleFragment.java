/*
 * Relays each lifecycle callback of a platform Fragment to one optional listener, always after the
 * matching super call returns.
 */
package com.cydelor.common.base;

import android.app.Fragment;
import android.os.Bundle;

public class LifeCycleFragment<T> extends Fragment {

    /**
     * Null means the overrides only do the super work; setLifeCycleListener replaces any earlier
     * listener, and a listener set after onCreate never receives onCreate2.
     */
    private LifeCycleListener listener = null;

    public void setLifeCycleListener(LifeCycleListener listener) {
        this.listener = listener;
    }

    /**
     * Each method is called from the Fragment callback of the same name, except onCreate2, which
     * is called from onCreate.
     */
    public interface LifeCycleListener {
        void onCreate2();

        void onDestroy();

        void onPause();

        void onResume();

        void onStart();

        void onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != listener) {
            listener.onCreate2();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != listener) {
            listener.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != listener) {
            listener.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != listener) {
            listener.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (null != listener) {
            listener.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (null != listener) {
            listener.onStop();
        }
    }
}
