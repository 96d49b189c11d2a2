package com.cydelor.beautyedit.bean;

import java.util.ArrayList;
import java.util.List;

/** A set of beauty features applied together, such as the one-key beautify levels. */
public class StyleInfo {
    public List<FeatureInfo> mFeaturelist = new ArrayList<>();
    public boolean publish;

    public StyleInfo() {
    }

    /** The one-key style of the level (1..5): whitening and softening, stronger per level. */
    public StyleInfo(int level, boolean publish) {
        this.publish = publish;
        int strength = Math.max(0, Math.min(5, level)) * 20;
        mFeaturelist.add(new FeatureInfo(2, strength));
        mFeaturelist.add(new FeatureInfo(14, strength));
    }
}
