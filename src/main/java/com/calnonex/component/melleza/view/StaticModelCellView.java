package com.calnonex.component.melleza.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calnonex.component.base.component.static_edit.CellTypeEnum;
import com.calnonex.component.base.component.static_edit.IStaticCellView;
import com.calnonex.component.base.component.static_edit.IStaticElement;
import com.calnonex.component.base.component.static_edit.icellview.ILayer;
import com.calnonex.component.melleza.BitmapLoader;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The view of one layer of a static template: the layer's picture (front image view), its outline
 * (stroke image view), and the element (the picture put into it) with the bitmaps of its edits.
 * Layers that follow it (its background, its copies) are listed by id and view.
 */
public class StaticModelCellView extends FrameLayout implements IStaticCellView {
    private final ILayer layer;
    private final String rootPath;
    private final String viewType;
    private final ImageView frontStaticImageView;
    private final ImageView strokeImageView;
    private IStaticElement staticElement;
    private String maskImgPath;
    private boolean segmented;
    private String strokeImgPath;
    private String engineImgPath;
    private Bitmap frontBitmap;
    private String frontBitmapPath;
    private Bitmap strokeBitmap;
    private Bitmap p2Bitmap;
    private Bitmap userInputBitmap;
    private Bitmap filteredBitmap;
    private boolean needShowMask;
    private boolean hasFace;
    private boolean blend;
    private List<String> imgTypeLayerIds = new ArrayList<>();
    private List<IStaticCellView> imgTypeLayerViews = new ArrayList<>();
    private final List<String> translationTypeLayerIds = new ArrayList<>();
    private final List<IStaticCellView> translationTypeLayerViews = new ArrayList<>();

    public StaticModelCellView(Context context, ILayer layer, String rootPath, CellTypeEnum type) {
        super(context);
        this.layer = layer;
        this.rootPath = rootPath == null ? "" : rootPath;
        this.viewType = type.getViewType();
        frontStaticImageView = new ImageView(context);
        frontStaticImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        strokeImageView = new ImageView(context);
        strokeImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(frontStaticImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(strokeImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setTag(layer.getId());
    }

    @Override public String getLayerId() { return layer.getId(); }
    @Override public ILayer getLayer() { return layer; }
    @Override public String getViewType() { return viewType; }
    @Override public IStaticElement getStaticElement() { return staticElement; }
    @Override public void setStaticElement(IStaticElement staticElement) { this.staticElement = staticElement; }
    @Override public String getRootPath() { return rootPath; }
    @Override public String getMaskImgPath() { return maskImgPath; }
    @Override public boolean isSegmentDone() { return segmented || (maskImgPath != null && !maskImgPath.isEmpty()); }
    @Override public void setSegmented(boolean segmented) { this.segmented = segmented; }
    @Override public void setMaskImgPath(String path) { maskImgPath = path; }
    @Override public String getStrokeImgPath() { return strokeImgPath; }
    @Override public void setStrokeImgPath(String path) { strokeImgPath = path; }
    @Override public String getEngineImgPath() { return engineImgPath; }
    @Override public void setEngineImgPath(String path) { engineImgPath = path; }
    @Override public Bitmap getFrontBitmap() { return frontBitmap; }
    @Override public String getFrontBitmapPath() { return frontBitmapPath; }
    @Override public void setFrontBitmapPath(String path) { frontBitmapPath = path; }
    @Override public Bitmap getStrokeBitmap() { return strokeBitmap; }
    @Override public Bitmap getP2Bitmap() { return p2Bitmap; }
    @Override public boolean isBlend() { return blend; }
    public void setBlend(boolean blend) { this.blend = blend; }
    @Override public boolean getHasFace() { return hasFace; }
    public void setHasFace(boolean hasFace) { this.hasFace = hasFace; }
    @Override public ImageView getStrokeImageView() { return strokeImageView; }
    @Override public ImageView getFrontStaticImageView() { return frontStaticImageView; }
    @Override public List<String> getImgTypeLayerIds() { return imgTypeLayerIds; }
    @Override public void setImgTypeLayerIds(List<String> ids) { imgTypeLayerIds = ids; }
    @Override public List<IStaticCellView> getImgTypeLayerViews() { return imgTypeLayerViews; }
    @SuppressWarnings("unchecked") @Override public void setImgTypeLayerViews(List<? extends IStaticCellView> views) { imgTypeLayerViews = (List<IStaticCellView>) views; }
    @Override public List<String> getTranslationTypeLayerIds() { return translationTypeLayerIds; }
    @Override public List<IStaticCellView> getTranslationTypeLayerViews() { return translationTypeLayerViews; }
    @Override public String getMaskBitmapPath() { return maskImgPath; }
    @Override public Bitmap getUerInputBmp() { return userInputBitmap; }
    /** A blur's result is the photo the layer's filters start from, so a filter goes over the blur. */
    public void setUerInputBmp(Bitmap bitmap) { userInputBitmap = bitmap; }
    /** The layer's picture: the photo put into it, with its filter or blur once one came back. */
    @Override public Bitmap getP2_1Bitmap() { return filteredBitmap != null ? filteredBitmap : userInputBitmap; }
    @Override public boolean isNeedShowMask() { return needShowMask; }
    @Override public void setNeedShowMask(boolean show) { needShowMask = show; }

    /** The longest side pictures are loaded at: the cell's size, or 1080 before it is laid out. */
    public int getImageSize() {
        int size = Math.max(getWidth(), getHeight());
        return size > 0 ? size : 1080;
    }

    /** A picture fills the cell once its element's picture (p2) is set. */
    @Override
    public boolean isViewFilled() {
        return p2Bitmap != null && !p2Bitmap.isRecycled();
    }

    @Override
    public void setFrontBitmap(Bitmap bitmap) {
        frontBitmap = bitmap;
        showFront(bitmap);
    }

    /** The subject a segment cut out of the layer's picture, which the picture shown is made from. */
    public void setSubjectBitmap(Bitmap bitmap) {
        frontBitmap = bitmap;
    }

    /** A filter's or blur's result: the layer's picture filtered (or blurred) and the subject cut from it. */
    public void setFilterResult(Bitmap picture, Bitmap subject) {
        filteredBitmap = picture;
        frontBitmap = subject;
    }

    /**
     * The front view shows its own copy: the component recycles the picture it replaces there
     * (updateTargetLayerImg, e.g. with a filter's result), while the cell's bitmaps stay in use.
     */
    public void showFront(Bitmap bitmap) {
        frontStaticImageView.setImageBitmap(bitmap == null || bitmap.isRecycled() ? null
                : bitmap.copy(Bitmap.Config.ARGB_8888, false));
    }

    @Override
    public void setStrokeBitmap(Bitmap bitmap) {
        strokeBitmap = bitmap;
        strokeImageView.setImageBitmap(bitmap);
    }

    /** The layer's picture, shown; it is the subject too until a cut gives the cell one. */
    @Override
    public void setP2Bitmap(Bitmap bitmap) {
        p2Bitmap = bitmap;
        if (isSegmentDone()) showFront(bitmap); else setFrontBitmap(bitmap);
    }

    /**
     * The layer as the cell shows it (its pictures cropped to fill, an edit such as a filter may be
     * only on the front view, with its outline), at its place in the template, width pixels wide
     * (the template's shape), or null when the cell shows nothing.
     */
    @Override
    public Bitmap getImageLayerBitmap(int width) {
        View root = (View) getParent();
        if (frontStaticImageView.getDrawable() == null && strokeImageView.getDrawable() == null
                || root == null || root.getWidth() <= 0 || root.getHeight() <= 0) return null;
        float scale = width > 0 ? width / (float) root.getWidth() : 1f;
        Bitmap picture = Bitmap.createBitmap(Math.max(1, Math.round(root.getWidth() * scale)),
                Math.max(1, Math.round(root.getHeight() * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.scale(scale, scale);
        canvas.translate(getLeft(), getTop());
        canvas.concat(getMatrix());
        draw(canvas);
        return picture;
    }

    /**
     * Puts the element's picture into the cell (its target path, else its source path) and calls
     * done when it is shown.
     */
    /** Drops the cell's cached bitmaps and mask, so the next load starts from its element. */
    public void clearCellCache() {
        releaseBitmap();
        maskImgPath = null;
        segmented = false;
        frontBitmap = null;
        filteredBitmap = null;
    }

    /** Loads the cell again from the element given. */
    public void reloadElement(IStaticElement element) {
        updateStaticElement(element, null);
    }

    public void updateStaticElement(IStaticElement element, Function0<Unit> done) {
        staticElement = element;
        String path = element.getLocalImageTargetPath();
        if (path == null || path.isEmpty()) path = element.getLocalImageSrcPath();
        Bitmap bitmap = path == null || path.isEmpty() ? null : BitmapLoader.load(getContext(), path);
        if (bitmap != null) {
            filteredBitmap = null;
            userInputBitmap = bitmap;
            setP2Bitmap(bitmap);
        }
        if (done != null) done.invoke();
    }

    @Override
    public void displayFloatRes() {
        frontStaticImageView.setVisibility(VISIBLE);
        strokeImageView.setVisibility(VISIBLE);
    }

    /** Shows the layer's picture again after it was hidden for an edit. */
    @Override
    public void recoverBitmap() {
        showFront(filteredBitmap != null ? filteredBitmap : p2Bitmap != null ? p2Bitmap : frontBitmap);
        strokeImageView.setImageBitmap(strokeBitmap);
    }

    /** Drops the bitmaps shown (their paths stay, so recoverBitmap after reloading shows them). */
    @Override
    public void releaseBitmap() {
        frontStaticImageView.setImageBitmap(null);
        strokeImageView.setImageBitmap(null);
    }

    @Override
    public void releaseElement() {
        releaseBitmap();
        staticElement = null;
        p2Bitmap = null;
        frontBitmap = null;
        strokeBitmap = null;
        userInputBitmap = null;
    }

    @Override
    public void onDelete() {
        releaseElement();
        maskImgPath = null;
        strokeImgPath = null;
    }
}
