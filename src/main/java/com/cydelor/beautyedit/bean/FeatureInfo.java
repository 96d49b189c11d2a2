package com.cydelor.beautyedit.bean;

/** One beauty feature (the engine's feature type in mode) and its strength 0..100. */
public class FeatureInfo {
    public int mode;
    public int intensity;

    public FeatureInfo(int mode) {
        this.mode = mode;
    }

    public FeatureInfo(int mode, int intensity) {
        this.mode = mode;
        this.intensity = intensity;
    }

    public int GetIntensity() {
        return intensity;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }
}
