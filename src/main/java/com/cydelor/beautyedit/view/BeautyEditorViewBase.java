/*
 * Base view for the face beauty tools. setupBase builds one EditManager, reached through four
 * field names, adds a RenderView at child index 1 and a hidden FacePointDisplayView at index 2,
 * and hides the base display view. Saving runs onSaveStart, reportSave, saveStrength, then
 * saveResult, whose listener passes the render to engine.setResultBitmap, then onSaveFinished,
 * which marks the view saved and calls applyEdit. Cancelling resets the manager, and handleBack
 * cancels unless a save happened. Face data lives in the host's face model and is mirrored into
 * the face view.
 */
package com.cydelor.beautyedit.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.base.EditorActionListener;
import com.cydelor.advanceditor.editbase.base.ResourceListener;
import com.cydelor.advanceditor.editbase.view.EditorViewBase;
import com.cydelor.beautyedit.EditManager;
import com.cydelor.beautyedit.R;
import com.cydelor.beautyedit.bean.FaceInfo;
import com.cydelor.beautyedit.ui.FacePointDisplayView;

import java.io.File;

/**
 * Base of the face beauty editors. It keeps an EditManager over the session picture, shows its
 * current render over the display, and on save hands the render to the engine as the view's
 * result. The subclasses reach the shared parts under several names.
 */
public class BeautyEditorViewBase extends EditorViewBase {

    /** Where a beauty tool caches its per-level results. */
    public static class Assets {
        /**
         * The cache folder "beauty_<mode>" under the app cache; hasSavedEdit is true when it has
         * any file.
         */
        public final String directory;

        Assets(String directory) {
            this.directory = directory;
        }
    }

    /** The row of controls under the picture; it can stop scrolling while a slider is dragged. */
    public static class ControlBar extends HorizontalScrollView {
        /**
         * Only stored and reported through isScrollEnabled.
         */
        private boolean scrollEnabled = true;

        public ControlBar(Context context) {
            super(context);
        }

        public void setScrollEnabled(boolean enabled) {
            scrollEnabled = enabled;
        }

        public boolean isScrollEnabled() {
            return scrollEnabled;
        }
    }

    /** Draws the beauty render (or the original while compare is held), fitted centred. */
    class RenderView extends View {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        RenderView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn until a manager exists.
            if (editManager == null) {
                return;
            }
            // While compare is held the target image is drawn, otherwise the current render.
            Bitmap bitmap = showingOriginal ? editManager.getTargetImage().getBitmap()
                    : editManager.getCurrent().getBitmap();
            // Before layout the width is 0 and no fit can be computed.
            if (bitmap == null || bitmap.isRecycled() || getWidth() == 0) {
                return;
            }
            Matrix m = new Matrix();
            // CENTER scales evenly and centres: a 1000x2000 bitmap in a 500x500 view scales by
            // 0.25 to 250x500, 125 px from the left.
            m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            canvas.drawBitmap(bitmap, m, paint);
        }
    }

    /**
     * These four fields all get the same manager in setupBase; assigning one later does not change
     * the others.
     */
    protected EditManager editManager;
    protected EditManager mEditManager;
    protected EditManager editorManager;
    protected EditManager imageHolder;
    protected EditorHost host;
    protected Context mEditorContext;
    protected Context viewContext;
    protected View renderView;
    protected View mDisplayView;
    protected FacePointDisplayView mFaceView;
    protected FacePointDisplayView faceView;
    protected ViewGroup contentLayout;
    protected ViewGroup contentContainer;
    protected ViewGroup editorPanel;
    protected ControlBar controlBar;
    protected TextView intensityText;
    protected TextView valueText;
    protected TextView mProgressText;
    protected TextView progressText;
    protected View loadingView;
    protected android.widget.SeekBar intensitySeekBar;
    /**
     * The shown intensity as text, "50" until a subclass sets it.
     */
    protected String intensityValue = "50";
    protected View mOriginalButton;
    protected FrameLayout mBottomPanel;
    protected ResourceListener mResourceListener;
    protected EditorActionListener actionListener;
    protected int mFeatureType;
    protected int featureType;
    protected String resourceKey;
    protected Dialog waitDialog;
    protected Assets assets;
    /**
     * Set by setOriginal; picks what RenderView draws.
     */
    private boolean showingOriginal;
    /**
     * Set by onSaveFinished so handleBack does not reset a saved edit.
     */
    private boolean saved;

    public BeautyEditorViewBase(Context context, EditorHost host, int mode) {
        super(context, host, mode);
        this.host = host;
        setupBase(context, host, mode);
    }

    public BeautyEditorViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With no host the manager gets null and isFaceReady is always false.
        setupBase(context, null, 0);
    }

    private void setupBase(Context context, EditorHost host, int mode) {
        mEditorContext = context;
        viewContext = context;
        mFeatureType = mode;
        featureType = mode;
        resourceKey = String.valueOf(mode);
        editManager = new EditManager(host);
        mEditManager = editManager;
        editorManager = editManager;
        imageHolder = editManager;
        // saveResult triggers this; with no engine or a null result the render is dropped.
        editManager.getEditParam().setResultListener(result -> {
            if (engine != null && result != null) {
                engine.setResultBitmap(result);
            }
        });
        // These copy the base fields' current values; a later reassignment in the base is not seen
        // by the aliases.
        mBottomPanel = bottomPanel;
        mOriginalButton = originalButton;
        // Only the path is kept; the folder is not created here.
        File cache = new File(context.getCacheDir(), "beauty_" + mode);
        assets = new Assets(cache.getAbsolutePath());

        renderView = new RenderView(context);
        mDisplayView = renderView;
        // Index 1 draws above child 0 and below the face view added at index 2.
        addView(renderView, 1, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The picture shows through the view's own view; the base layout's display view, after it, would cover it.
        displayView.setVisibility(GONE);
        mFaceView = new FacePointDisplayView(context, null);
        faceView = mFaceView;
        // INVISIBLE keeps its place in the layout but draws nothing and takes no touches.
        mFaceView.setVisibility(INVISIBLE);
        addView(mFaceView, 2, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        contentLayout = bottomPanel;
        contentContainer = bottomPanel;
        editorPanel = bottomPanel;
        controlBar = new ControlBar(context);
        // Four text fields name the same base barText view.
        intensityText = barText;
        valueText = barText;
        mProgressText = barText;
        progressText = barText;
        loadingView = new View(context);
        intensitySeekBar = filterSeekBar;
        // A face already in the host's model is shown without detecting again.
        if (host != null && host.getFaceModel() != null && host.getFaceModel().getFaceInfo() != null) {
            mFaceView.setFaceInfo(host.getFaceModel().getFaceInfo());
        }
    }

    /** The root layout is the subclass's (inflateRootLayout), inflated once. */
    @Override
    protected void inflateLayout() {
        // Inflating only when the display view is absent stops a second call adding another
        // layout.
        if (findViewById(R.id.editor_display_view) == null) {
            inflateRootLayout();
        }
    }

    @Override
    public void setResourceListener(ResourceListener listener) {
        super.setResourceListener(listener);
        mResourceListener = listener;
    }

    @Override
    public void setOnActionListener(EditorActionListener listener) {
        super.setOnActionListener(listener);
        actionListener = listener;
    }

    // ---- set-up hooks ----

    /** Wires the cancel and confirm buttons of the bottom bar, where the layout has them. */
    protected void initBottomBar() {
        View cancel = findViewById(R.id.editor_button_cancel);
        if (cancel != null) {
            cancel.setOnClickListener(v -> {
                // The editor closes, with flag -1, only when onCancel allows it.
                if (onCancel()) {
                    closeEditor(-1);
                }
            });
        }
        View confirm = findViewById(R.id.editor_button_confirm);
        if (confirm != null) {
            confirm.setOnClickListener(v -> {
                // isDoubleClick keeps a fast second tap from saving twice.
                if (!isDoubleClick()) {
                    onSave();
                }
            });
        }
    }

    /** Wires the bottom bar's buttons and shows the panel once the controls are set up. */
    protected void setupControls() {
        initBottomBar();
        initControls();
        // Posting shows the panel after the current message, once set-up is done.
        post(this::showPanel);
    }

    protected void initControls() {
    }

    /** The auto/manual editors' set-up: the bottom bar's buttons, the controls and the panel. */
    protected void setupEditor() {
        setupControls();
    }

    protected boolean shouldCreateEffect() {
        // No effect is made until the image holder has a bitmap.
        return editManager.getImageHolder().getBitmap() != null;
    }

    protected boolean shouldSetupBeauty() {
        return isFaceReady();
    }

    protected void showPanel() {
        bottomPanel.setVisibility(VISIBLE);
    }

    protected void initManualPanel() {
    }

    protected void openCourse() {
    }

    protected void inflateContent() {
    }

    protected void inflateRootLayout() {
        inflate(getContext(), R.layout.adedit_selfie_editor_view_base_beauty, this);
    }

    protected void adjustLayoutHeights() {
        adjustLayout();
    }

    public void setMode(int mode) {
    }

    public void setHelpVisible(boolean visible) {
        if (mFaceView != null) {
            mFaceView.showPoints(visible);
        }
    }

    public void onEnter() {
    }

    // ---- face ----

    public boolean isFaceReady() {
        // Host, face model and face info must all be present.
        return host != null && host.getFaceModel() != null && host.getFaceModel().getFaceInfo() != null;
    }

    public boolean isFaceDetected() {
        return isFaceReady();
    }

    public boolean hasFaceDetected() {
        return isFaceReady();
    }

    public void applyFaceInfo(FaceInfo faceInfo) {
        // Without a host only the face view gets the new data.
        if (host != null && host.getFaceModel() != null) {
            host.getFaceModel().setFaceInfo(faceInfo);
        }
        mFaceView.setFaceInfo(faceInfo);
    }

    public void onFaceInfo(FaceInfo faceInfo) {
        applyFaceInfo(faceInfo);
    }

    public void setFaceInfo(FaceInfo faceInfo) {
        applyFaceInfo(faceInfo);
    }

    // ---- state ----

    /** True when an earlier result of this tool is in the cache. */
    protected boolean hasSavedEdit() {
        // list() is null when the folder is missing, which counts as no saved edit.
        String[] files = new File(assets.directory).list();
        return files != null && files.length > 0;
    }

    public boolean hasChanges() {
        return editManager.hasChanges();
    }

    public boolean hasEdits() {
        return hasChanges();
    }

    public boolean hasEffect() {
        return hasChanges();
    }

    public boolean isModified() {
        return hasChanges();
    }

    @Override
    public boolean isEngineActive() {
        // Unsaved changes count as an active engine whatever the base says.
        return hasChanges() || super.isEngineActive();
    }

    protected void notifyChanged() {
        renderView.invalidate();
    }

    protected void onEffectChanged() {
        notifyChanged();
    }

    protected void refreshPreview() {
        renderView.invalidate();
    }

    public void hideProgress() {
        barText.setVisibility(GONE);
    }

    public void scheduleHideProgress() {
        // Hides the value text 800 ms later.
        postDelayed(() -> barText.setVisibility(GONE), 800);
    }

    public void refreshBanner() {
    }

    @Override
    protected void setOriginal(boolean original) {
        // Redraws at once so holding compare swaps the picture.
        showingOriginal = original;
        if (originalButton != null) {
            originalButton.setBackgroundResource(original ? R.drawable.adedit_but_original_pressed
                    : R.drawable.adedit_but_original_normal);
        }
        renderView.invalidate();
    }

    // ---- saving ----

    public void reportSave() {
    }

    protected void reportCancelValue() {
    }

    public void saveStrength() {
    }

    protected void onSaveStart() {
    }

    /** Hands the current render to the session. */
    protected void saveResult() {
        EditManager.ResultListener listener = editManager.getEditParam().getResultListener();
        // An unchanged edit hands nothing to the engine; onSave still goes on to onSaveFinished.
        if (listener != null && editManager.hasChanges()) {
            listener.onResult(editManager.getCurrent().getBitmap());
        }
    }

    protected void onSave() {
        // The hooks run before the result is handed over, and saved is set only after it.
        onSaveStart();
        reportSave();
        saveStrength();
        saveResult();
        onSaveFinished(0);
    }

    /** The result is in place: it goes to the history and the main view opens. */
    protected void onSaveFinished(int flag) {
        saved = true;
        applyEdit();
    }

    protected void onSaveCanceled(int flag) {
        closeEditor(flag);
    }

    /** True when the view may close; the subclasses log the cancel first. */
    public boolean onCancel() {
        reportCancelValue();
        // Throws away every change in the manager before the view closes.
        editManager.reset();
        return true;
    }

    /** 0 shows the render; other states are kept by the subclasses. */
    protected void setState(int state) {
        // Only redraws; any other state is the subclasses' to keep.
        renderView.invalidate();
    }

    protected void restoreState(int state) {
        editManager.reset();
        renderView.invalidate();
    }

    /** The result the view has made its picture (setBitmap, so no change is seen) goes to the session as it is. */
    protected void applyResult(int flag) {
        // Uses setResultBitmap, so the manager records no change.
        editManager.setResultBitmap(editManager.getCurrent().getBitmap());
        onSaveFinished(flag);
    }

    protected void closeEditor(int flag) {
        handleCancel(flag);
    }

    @Override
    public boolean handleBack() {
        // Leaving without a save cancels and resets first.
        if (!saved) {
            onCancel();
        }
        return super.handleBack();
    }

    // ---- life cycle ----

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        // release is the subclasses' place to free resources.
        release();
    }

    protected void release() {
    }

    @Override
    public void onShow() {
        super.onShow();
        onDestroy();
    }
}
