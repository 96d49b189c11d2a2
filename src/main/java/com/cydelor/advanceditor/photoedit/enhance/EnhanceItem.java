package com.cydelor.advanceditor.photoedit.enhance;

/** One enhance adjustment of the list: its type (1 to 7), shown name and event name. */
public class EnhanceItem {
    private final int type;
    private final int nameRes;
    private final String englishName;

    public EnhanceItem(int type, int nameRes, String englishName) {
        this.type = type;
        this.nameRes = nameRes;
        this.englishName = englishName;
    }

    public int getType() {
        return type;
    }

    public int getNameRes() {
        return nameRes;
    }

    public String getEnglishName() {
        return englishName;
    }
}
