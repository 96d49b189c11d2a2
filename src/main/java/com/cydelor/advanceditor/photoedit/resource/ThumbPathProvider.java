package com.cydelor.advanceditor.photoedit.resource;

import java.util.List;

public class ThumbPathProvider {
    public static List<List<String>> getThumbPathGroups(int a) { return null; }
}
