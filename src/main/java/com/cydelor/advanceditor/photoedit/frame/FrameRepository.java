package com.cydelor.advanceditor.photoedit.frame;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The frames of the list, in list order: the colour frame first, then the blur, wave, dot, grid
 * and glass frames (EditorViewFrame maps list positions to render modes).
 */
public class FrameRepository {
    private static List<FrameGroup> groups;

    public static List<FrameGroup> getFrameGroups(Context context) {
        if (groups == null) {
            List<FrameGroup> list = new ArrayList<>();
            for (String name : Arrays.asList("color", "blur", "wave", "dot", "grid", "glass")) {
                list.add(new FrameGroup(new Frame(name, name, "front"), Color.HSVToColor(
                        new float[]{list.size() * 60f, 0.5f, 0.9f})));
            }
            groups = Collections.unmodifiableList(list);
        }
        return groups;
    }
}
