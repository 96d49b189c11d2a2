package com.cydelor.beautyedit.effect;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.cydelor.advanceditor.editbase.base.ResultCallback;
import com.cydelor.beautyedit.BeautyEditSdk;

/**
 * Stand-in for a native beauty effect task (not served): it renders its feature over the picture
 * it was given with BeautyEditSdk and hands the result back.
 */
public class BeautyEffect {
    protected final Context context;
    protected final Object host;
    protected final Bitmap source;
    private final int feature;
    private int intensity = 50;
    private boolean manualMode;
    private boolean showOriginal;
    private Activity activity;
    private View originalButton;
    private boolean changed;

    public BeautyEffect(Context context, Object host, Bitmap source, int feature) {
        this.context = context;
        this.host = host;
        this.source = source;
        this.feature = feature;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setOriginalButton(View button) {
        this.originalButton = button;
    }

    public void setManualMode(boolean manual) {
        manualMode = manual;
    }

    public boolean isManualMode() {
        return manualMode;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
        changed = true;
    }

    public void showOriginal(boolean original) {
        showOriginal = original;
    }

    public boolean hasChanges() {
        return changed;
    }

    /** The picture with the effect. */
    public Bitmap apply(Bitmap bitmap) {
        return BeautyEditSdk.getInstance().apply(bitmap, feature, intensity);
    }

    public void requestResult(ResultCallback<Bitmap> callback) {
        callback.onResultAttached(source == null ? null : apply(source));
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
