/*
 * Parcelable value holding a sticker's main and sub ids, a StickerMessage and several boolean
 * flags. Equality and hashCode use only the two ids, so flag and message changes do not affect set
 * or map lookups. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.cydelor.fxeditor;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydelor.store.sticker.server.response.StickerMessage;

public class SpecialSticker implements Parcelable {
    private int mainId;
    private int subId;
    private boolean enabled;
    private boolean hidden;
    private StickerMessage message;
    private boolean active;
    private boolean locked;
    private boolean pinned;

    public int getMainId() {
        return mainId;
    }

    public int getSubId() {
        return subId;
    }

    public StickerMessage getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object obj) {
        // For null or another type, this falls back to Object.equals, which is false here.
        if (obj == null || !(obj instanceof SpecialSticker)) {
            return super.equals(obj);
        }
        SpecialSticker other = (SpecialSticker) obj;
        // Only the id pair is compared; two instances with the same ids but different flags or
        // messages are equal.
        return other.getMainId() == this.getMainId() && other.getSubId() == this.getSubId();
    }

    public boolean getPinned() {
        return pinned;
    }

    @Override
    public int hashCode() {
        // Uses only the ids, consistent with equals. Example: mainId 1 and subId 2 give p1 2 and
        // p2 8; 2 ^ 8 is 10, and 10 ^ 4 is 14.
        final int p1 = mainId * 2;
        final int p2 = subId * 2 + 4;
        return p1 ^ p2 ^ 4;
    }

    public boolean isInactive() {
        return !this.active;
    }

    public boolean matchesMainId(int id) {
        // Only an active sticker can match; an inactive one returns false even when the id is
        // equal.
        return this.active && id == getMainId();
    }

    public boolean matchesSubId(int id) {
        return this.active && id == getSubId();
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public boolean getLocked() {
        return this.locked;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as bytes 1 or 0, and the message goes through Java serialization.
        // pinned is written before locked, and the Parcel constructor must read the fields in
        // exactly this order.
        dest.writeInt(this.mainId);
        dest.writeInt(this.subId);
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hidden ? (byte) 1 : (byte) 0);
        dest.writeSerializable(this.message);
        dest.writeByte(this.active ? (byte) 1 : (byte) 0);
        dest.writeByte(this.pinned ? (byte) 1 : (byte) 0);
        dest.writeByte(this.locked ? (byte) 1 : (byte) 0);
    }

    public SpecialSticker() {
    }

    /**
     * Any nonzero byte reads back as true.
     */
    protected SpecialSticker(Parcel in) {
        this.mainId = in.readInt();
        this.subId = in.readInt();
        this.enabled = in.readByte() != 0;
        this.hidden = in.readByte() != 0;
        this.message = (StickerMessage) in.readSerializable();
        this.active = in.readByte() != 0;
        this.pinned = in.readByte() != 0;
        this.locked = in.readByte() != 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances, and newArray creates typed
     * arrays.
     */
    public static final Creator<SpecialSticker> CREATOR = new Creator<SpecialSticker>() {
        @Override
        public SpecialSticker createFromParcel(Parcel source) {
            return new SpecialSticker(source);
        }

        @Override
        public SpecialSticker[] newArray(int size) {
            return new SpecialSticker[size];
        }
    };
}
