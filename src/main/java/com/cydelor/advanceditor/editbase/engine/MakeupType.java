package com.cydelor.advanceditor.editbase.engine;

/** The parts of a makeup: a whole style or one feature. */
public enum MakeupType {
    STYLE, LIPS, EYEBROW, EYESHADOW, BLUSH, TRIMMING
}
