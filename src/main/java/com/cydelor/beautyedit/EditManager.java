package com.cydelor.beautyedit;

import android.app.Activity;
import android.graphics.Bitmap;

import com.cydelor.advanceditor.editbase.EditHistory;
import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.beautyedit.bean.FaceInfo;
import com.cydelor.beautyedit.bean.FeatureInfo;
import com.cydelor.beautyedit.bean.StyleInfo;
import com.cydelor.beautyedit.effect.BeautyEffect;

/**
 * The working state of a beauty editor: the target picture, the rendered current picture, the
 * chosen feature or style, and where the result goes once saved.
 */
public class EditManager {
    /** Receives the saved result. */
    public interface ResultListener {
        void onResult(Bitmap result);
    }

    /** The parameters of the session the editor runs in. */
    public class EditParam {
        public String intensity;
        private ResultListener resultListener;

        public Activity getActivity() {
            return host == null ? null : host.getActivity();
        }

        public ResultListener getResultListener() {
            return resultListener;
        }

        public void setResultListener(ResultListener listener) {
            resultListener = listener;
        }
    }

    /** The saved values of each beauty tool, as shown next time. */
    public static class BeautyParams {
        public String whitenValue;
        public String trimValue;
        public String softenValue;
        public String eyeShineValue;
    }

    /** The running effect (none set: one that changes nothing) and its strength. */
    public class Config {
        public String strength;
        public String level;
        private BeautyEffect effect = new BeautyEffect(null, null, null, 0);

        public BeautyEffect getEffect() {
            return effect;
        }

        public void setEffect(BeautyEffect effect) {
            this.effect = effect;
        }

        public Activity getActivity() {
            return editParam.getActivity();
        }
    }

    /** What the makeup editor records: the applied effect's name and the steps. */
    public class State {
        public String effectName;

        public EditHistory getHistory() {
            return host.getHistory();
        }
    }

    private static final BeautyParams BEAUTY_PARAMS = new BeautyParams();

    private final EditorHost host;
    private final EditorHost.Image target = new EditorHost.Image();
    private final EditorHost.Image current = new EditorHost.Image();
    private final EditParam editParam = new EditParam();
    private final Config config = new Config();
    private final State state = new State();
    private FeatureInfo feature;
    private StyleInfo style;
    private String makeupTemplatePath;
    /** The picture last handed to setBitmap. */
    private Bitmap given;

    public EditManager(EditorHost host) {
        this.host = host;
        Bitmap picture = host == null ? null : host.getImage().getBitmap();
        target.setBitmap(picture);
        current.setBitmap(picture);
    }

    public EditorHost.Image getTargetImage() {
        return target;
    }

    public EditorHost.Image getSource() {
        return target;
    }

    public EditorHost.Image getCurrent() {
        return current;
    }

    public EditorHost.Image getImageHolder() {
        return current;
    }

    public EditParam getEditParam() {
        return editParam;
    }

    public EditParam getConfigParam() {
        return editParam;
    }

    public Config getConfig() {
        return config;
    }

    public State getState() {
        return state;
    }

    public BeautyParams getBeautyParams() {
        return BEAUTY_PARAMS;
    }

    /**
     * Takes the picture to edit; the chosen feature or style is rendered over it. The current
     * picture of an earlier render stands for its target, so a new style replaces the old one.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != current.getBitmap() || !hasChanges()) {
            target.setBitmap(bitmap);
        }
        given = bitmap;
        current.setBitmap(bitmap);
        render(target.getBitmap());
    }

    public void setFeatureInfo(FeatureInfo info) {
        feature = info;
        style = null;
    }

    public void setFeature(FeatureInfo info) {
        setFeatureInfo(info);
    }

    public void setStyle(StyleInfo info) {
        style = info;
        feature = null;
    }

    public void setMakeupTemplatePath(String path) {
        makeupTemplatePath = path;
    }

    public String getMakeupTemplatePath() {
        return makeupTemplatePath;
    }

    /** Renders the chosen feature or style over the bitmap into the current picture. */
    public void render(Bitmap source) {
        if (source == null) {
            return;
        }
        BeautyEditSdk sdk = BeautyEditSdk.getInstance();
        Bitmap result = source;
        FaceInfo face = host == null || host.getFaceModel() == null ? null : host.getFaceModel().getFaceInfo();
        if (feature != null) {
            result = sdk.apply(source, feature.mode, feature.intensity, face == null ? null : face.face);
        } else if (style != null) {
            for (FeatureInfo f : style.mFeaturelist) {
                result = sdk.apply(result, f.mode, f.intensity);
            }
        }
        current.setBitmap(result);
    }

    /** The saved result: the current picture, handed to where the result goes. */
    public void setResultBitmap(Bitmap bitmap) {
        current.setBitmap(bitmap);
        if (editParam.resultListener != null) {
            editParam.resultListener.onResult(bitmap);
        }
    }

    /** Takes a finished result; the picture handed to setBitmap keeps the render over it. */
    public void applyBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled() && bitmap != given) {
            current.setBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, true));
        }
    }

    /** Whether the current picture differs from the target. */
    public boolean hasChanges() {
        return current.getBitmap() != null && current.getBitmap() != target.getBitmap();
    }

    public void reset() {
        current.setBitmap(target.getBitmap());
    }

    /** Ends the makeup step; the history already has the result. */
    public void complete() {
        feature = null;
        style = null;
    }
}
