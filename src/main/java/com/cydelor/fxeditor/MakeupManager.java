package com.cydelor.fxeditor;

import android.util.SparseArray;

import com.cydelor.store.sticker.server.response.Sticker;

import java.util.List;

/** Turns a sticker's makeups into the layers the sticker view draws, keyed by makeup type. */
public class MakeupManager {
    /** The makeup types a sticker may carry: lips, brows, eye shadow, blush, eyeliner. */
    private static final int[] TYPES = {1, 2, 3, 4, 5};
    private static final MakeupManager INSTANCE = new MakeupManager();

    public static MakeupManager getInstance() {
        return INSTANCE;
    }

    public SparseArray<MakeupState> toMakeupList(List<Sticker.Makeup> makeups) {
        SparseArray<MakeupState> states = new SparseArray<>();
        if (makeups != null) {
            for (Sticker.Makeup m : makeups) {
                states.put(m.type, new MakeupState(m.type, m.path, m.strength));
            }
        }
        return states;
    }

    /** Every type cleared. */
    public SparseArray<MakeupState> getDefaultMakeups() {
        SparseArray<MakeupState> states = new SparseArray<>();
        for (int type : TYPES) {
            states.put(type, new MakeupState(type, "", 0f));
        }
        return states;
    }
}
