package com.cydelor.advanceditor.photoedit.frame;

import android.content.Context;

public class FrameRepository {
    public static FrameGroup getFrameGroups(Context a) { return null; }
}
