/*
 * Base for the photo-edit panels. It casts the engine created by createEngine to EditEngine, keeps
 * it under two names, and points previewView at the display view. It supplies default cancel and
 * confirm wiring. redrawDisplay calls the onPostSetup hook after the base redraw, which lets
 * subclasses finish setup once the display exists. handleConfirm commits an unsaved result before
 * the base class switches views, and setOriginal toggles the original-picture preview.
 */
package com.cydelor.advanceditor.photoedit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.cydelor.advanceditor.editbase.EditorHost;
import com.cydelor.advanceditor.editbase.engine.EditEngineBase;
import com.cydelor.advanceditor.editbase.view.EditorViewBase;
import com.cydelor.advanceditor.photoedit.EditEngine;
import com.cydelor.advanceditor.photoedit.R;
import com.cydelor.common.utils.AppUtil;

public class PhotoEditorViewBase extends EditorViewBase {
    protected EditEngine photoEditor;
    /** The same engine under the name the photo-edit panels use. */
    protected EditEngine editEngine;
    /** The display of the edited picture. */
    protected View previewView;

    public PhotoEditorViewBase(Context context, EditorHost host, int type) {
        super(context, host, type);
        // The base constructor has already built the engine through createEngine, so this cast
        // yields an EditEngine.
        photoEditor = (EditEngine) engine;
        editEngine = photoEditor;
        initViews();
    }

    public PhotoEditorViewBase(Context context, AttributeSet set) {
        super(context, set);
        // This path never assigns photoEditor or editEngine, so they stay null, and setOriginal
        // returns early in that case.
        initViews();
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    private void initViews() {
        previewView = displayView;
    }

    /** True once the engine has a picture to show. */
    protected boolean isImageReady() {
        return editEngine != null && editEngine.getImage().getBitmap() != null;
    }

    @Override
    protected EditEngineBase createEngine(EditorHost host) {
        return new EditEngine(context, host);
    }

    protected void onPostSetup() {

    }

    @Override
    public void redrawDisplay() {
        super.redrawDisplay();
        // The hook runs after every redraw, so subclass setup runs again on each redraw.
        onPostSetup();
    }

    @Override
    protected void inflateLayout() {
        RelativeLayout.inflate(getContext(), R.layout.adedit_photo_edit_view_base, this);
    }

    @Override
    public boolean handleBack() {
        return super.handleBack();
    }

    protected void bindButtons() {
        findViewById(R.id.editor_button_cancel).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleCancel(-1);
                        // The cancel is handled first, then onReset restores the panel's defaults.
                        onReset();
                    }
                });
        findViewById(R.id.editor_button_confirm).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AppUtil.isDoubleClick()) {
                            return;
                        }
                        applyEdit();
                    }
                });
    }

    /**
     * A confirmed picture that the view has not put on the session yet (through applyEdit or the
     * image store) becomes the session's next history step before the host switches views.
     */
    @Override
    protected void handleConfirm(int flag) {
        if (photoEditor != null && photoEditor.isEditing()) {
            Bitmap result = photoEditor.getImage().getBitmap();
            Bitmap current = photoEditor.getHost().getImage().getBitmap();
            // The result is committed only if it differs from the host's bitmap both as an object
            // and in pixels. A result that is the same instance as the host's bitmap, or a
            // pixel-identical copy, adds no history step.
            if (result != null && result != current && (current == null || !result.sameAs(current))) {
                photoEditor.commit();
            }
        }
        super.handleConfirm(flag);
    }

    @Override
    protected void setOriginal(boolean original) {
        // Without an engine there is nothing to preview, so the button is left untouched.
        if (photoEditor == null) {
            return;
        }
        originalButton.setVisibility(View.VISIBLE);
        if (original) {
            originalButton.setBackgroundResource(R.drawable.adedit_but_original_pressed);
            originalLabel.setVisibility(View.VISIBLE);
            overlayPanel.setVisibility(View.INVISIBLE);
        } else {
            originalButton.setBackgroundResource(R.drawable.adedit_but_original_normal);
            originalLabel.setVisibility(View.GONE);
            overlayPanel.setVisibility(View.VISIBLE);
        }
        photoEditor.setShowOriginal(original);
        displayView.invalidate();
    }
}
