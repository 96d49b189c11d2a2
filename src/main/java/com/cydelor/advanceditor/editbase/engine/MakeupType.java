package com.cydelor.advanceditor.editbase.engine;

/** The parts of a makeup: a whole style or one feature, each with its store category. */
public enum MakeupType {
    STYLE(20), LIPS(21), EYEBROW(22), EYESHADOW(23), BLUSH(24), TRIMMING(25);

    public final int mCategory;

    MakeupType(int category) {
        mCategory = category;
    }
}
