/*
 * Declares the whole saved edit state of one static-template layer as getter and setter pairs,
 * most of them a plain value or a file path. A bitmap and its path are separate properties with
 * nothing here tying them together, so setting one leaves the other as it was unless an
 * implementation links them. Boxed types (Integer, Float) mark values that may be null, while
 * primitive ones always hold a number. The default methods at the end only forward to the
 * is-methods, so an implementation writes each flag once.
 */
package com.calnonex.component.base.component.edit.param;

import android.graphics.Bitmap;

import com.calnonex.component.base.component.segment.KSizeLevel;
import com.calnonex.component.base.component.stroke.StrokeType;
import com.cydelor.facesegment.FaceSegmentView;

/**
 * The saved edit state of a layer of a static template: its pictures (p2 = the layer's picture,
 * p2_1 = the picture with its edits, their paths), the mask of its subject, and the settings of each
 * edit (segment, style transfer, bokeh, blur, filter, double exposure, background, stroke, split
 * colours) and of each AI action's result. A Java interface, so that its users may use both the
 * getters and the property form.
 */
public interface IBaseEditParam {
    Bitmap getP2();

    void setP2(Bitmap value);

    String getP2Path();

    void setP2Path(String value);

    Bitmap getP2_1();

    void setP2_1(Bitmap value);

    String getP2_1Path();

    void setP2_1Path(String value);

    /**
     * A third bitmap beside p2 and p2_1, and the only one with no path accessor of its own in this
     * interface.
     */
    Bitmap getUiP2_1();

    void setUiP2_1(Bitmap value);

    Bitmap getMaskBmp();

    void setMaskBmp(Bitmap value);

    String getMaskPath();

    void setMaskPath(String value);

    /**
     * Read and written apart from getMaskPath; nothing in this interface keeps the two mask paths
     * in step.
     */
    String getOrgmaskPath();

    void setOrgmaskPath(String value);

    /**
     * The is-form is the one to implement; getMaskChanged below only forwards to it.
     */
    boolean isMaskChanged();

    void setMaskChanged(boolean value);

    /**
     * Boxed Integer, so null is possible and distinct from every colour, and callers unboxing it
     * to int must check for null first.
     */
    Integer getMaskColor();

    void setMaskColor(Integer value);

    Bitmap getInputBitmap();

    void setInputBitmap(Bitmap value);

    String getInputBmpPath();

    void setInputBmpPath(String value);

    String getRootPath();

    void setRootPath(String value);

    String getEnginePath();

    void setEnginePath(String value);

    /**
     * The same KSizeLevel enum CutoutEditParam carries, where it starts at NONE.
     */
    KSizeLevel getKsizeLevel();

    void setKsizeLevel(KSizeLevel value);

    /** The type (ActionType's type text) of the style-transfer action the layer's picture was made by. */
    String getStType();

    void setStType(String value);

    String getStName();

    void setStName(String value);

    /**
     * The ST edit keeps its own pair of picture paths beside the general p2 and p2_1 paths.
     */
    String getStP2Path();

    void setStP2Path(String value);

    String getStP2_1Path();

    void setStP2_1Path(String value);

    String getCombinationMaskPath();

    void setCombinationMaskPath(String value);

    String getCombinationSourcePath();

    void setCombinationSourcePath(String value);

    String getCombinationParams();

    void setCombinationParams(String value);

    boolean isCombinationSegment();

    void setCombinationSegment(boolean value);

    /**
     * Bokeh and blur share the FaceSegmentView.BokehType enum but are stored separately, each with
     * its own type, strength and result path.
     */
    FaceSegmentView.BokehType getBokehType();

    void setBokehType(FaceSegmentView.BokehType value);

    float getBokehStrength();

    void setBokehStrength(float value);

    String getBokehP2_1Path();

    void setBokehP2_1Path(String value);

    FaceSegmentView.BokehType getBlurType();

    void setBlurType(FaceSegmentView.BokehType value);

    float getBlurStrength();

    void setBlurStrength(float value);

    String getBlurP2_1Path();

    void setBlurP2_1Path(String value);

    String getFilterPath();

    void setFilterPath(String value);

    float getFilterStrength();

    void setFilterStrength(float value);

    String getFilterP2_1Path();

    void setFilterP2_1Path(String value);

    boolean isNeedDecryt();

    void setNeedDecryt(boolean value);

    String getDoubleExposureFilterPath();

    void setDoubleExposureFilterPath(String value);

    float getDoubleExposureStrength();

    /**
     * A primitive float, while DoubleExposureParam holds a boxed strength that starts as null;
     * passing that unset value here unboxes it and throws NullPointerException.
     */
    void setDoubleExposureStrength(float value);

    float[] getDoubleExposureMat();

    void setDoubleExposureMat(float[] value);

    String getDoubleExposureP2_1Path();

    void setDoubleExposureP2_1Path(String value);

    String getBgPath();

    void setBgPath(String value);

    Bitmap getBgBmp();

    void setBgBmp(Bitmap value);

    StrokeType getStrokeType();

    void setStrokeType(StrokeType value);

    String getStrokeRes();

    void setStrokeRes(String value);

    float getStrokeWith();

    void setStrokeWith(float value);

    /**
     * Scale and outer width are boxed and may be null, unlike the primitive getStrokeWith;
     * StrokeEditParam's non-null scale and outWidth can be stored here directly, but reading these
     * back needs a null check.
     */
    Float getStrokeScale();

    void setStrokeScale(Float value);

    Float getStrokeOutWith();

    void setStrokeOutWith(Float value);

    String getStrokeOutLine();

    void setStrokeOutLine(String value);

    Bitmap getStrokeBmp();

    void setStrokeBmp(Bitmap value);

    String getStrokeBmpPath();

    void setStrokeBmpPath(String value);

    int getStrokeSelectedIndex();

    void setStrokeSelectedIndex(int value);

    /**
     * All three split-colour values are boxed Floats and may be null.
     */
    Float getScColor();

    void setScColor(Float value);

    Float getScAngle();

    void setScAngle(Float value);

    Float getScSpread();

    void setScSpread(Float value);

    /**
     * Sky, face and clothes each pair a mask path with a flag below; the two ROI flags have no
     * mask path of their own here.
     */
    String getSkyMaskPath();

    void setSkyMaskPath(String value);

    String getFaceMaskPath();

    void setFaceMaskPath(String value);

    String getClothesMaskPath();

    void setClothesMaskPath(String value);

    boolean isSkySegment();

    void setSkySegment(boolean value);

    boolean isFaceSegment();

    void setFaceSegment(boolean value);

    boolean isClothesSegment();

    void setClothesSegment(boolean value);

    boolean isRoiSegment();

    void setRoiSegment(boolean value);

    boolean isRoiFaceSegment();

    void setRoiFaceSegment(boolean value);

    /**
     * Each of these results is kept only as a path, with no bitmap accessor.
     */
    String getTencentFaceFusionP2_1Path();

    void setTencentFaceFusionP2_1Path(String value);

    String getTencentFaceDrivenP2_1Path();

    void setTencentFaceDrivenP2_1Path(String value);

    String getLivePortraitP2_1Path();

    void setLivePortraitP2_1Path(String value);

    String getAiVideoLtxP2_1Path();

    void setAiVideoLtxP2_1Path(String value);

    String getSuperResolutionP2_1Path();

    void setSuperResolutionP2_1Path(String value);

    String getVideoSegmentP2_1Path();

    void setVideoSegmentP2_1Path(String value);

    String getModId();

    void setModId(String value);

    String getAge();

    void setAge(String value);

    String getGender();

    void setGender(String value);

    String getEmotion();

    void setEmotion(String value);


    /** Whether the face's age was read, whether the face took the doll style, whether the cartoon style covers the whole picture. */
    boolean isIfAgeParse();

    void setIfAgeParse(boolean value);

    boolean isIfBarbieFace();

    void setIfBarbieFace(boolean value);

    boolean isGlobalCartoon();

    void setGlobalCartoon(boolean value);

    /** The same flags under the getter names their Kotlin users read them by. */
    default boolean getMaskChanged() { return isMaskChanged(); }

    default boolean getSkySegment() { return isSkySegment(); }

    default boolean getFaceSegment() { return isFaceSegment(); }

    default boolean getClothesSegment() { return isClothesSegment(); }

    default boolean getRoiSegment() { return isRoiSegment(); }

    default boolean getRoiFaceSegment() { return isRoiFaceSegment(); }

    /**
     * Upper-case ROI aliases; like the get-forms above they only forward to isRoiSegment and
     * isRoiFaceSegment, so overriding those two covers every spelling.
     */
    default boolean isROISegment() { return isRoiSegment(); }

    default boolean isROIFaceSegment() { return isRoiFaceSegment(); }
}
