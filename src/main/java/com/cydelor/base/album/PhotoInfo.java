/*
 * Describes one gallery media entry and carries it across a Parcel. The public fields hold the
 * media listing's data. The private flags (span, selected, loading, enable) are screen state that
 * writeToParcel leaves out, so a copy rebuilt from a Parcel comes back with span 1, enabled,
 * unselected and not loading; only the face flag survives. Equality goes by type, id and path. The
 * hash leaves type out, which keeps it consistent with equals.
 */
package com.cydelor.base.album;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One media item of the gallery as MediaStore lists it: its file path, content uri, id, album
 * and size, and the gallery's state for it (selected, still loading, usable, face found). Type 1 is
 * a photo and 2 a video; extra cells (camera, footer) give other types.
 */
public class PhotoInfo implements Parcelable {
    public String _data;
    public String uriStr;
    public String mName;
    public int _id;
    public int _bucket_id;
    public long date_added;
    public int width;
    public int height;

    /**
     * Number of grid columns the cell spans; 1 is a normal cell.
     */
    private int spanSize = 1;
    private boolean selected;
    private boolean loading;
    /**
     * Starts true, so every item can be picked until a screen turns it off.
     */
    private boolean enable = true;
    private boolean includeFace;

    public PhotoInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later value.
     */
    protected PhotoInfo(Parcel in) {
        _data = in.readString();
        uriStr = in.readString();
        mName = in.readString();
        _id = in.readInt();
        _bucket_id = in.readInt();
        date_added = in.readLong();
        width = in.readInt();
        height = in.readInt();
        includeFace = in.readInt() == 1;
    }

    /**
     * Returns 1 here, so isVideo is false unless an override returns 2.
     */
    public int getType() {
        return 1;
    }

    public boolean isVideo() {
        return getType() == 2;
    }

    public int getSpanSize() {
        return spanSize;
    }

    public void setSpanSize(int spanSize) {
        this.spanSize = spanSize;
    }

    public String getPath() {
        return _data;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /** The content uri, or the file uri of the path when MediaStore gave none. */
    public Uri getUri() {
        // An empty or null uriStr falls through to the path. When the path is also null, the
        // result is null.
        if (!TextUtils.isEmpty(uriStr)) {
            return Uri.parse(uriStr);
        }
        return _data == null ? null : Uri.fromFile(new java.io.File(_data));
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isIncludeFace() {
        return includeFace;
    }

    public void setIncludeFace(boolean includeFace) {
        this.includeFace = includeFace;
    }

    /** The same media: same type, id and path. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PhotoInfo)) return false;
        PhotoInfo other = (PhotoInfo) o;
        // TextUtils.equals treats two null paths as equal. So two items with id 5 and no path
        // match if their types match.
        return getType() == other.getType() && _id == other._id && TextUtils.equals(_data, other._data);
    }

    @Override
    public int hashCode() {
        // Type is not hashed. Equal items share id and path, so they always hash alike.
        return 31 * _id + (_data == null ? 0 : _data.hashCode());
    }

    @Override
    public String toString() {
        return "PhotoInfo{" + _id + ", " + _data + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_data);
        dest.writeString(uriStr);
        dest.writeString(mName);
        dest.writeInt(_id);
        dest.writeInt(_bucket_id);
        dest.writeLong(date_added);
        dest.writeInt(width);
        dest.writeInt(height);
        // The boolean is written as 1 or 0; the reader takes only 1 as true.
        dest.writeInt(includeFace ? 1 : 0);
    }

    public static final Creator<PhotoInfo> CREATOR = new Creator<PhotoInfo>() {
        @Override
        public PhotoInfo createFromParcel(Parcel in) {
            return new PhotoInfo(in);
        }

        @Override
        public PhotoInfo[] newArray(int size) {
            return new PhotoInfo[size];
        }
    };
}
