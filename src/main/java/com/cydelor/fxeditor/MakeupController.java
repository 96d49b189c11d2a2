/*
 * Gives each makeup type one host parameter key, registered on that type's first update and reused
 * after. updateMakeup fills the filter parameter from the state and commits it, and clearMakeup
 * disables and commits the keys of the given types.
 */
package com.cydelor.fxeditor;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.cydelor.render.param.ParamBase;
import com.cydelor.render.param.ParamFilter;

/** Keeps one render parameter per makeup type on the host and sets it from a MakeupState. */
public class MakeupController {
    /** Makeup layers are drawn by the engine's filter-type effect (107), one per makeup type. */
    private static final int MAKEUP_EFFECT = 107;
    private final ParamHost host;
    private final SparseIntArray keys = new SparseIntArray();

    public MakeupController(ParamHost host) {
        this.host = host;
    }

    public void updateMakeup(int type, MakeupState state, boolean force) {
        int key = keys.get(type, -1);
        if (key == -1) {
            key = host.registerParam(MAKEUP_EFFECT);
            keys.put(type, key);
        }
        ParamBase param = host.findParam(key);
        if (param instanceof ParamFilter) {
            ParamFilter p = (ParamFilter) param;
            // A reload happens only when forced or when the picture path changes; the same path
            // with a new strength only updates the strength.
            p.needReload = force || !TextUtils.equals(p.path, state.path);
            p.path = state.path;
            p.strength = state.strength;
        }
        // An empty or null path disables the layer instead of drawing it.
        param.enabled = !TextUtils.isEmpty(state.path);
        host.commitParam(key);
    }

    public void clearMakeup(SparseArray<? extends MakeupState> states) {
        for (int i = 0; i < states.size(); i++) {
            // Types never passed to updateMakeup have no key yet and are skipped.
            int key = keys.get(states.keyAt(i), -1);
            if (key != -1) {
                host.findParam(key).enabled = false;
                host.commitParam(key);
            }
        }
    }
}
