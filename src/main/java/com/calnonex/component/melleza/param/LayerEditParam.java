/*
 * Holds the edit settings of one layer as plain mutable fields, which callers reach through the
 * many edit-parameter interfaces the class implements. Each getter returns its field as stored,
 * and each setter assigns without checks, copying or locking. Path and text fields start as empty
 * strings, the boxed numbers, the mask colour, the double-exposure array and the two bokeh-type
 * fields start as null, and the two enum fields start at NONE. Bitmaps are held by reference until
 * releaseBmp recycles them and clears their fields, while the path strings stay as they are.
 */
package com.calnonex.component.melleza.param;

import android.graphics.Bitmap;

import com.calnonex.component.base.component.edit.param.*;
import com.calnonex.component.base.component.segment.KSizeLevel;
import com.calnonex.component.base.component.stroke.StrokeType;
import com.cydelor.facesegment.FaceSegmentView;

/**
 * The edit state of one layer (see IBaseEditParam); it is each kind of edit parameter at once, so
 * an edit reads and writes its own part of it.
 */
public class LayerEditParam implements IBaseEditParam, IBgEditParam, IBokehEditParam, ICutoutEditParam, IDoubleExposureParam,
        IFilterEditParam, ISTEditParam, ISplitColorsEditParam, IStrokeEditParam, IVideoSegmentEditParam, ITencentFaceFusionEditParam,
        ITencentFaceDrivenEditParam, ILivePortraitEditParam, IAiVideoLtxEditParam, ISuperResolutionEditParam {
    /**
     * Assigned once in the constructor and never reassigned; it is not checked, so a null id is
     * kept as given.
     */
    public final String layerId;

    /**
     * Only the id is taken here; every other field starts at its declared default until a setter
     * changes it.
     */
    public LayerEditParam(String layerId) {
        this.layerId = layerId;
    }

    /**
     * The setter stores the caller's Bitmap reference itself, so recycling it in releaseBmp also
     * recycles it for any other object that holds the same Bitmap.
     */
    private Bitmap p2;
    @Override public Bitmap getP2() { return p2; }
    @Override public void setP2(Bitmap value) { p2 = value; }

    /**
     * Path fields default to "" rather than null, so reading an unset path gives an empty string.
     * A setter can still store null, which a later read returns as is.
     */
    private String p2Path = "";
    @Override public String getP2Path() { return p2Path; }
    @Override public void setP2Path(String value) { p2Path = value; }

    private Bitmap p2_1;
    @Override public Bitmap getP2_1() { return p2_1; }
    @Override public void setP2_1(Bitmap value) { p2_1 = value; }

    private String p2_1Path = "";
    @Override public String getP2_1Path() { return p2_1Path; }
    @Override public void setP2_1Path(String value) { p2_1Path = value; }

    /**
     * Unlike p2 and p2_1, this bitmap has no path field beside it, so once releaseBmp clears it
     * this object keeps no reference to where it came from.
     */
    private Bitmap uiP2_1;
    @Override public Bitmap getUiP2_1() { return uiP2_1; }
    @Override public void setUiP2_1(Bitmap value) { uiP2_1 = value; }

    /**
     * The mask bitmap and maskPath are stored separately, and setting one does not update the
     * other.
     */
    private Bitmap maskBmp;
    @Override public Bitmap getMaskBmp() { return maskBmp; }
    @Override public void setMaskBmp(Bitmap value) { maskBmp = value; }

    private String maskPath = "";
    @Override public String getMaskPath() { return maskPath; }
    @Override public void setMaskPath(String value) { maskPath = value; }

    private String orgmaskPath = "";
    @Override public String getOrgmaskPath() { return orgmaskPath; }
    @Override public void setOrgmaskPath(String value) { orgmaskPath = value; }

    /**
     * Only the setter changes this flag; setting a new mask bitmap or path leaves it as it is.
     */
    private boolean maskChanged = false;
    @Override public boolean isMaskChanged() { return maskChanged; }
    @Override public void setMaskChanged(boolean value) { maskChanged = value; }

    /**
     * Null until set, which is distinct from a colour value of 0; unboxing a null value into an
     * int throws NullPointerException.
     */
    private Integer maskColor;
    @Override public Integer getMaskColor() { return maskColor; }
    @Override public void setMaskColor(Integer value) { maskColor = value; }

    private Bitmap inputBitmap;
    @Override public Bitmap getInputBitmap() { return inputBitmap; }
    @Override public void setInputBitmap(Bitmap value) { inputBitmap = value; }

    private String inputBmpPath = "";
    @Override public String getInputBmpPath() { return inputBmpPath; }
    @Override public void setInputBmpPath(String value) { inputBmpPath = value; }

    private String rootPath = "";
    @Override public String getRootPath() { return rootPath; }
    @Override public void setRootPath(String value) { rootPath = value; }

    private String enginePath = "";
    @Override public String getEnginePath() { return enginePath; }
    @Override public void setEnginePath(String value) { enginePath = value; }

    /**
     * Starts at KSizeLevel.NONE rather than null, so a caller reading it before any setter gets
     * NONE.
     */
    private KSizeLevel ksizeLevel = KSizeLevel.NONE;
    @Override public KSizeLevel getKsizeLevel() { return ksizeLevel; }
    @Override public void setKsizeLevel(KSizeLevel value) { ksizeLevel = value; }

    private String stType = "";
    @Override public String getStType() { return stType; }
    @Override public void setStType(String value) { stType = value; }

    private String stName = "";
    @Override public String getStName() { return stName; }
    @Override public void setStName(String value) { stName = value; }

    private String stP2Path = "";
    @Override public String getStP2Path() { return stP2Path; }
    @Override public void setStP2Path(String value) { stP2Path = value; }

    private String stP2_1Path = "";
    @Override public String getStP2_1Path() { return stP2_1Path; }
    @Override public void setStP2_1Path(String value) { stP2_1Path = value; }

    private String combinationMaskPath = "";
    @Override public String getCombinationMaskPath() { return combinationMaskPath; }
    @Override public void setCombinationMaskPath(String value) { combinationMaskPath = value; }

    private String combinationSourcePath = "";
    @Override public String getCombinationSourcePath() { return combinationSourcePath; }
    @Override public void setCombinationSourcePath(String value) { combinationSourcePath = value; }

    private String combinationParams = "";
    @Override public String getCombinationParams() { return combinationParams; }
    @Override public void setCombinationParams(String value) { combinationParams = value; }

    private boolean combinationSegment = false;
    @Override public boolean isCombinationSegment() { return combinationSegment; }
    @Override public void setCombinationSegment(boolean value) { combinationSegment = value; }

    /**
     * Null until set. Unlike the stroke type, the bokeh type has no non-null default, so callers
     * must allow for null.
     */
    private FaceSegmentView.BokehType bokehType;
    @Override public FaceSegmentView.BokehType getBokehType() { return bokehType; }
    @Override public void setBokehType(FaceSegmentView.BokehType value) { bokehType = value; }

    /**
     * No range is enforced here: any float, including negative values or NaN, is stored and
     * returned unchanged.
     */
    private float bokehStrength = 0f;
    @Override public float getBokehStrength() { return bokehStrength; }
    @Override public void setBokehStrength(float value) { bokehStrength = value; }

    private String bokehP2_1Path = "";
    @Override public String getBokehP2_1Path() { return bokehP2_1Path; }
    @Override public void setBokehP2_1Path(String value) { bokehP2_1Path = value; }

    /**
     * Kept apart from the bokeh fields although both use FaceSegmentView.BokehType, so setting one
     * group leaves the other untouched.
     */
    private FaceSegmentView.BokehType blurType;
    @Override public FaceSegmentView.BokehType getBlurType() { return blurType; }
    @Override public void setBlurType(FaceSegmentView.BokehType value) { blurType = value; }

    private float blurStrength = 0f;
    @Override public float getBlurStrength() { return blurStrength; }
    @Override public void setBlurStrength(float value) { blurStrength = value; }

    private String blurP2_1Path = "";
    @Override public String getBlurP2_1Path() { return blurP2_1Path; }
    @Override public void setBlurP2_1Path(String value) { blurP2_1Path = value; }

    /**
     * Filter path, strength and result path are independent fields; an empty filterPath does not
     * reset filterStrength.
     */
    private String filterPath = "";
    @Override public String getFilterPath() { return filterPath; }
    @Override public void setFilterPath(String value) { filterPath = value; }

    private float filterStrength = 0f;
    @Override public float getFilterStrength() { return filterStrength; }
    @Override public void setFilterStrength(float value) { filterStrength = value; }

    private String filterP2_1Path = "";
    @Override public String getFilterP2_1Path() { return filterP2_1Path; }
    @Override public void setFilterP2_1Path(String value) { filterP2_1Path = value; }

    /**
     * Defaults to false and is only changed through its setter.
     */
    private boolean needDecryt = false;
    @Override public boolean isNeedDecryt() { return needDecryt; }
    @Override public void setNeedDecryt(boolean value) { needDecryt = value; }

    private String doubleExposureFilterPath = "";
    @Override public String getDoubleExposureFilterPath() { return doubleExposureFilterPath; }
    @Override public void setDoubleExposureFilterPath(String value) { doubleExposureFilterPath = value; }

    private float doubleExposureStrength = 0f;
    @Override public float getDoubleExposureStrength() { return doubleExposureStrength; }
    @Override public void setDoubleExposureStrength(float value) { doubleExposureStrength = value; }

    /**
     * The array is stored and returned by reference, so a caller that changes its elements after
     * setting or getting it changes this state too. It is null until set.
     */
    private float[] doubleExposureMat;
    @Override public float[] getDoubleExposureMat() { return doubleExposureMat; }
    @Override public void setDoubleExposureMat(float[] value) { doubleExposureMat = value; }

    private String doubleExposureP2_1Path = "";
    @Override public String getDoubleExposureP2_1Path() { return doubleExposureP2_1Path; }
    @Override public void setDoubleExposureP2_1Path(String value) { doubleExposureP2_1Path = value; }

    private String bgPath = "";
    @Override public String getBgPath() { return bgPath; }
    @Override public void setBgPath(String value) { bgPath = value; }

    private Bitmap bgBmp;
    @Override public Bitmap getBgBmp() { return bgBmp; }
    @Override public void setBgBmp(Bitmap value) { bgBmp = value; }

    /**
     * Starts at StrokeType.NONE, not null.
     */
    private StrokeType strokeType = StrokeType.NONE;
    @Override public StrokeType getStrokeType() { return strokeType; }
    @Override public void setStrokeType(StrokeType value) { strokeType = value; }

    private String strokeRes = "";
    @Override public String getStrokeRes() { return strokeRes; }
    @Override public void setStrokeRes(String value) { strokeRes = value; }

    /**
     * A primitive defaulting to 0f, while strokeScale and strokeOutWith below are boxed and null
     * until set.
     */
    private float strokeWith = 0f;
    @Override public float getStrokeWith() { return strokeWith; }
    @Override public void setStrokeWith(float value) { strokeWith = value; }

    /**
     * A null strokeScale means no value was ever set, which a caller can tell apart from a value
     * of 0.
     */
    private Float strokeScale;
    @Override public Float getStrokeScale() { return strokeScale; }
    @Override public void setStrokeScale(Float value) { strokeScale = value; }

    private Float strokeOutWith;
    @Override public Float getStrokeOutWith() { return strokeOutWith; }
    @Override public void setStrokeOutWith(Float value) { strokeOutWith = value; }

    private String strokeOutLine = "";
    @Override public String getStrokeOutLine() { return strokeOutLine; }
    @Override public void setStrokeOutLine(String value) { strokeOutLine = value; }

    private Bitmap strokeBmp;
    @Override public Bitmap getStrokeBmp() { return strokeBmp; }
    @Override public void setStrokeBmp(Bitmap value) { strokeBmp = value; }

    private String strokeBmpPath = "";
    @Override public String getStrokeBmpPath() { return strokeBmpPath; }
    @Override public void setStrokeBmpPath(String value) { strokeBmpPath = value; }

    /**
     * Not bounds-checked; any int, including negative numbers, is kept.
     */
    private int strokeSelectedIndex = 0;
    @Override public int getStrokeSelectedIndex() { return strokeSelectedIndex; }
    @Override public void setStrokeSelectedIndex(int value) { strokeSelectedIndex = value; }

    /**
     * The three sc values are boxed Floats, each null until set, so they can be set one at a time.
     */
    private Float scColor;
    @Override public Float getScColor() { return scColor; }
    @Override public void setScColor(Float value) { scColor = value; }

    private Float scAngle;
    @Override public Float getScAngle() { return scAngle; }
    @Override public void setScAngle(Float value) { scAngle = value; }

    private Float scSpread;
    @Override public Float getScSpread() { return scSpread; }
    @Override public void setScSpread(Float value) { scSpread = value; }

    /**
     * Each mask path and its matching segment flag below are separate fields; setting one does not
     * change the other.
     */
    private String skyMaskPath = "";
    @Override public String getSkyMaskPath() { return skyMaskPath; }
    @Override public void setSkyMaskPath(String value) { skyMaskPath = value; }

    private String faceMaskPath = "";
    @Override public String getFaceMaskPath() { return faceMaskPath; }
    @Override public void setFaceMaskPath(String value) { faceMaskPath = value; }

    private String clothesMaskPath = "";
    @Override public String getClothesMaskPath() { return clothesMaskPath; }
    @Override public void setClothesMaskPath(String value) { clothesMaskPath = value; }

    /**
     * All five segment flags default to false.
     */
    private boolean skySegment = false;
    @Override public boolean isSkySegment() { return skySegment; }
    @Override public void setSkySegment(boolean value) { skySegment = value; }

    private boolean faceSegment = false;
    @Override public boolean isFaceSegment() { return faceSegment; }
    @Override public void setFaceSegment(boolean value) { faceSegment = value; }

    private boolean clothesSegment = false;
    @Override public boolean isClothesSegment() { return clothesSegment; }
    @Override public void setClothesSegment(boolean value) { clothesSegment = value; }

    private boolean roiSegment = false;
    @Override public boolean isRoiSegment() { return roiSegment; }
    @Override public void setRoiSegment(boolean value) { roiSegment = value; }

    private boolean roiFaceSegment = false;
    @Override public boolean isRoiFaceSegment() { return roiFaceSegment; }
    @Override public void setRoiFaceSegment(boolean value) { roiFaceSegment = value; }

    /**
     * Each result path from here down to videoSegmentP2_1Path is its own field with an
     * empty-string default.
     */
    private String tencentFaceFusionP2_1Path = "";
    @Override public String getTencentFaceFusionP2_1Path() { return tencentFaceFusionP2_1Path; }
    @Override public void setTencentFaceFusionP2_1Path(String value) { tencentFaceFusionP2_1Path = value; }

    private String tencentFaceDrivenP2_1Path = "";
    @Override public String getTencentFaceDrivenP2_1Path() { return tencentFaceDrivenP2_1Path; }
    @Override public void setTencentFaceDrivenP2_1Path(String value) { tencentFaceDrivenP2_1Path = value; }

    private String livePortraitP2_1Path = "";
    @Override public String getLivePortraitP2_1Path() { return livePortraitP2_1Path; }
    @Override public void setLivePortraitP2_1Path(String value) { livePortraitP2_1Path = value; }

    private String aiVideoLtxP2_1Path = "";
    @Override public String getAiVideoLtxP2_1Path() { return aiVideoLtxP2_1Path; }
    @Override public void setAiVideoLtxP2_1Path(String value) { aiVideoLtxP2_1Path = value; }

    private String superResolutionP2_1Path = "";
    @Override public String getSuperResolutionP2_1Path() { return superResolutionP2_1Path; }
    @Override public void setSuperResolutionP2_1Path(String value) { superResolutionP2_1Path = value; }

    private String videoSegmentP2_1Path = "";
    @Override public String getVideoSegmentP2_1Path() { return videoSegmentP2_1Path; }
    @Override public void setVideoSegmentP2_1Path(String value) { videoSegmentP2_1Path = value; }

    /**
     * These text fields default to "" and accept any string, including null, unchanged.
     */
    private String modId = "";
    @Override public String getModId() { return modId; }
    @Override public void setModId(String value) { modId = value; }

    private String age = "";
    @Override public String getAge() { return age; }
    @Override public void setAge(String value) { age = value; }

    private String gender = "";
    @Override public String getGender() { return gender; }
    @Override public void setGender(String value) { gender = value; }

    private String emotion = "";
    @Override public String getEmotion() { return emotion; }
    @Override public void setEmotion(String value) { emotion = value; }

    /**
     * No initialiser, so Java's default of false applies.
     */
    private boolean ifAgeParse;
    @Override public boolean isIfAgeParse() { return ifAgeParse; }
    @Override public void setIfAgeParse(boolean value) { ifAgeParse = value; }

    private boolean ifBarbieFace;
    @Override public boolean isIfBarbieFace() { return ifBarbieFace; }
    @Override public void setIfBarbieFace(boolean value) { ifBarbieFace = value; }

    /**
     * The only boolean in this class that starts as true.
     */
    private boolean globalCartoon = true;
    @Override public boolean isGlobalCartoon() { return globalCartoon; }
    @Override public void setGlobalCartoon(boolean value) { globalCartoon = value; }

    /** Recycles the pictures this state holds (their paths stay). */
    public void releaseBmp() {
        // The array is rebuilt from the current field values on each call, so it covers exactly
        // these seven Bitmap fields at call time. A bitmap added as a new field is not released
        // unless it is added here.
        for (Bitmap b : new Bitmap[]{p2, p2_1, uiP2_1, maskBmp, inputBitmap, strokeBmp, bgBmp}) {
            // Skipping null and already recycled bitmaps lets two fields point at the same Bitmap.
            // For example, if p2 and p2_1 hold one object, the first pass recycles it and the
            // second sees isRecycled() true and leaves it.
            if (b != null && !b.isRecycled()) b.recycle();
        }
        // Clearing the fields after the loop stops the getters from returning recycled bitmaps.
        // The path fields and the other settings are left as they were.
        p2 = null; p2_1 = null; uiP2_1 = null; maskBmp = null; inputBitmap = null; strokeBmp = null; bgBmp = null;
    }
}
