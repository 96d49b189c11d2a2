package com.cydelor.advanceditor.editbase;

import java.util.Arrays;

/** The edit modes of the photo editor and which of them work on a face. */
public class EditModeUtil {
    /** Modes that have a view: 0 main, 2 stamp, 3 sticker, 4 filter ... 49 beauty makeup. */
    private static final int[] MODES = {0, 2, 3, 4, 5, 6, 7, 9, 11, 14, 16, 17, 18, 19, 21, 24, 25,
            41, 42, 43, 44, 45, 46, 47, 48, 49};
    /** The face beauty modes (the makeup views, 11 and 49, look for the face themselves). */
    private static final int[] FACE_MODES = {6, 7, 8, 9, 10, 14, 17, 18, 19, 24, 25, 97, 98};

    public static boolean isValidMode(int mode) {
        return Arrays.binarySearch(MODES, mode) >= 0;
    }

    public static boolean needsFace(int mode) {
        return Arrays.binarySearch(FACE_MODES, mode) >= 0;
    }
}
