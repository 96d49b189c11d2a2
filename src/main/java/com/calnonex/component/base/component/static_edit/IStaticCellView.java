package com.calnonex.component.base.component.static_edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.calnonex.component.base.component.ILayerCellView;
import com.calnonex.component.base.component.static_edit.icellview.ILayer;

import java.util.List;

/**
 * The view of one layer of a static template: the layer, the element (the image put into it)
 * and the bitmaps of its edits (front, stroke, p2 = the layer's edited picture), the layers that
 * follow it, and its view type (CellTypeEnum.viewType). A Java interface, so that callers may use
 * both the getters and the property form.
 */
public interface IStaticCellView extends ILayerCellView {
    Context getContext();

    String getLayerId();

    ILayer getLayer();

    /** CellTypeEnum.viewType of this cell. */
    String getViewType();

    IStaticElement getStaticElement();

    void setStaticElement(IStaticElement staticElement);

    String getRootPath();

    String getMaskImgPath();

    void setMaskImgPath(String path);

    String getStrokeImgPath();

    void setStrokeImgPath(String path);

    String getEngineImgPath();

    void setEngineImgPath(String path);

    Bitmap getImageLayerBitmap(int width);

    Bitmap getFrontBitmap();

    void setFrontBitmap(Bitmap bitmap);

    String getFrontBitmapPath();

    void setFrontBitmapPath(String path);

    Bitmap getStrokeBitmap();

    void setStrokeBitmap(Bitmap bitmap);

    Bitmap getP2Bitmap();

    void setP2Bitmap(Bitmap bitmap);

    boolean isViewFilled();

    /** Whether the user may put a picture of their own into the layer. */
    default boolean isEditable() {
        return getStaticElement() != null ? getStaticElement().getEditbale() == 1 : getLayer().getEditable() == 1;
    }

    boolean isBlend();

    boolean getHasFace();

    ImageView getStrokeImageView();

    ImageView getFrontStaticImageView();

    List<String> getImgTypeLayerIds();

    void setImgTypeLayerIds(List<String> ids);

    List<IStaticCellView> getImgTypeLayerViews();

    void setImgTypeLayerViews(List<IStaticCellView> views);

    List<String> getTranslationTypeLayerIds();

    List<IStaticCellView> getTranslationTypeLayerViews();

    String getMaskBitmapPath();

    Bitmap getUerInputBmp();

    boolean isNeedShowMask();

    void setNeedShowMask(boolean show);

    void displayFloatRes();

    void recoverBitmap();

    void releaseBitmap();

    void releaseElement();

    void onDelete();

    /** The layer's picture before its effects (the photo put into it). */
    default Bitmap getP2_1Bitmap() {
        return getUerInputBmp();
    }

    /** The cutout mask held in memory; cells keep theirs as a file (getMaskBitmapPath). */
    default Bitmap getMaskBitmap() {
        return null;
    }

    /** The view that shows the layer's cutout mask, where the cell has one. */
    default ImageView getMaskImageView() {
        return null;
    }

    /** Whether the subject of the layer was cut out: marked so, or a mask was saved for it. */
    boolean isSegmentDone();

    void setSegmented(boolean segmented);

    /** Lets the cell take touches, to move and scale its picture. */
    default void enableTouch() {
        if (this instanceof View) {
            ((View) this).setEnabled(true);
        }
    }

    /**
     * The outline the stroke panel starts from on this cell: its style (StrokeType's value: 0 none,
     * 1 the template's own, 2-4 S01-S03), width and colour or texture. A cell starts without one.
     */
    default int getStrokeType() {
        return 0;
    }

    default float getStrokeWidth() {
        return 10f;
    }

    default String getStrokeResource() {
        return null;
    }
}
