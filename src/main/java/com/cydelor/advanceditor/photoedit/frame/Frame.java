package com.cydelor.advanceditor.photoedit.frame;

/** A frame of the frame editor: its shown name, its event name and how the picture sits in it. */
public class Frame {
    private final String name;
    private final String englishName;
    private final String scaleType;

    public Frame(String name, String englishName, String scaleType) {
        this.name = name;
        this.englishName = englishName;
        this.scaleType = scaleType;
    }

    public String getName() {
        return name;
    }

    public String getEnglishName() {
        return englishName;
    }

    public String getScaleType() {
        return scaleType;
    }
}
