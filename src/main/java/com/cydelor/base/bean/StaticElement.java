/*
 * Holds the state of one filled template slot as mutable fields behind getters and setters.
 * Several of these implement IStaticElement, so the static-edit component can read and write the
 * source, target, engine and stroke paths. The object crosses screens as a Parcelable:
 * writeToParcel and the Parcel constructor move the fields in one fixed order, and CREATOR calls
 * that constructor. The bitmap and the Filter object are not written to the parcel, so the filter
 * survives only as its name and path. getLayer presents the slot to the component as an image
 * layer built from the current layer id.
 */
package com.cydelor.base.bean;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.calnonex.component.base.component.static_edit.IStaticElement;
import com.calnonex.component.base.component.static_edit.icellview.ILayer;
import com.cydelor.mediabridgelib.bean.Filter;

import java.util.HashMap;

/**
 * One media slot of a template as the user filled it: the picked photo or video (src), the
 * prepared copy that the template uses (target), the copy with the slot's filter or crop applied
 * (effect), the slot's filter with its intensity per filter path, and for a video the clip start,
 * length, crop padding and thumbnail.
 */
public class StaticElement implements IStaticElement, Parcelable {
    /**
     * Never null: it starts empty and setLayerId turns null into the empty string. This lets
     * getLayerId keep its NonNull promise and means the parcel always carries a string here.
     */
    private String layerId = "";
    private String rootPath;
    private String localImageSrcPath;
    private String localImageTargetPath;
    private String localImageEffectPath;
    private String localVideoThumbPath;
    private String engineImgPath;
    private String strokeImgPath;
    /**
     * Not written to the parcel, so an element read from a parcel has a null filter while
     * filterName and filterPath come back.
     */
    private Filter filter;
    private String filterName;
    private String filterPath;
    /** The filter the slot had before an edit, restored when the slot's media is replaced. */
    private String tempFilterPath;
    /**
     * Maps a filter path to its intensity. There is no setter, so callers change this same map
     * through getIntensityMap. It is parcelled as one Serializable.
     */
    private HashMap<String, Float> intensityMap = new HashMap<>();
    private long clipStart;
    private long duration;
    /**
     * Starts at (0, 0) rather than null. setVideoCropPadding can still store null, which the
     * parcel writes and reads back as null.
     */
    private PointF videoCropPadding = new PointF(0f, 0f);
    /** A bitmap of the slot held while it is edited; not parcelled. */
    private transient Bitmap bitmap;
    /** The media kind the slot takes (a template category; 100 and 101 take videos too). */
    private int category;
    /** Placement of a floating slot from its last layout: where it was, its crop and pivot. */
    private RectF lastLocationConstraint;
    private RectF cropArea;
    private float pivotX;
    private float pivotY;
    /** Copies of the slot's picture made for the story and P2 renders. */
    private String myStoryBitmapPath;
    private String myStoryP2_1Path;

    public StaticElement() {
    }

    @NonNull @Override public String getLayerId() { return layerId; }
    public void setLayerId(String layerId) { this.layerId = layerId == null ? "" : layerId; }
    public String getRootPath() { return rootPath; }
    public int getCategory() { return category; }
    public void setCategory(int category) { this.category = category; }
    public RectF getLastLocationConstraint() { return lastLocationConstraint; }
    public void setLastLocationConstraint(RectF rect) { lastLocationConstraint = rect; }
    public RectF getCropArea() { return cropArea; }
    public void setCropArea(RectF rect) { cropArea = rect; }
    public float getPivotX() { return pivotX; }
    public void setPivotX(float x) { pivotX = x; }
    public float getPivotY() { return pivotY; }
    public void setPivotY(float y) { pivotY = y; }
    public String getMyStoryBitmapPath() { return myStoryBitmapPath; }
    public void setMyStoryBitmapPath(String path) { myStoryBitmapPath = path; }
    public String getMyStoryP2_1Path() { return myStoryP2_1Path; }
    public void setMyStoryP2_1Path(String path) { myStoryP2_1Path = path; }
    public void setRootPath(String rootPath) { this.rootPath = rootPath; }
    @Override public String getLocalImageSrcPath() { return localImageSrcPath; }
    @Override public void setLocalImageSrcPath(String path) { localImageSrcPath = path; }
    @Override public String getLocalImageTargetPath() { return localImageTargetPath; }
    @Override public void setLocalImageTargetPath(String path) { localImageTargetPath = path; }
    public String getLocalImageEffectPath() { return localImageEffectPath; }
    public void setLocalImageEffectPath(String path) { localImageEffectPath = path; }
    /** The effect copy can stand for the slot: it is set and its file is there. */
    public boolean valideEffectImage() {
        return localImageEffectPath != null && !localImageEffectPath.isEmpty() && new java.io.File(localImageEffectPath).exists();
    }
    public String getLocalVideoThumbPath() { return localVideoThumbPath; }
    public void setLocalVideoThumbPath(String path) { localVideoThumbPath = path; }
    @Override public String getEngineImgPath() { return engineImgPath; }
    @Override public void setEngineImgPath(String path) { engineImgPath = path; }
    @Override public String getStrokeImgPath() { return strokeImgPath; }
    @Override public void setStrokeImgPath(String path) { strokeImgPath = path; }
    public Filter getFilter() { return filter; }
    public void setFilter(Filter filter) { this.filter = filter; }
    public String getFilterName() { return filterName; }
    public void setFilterName(String filterName) { this.filterName = filterName; }
    public String getFilterPath() { return filterPath; }
    public void setFilterPath(String filterPath) { this.filterPath = filterPath; }
    public String getTempFilterPath() { return tempFilterPath; }
    public void setTempFilterPath(String tempFilterPath) { this.tempFilterPath = tempFilterPath; }
    public HashMap<String, Float> getIntensityMap() { return intensityMap; }
    public long getClipStart() { return clipStart; }
    public void setClipStart(long clipStart) { this.clipStart = clipStart; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    public PointF getVideoCropPadding() { return videoCropPadding; }
    public void setVideoCropPadding(PointF padding) { videoCropPadding = padding; }
    public Bitmap getBitmap() { return bitmap; }
    public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }

    @NonNull
    @Override
    public ILayer getLayer() {
        // The id is copied when getLayer is called, so the returned layer keeps that id even if
        // setLayerId changes it later. Each call builds a new layer that always reports type image
        // and start 0.
        final String id = layerId;
        return new ILayer() {
            @NonNull @Override public String getId() { return id; }
            @NonNull @Override public String getType() { return "image"; }
            @Override public long getStart() { return 0L; }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor field for field.
        // Inserting, dropping or moving one write shifts every later read; for example, category
        // would then be read from the bytes meant for the crop padding.
        dest.writeString(layerId);
        dest.writeString(rootPath);
        dest.writeString(localImageSrcPath);
        dest.writeString(localImageTargetPath);
        dest.writeString(localImageEffectPath);
        dest.writeString(localVideoThumbPath);
        dest.writeString(engineImgPath);
        dest.writeString(strokeImgPath);
        dest.writeString(filterName);
        dest.writeString(filterPath);
        dest.writeString(tempFilterPath);
        // writeSerializable stores the whole HashMap with its String keys and Float values in one
        // entry.
        dest.writeSerializable(intensityMap);
        dest.writeLong(clipStart);
        dest.writeLong(duration);
        // The PointF and RectF fields go through writeParcelable, which also writes null when a
        // field is unset, so the read side stays in step.
        dest.writeParcelable(videoCropPadding, flags);
        dest.writeInt(category);
        dest.writeParcelable(lastLocationConstraint, flags);
        dest.writeParcelable(cropArea, flags);
        dest.writeFloat(pivotX);
        dest.writeFloat(pivotY);
        dest.writeString(myStoryBitmapPath);
        dest.writeString(myStoryP2_1Path);
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    protected StaticElement(Parcel in) {
        layerId = in.readString();
        rootPath = in.readString();
        localImageSrcPath = in.readString();
        localImageTargetPath = in.readString();
        localImageEffectPath = in.readString();
        localVideoThumbPath = in.readString();
        engineImgPath = in.readString();
        strokeImgPath = in.readString();
        filterName = in.readString();
        filterPath = in.readString();
        tempFilterPath = in.readString();
        // readSerializable returns an untyped object, hence the unchecked cast. A null map is
        // replaced by an empty one, so getIntensityMap still returns a map after a round trip.
        HashMap<String, Float> map = (HashMap<String, Float>) in.readSerializable();
        intensityMap = map != null ? map : new HashMap<>();
        clipStart = in.readLong();
        duration = in.readLong();
        // Each readParcelable gets the class loader of the type it expects, and a null written on
        // the other side reads back as null.
        videoCropPadding = in.readParcelable(PointF.class.getClassLoader());
        category = in.readInt();
        lastLocationConstraint = in.readParcelable(RectF.class.getClassLoader());
        cropArea = in.readParcelable(RectF.class.getClassLoader());
        pivotX = in.readFloat();
        pivotY = in.readFloat();
        myStoryBitmapPath = in.readString();
        myStoryP2_1Path = in.readString();
    }

    /**
     * The framework uses this to rebuild elements from a parcel, and newArray lets it create typed
     * arrays of them.
     */
    public static final Creator<StaticElement> CREATOR = new Creator<StaticElement>() {
        @Override
        public StaticElement createFromParcel(Parcel in) {
            return new StaticElement(in);
        }

        @Override
        public StaticElement[] newArray(int size) {
            return new StaticElement[size];
        }
    };
}
