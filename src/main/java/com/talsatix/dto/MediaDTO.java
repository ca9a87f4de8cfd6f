/*
 * Media item record that can be passed through a Parcel and sorted by date added. The Parcel
 * constructor must read the fields in exactly the order writeToParcel writes them. Sorting through
 * compare puts older items first and null items before the others.
 */
package com.talsatix.dto;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Comparator;

public class MediaDTO extends BaseMediaDTO implements Parcelable, Comparator {

    /**
     * Android uses this creator to rebuild MediaDTO objects and arrays from a Parcel.
     */
    public static final Creator<MediaDTO> CREATOR = new Creator<MediaDTO>() {
        @Override
        public MediaDTO createFromParcel(@NonNull Parcel in) {
            return new MediaDTO(in);
        }

        @Override
        public MediaDTO[] newArray(int size) {
            return new MediaDTO[size];
        }
    };
    @Nullable
    public String description;
    public int mediaType;
    public String displayName;
    /**
     * Travels through the Parcel as a single byte, 1 for true and 0 for false.
     */
    public boolean selected = false;
    public long size;
    public long dateAdded;
    public String albumName;

    @Override
    public int compare(@Nullable Object lhs, @Nullable Object rhs) {
        return compareByDate((MediaDTO) lhs, (MediaDTO) rhs);
    }

    public MediaDTO() {
    }

    /**
     * Reads id, mediaType, displayName, uri, description, selected, size, dateAdded and albumName
     * in the same order writeToParcel writes them. Changing one side without the other would read
     * fields into the wrong members.
     */
    protected MediaDTO(@NonNull Parcel in) {
        this.id = in.readString();
        this.mediaType = in.readInt();
        this.displayName = in.readString();
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        this.description = in.readString();
        this.selected = in.readByte() != 0;
        this.size = in.readLong();
        this.dateAdded = in.readLong();
        this.albumName = in.readString();
    }

    /**
     * A null lhs returns -1 even when rhs is also null, so two nulls do not compare equal.
     * Example: dates 100 and 200 return -1, which puts the older item first.
     */
    public static int compareByDate(@Nullable MediaDTO lhs, @Nullable MediaDTO rhs) {
        if (lhs == null) {
            return -1;
        } else if (rhs == null) {
            return 1;
        } else {
            if (lhs.dateAdded > rhs.dateAdded) {
                return 1;
            } else if (lhs.dateAdded < rhs.dateAdded) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.mediaType);
        dest.writeString(this.displayName);
        // The flags are passed on to the Uri's own writeToParcel.
        dest.writeParcelable(this.uri, flags);
        dest.writeString(this.description);
        dest.writeByte(selected ? (byte) 1 : (byte) 0);
        dest.writeLong(size);
        dest.writeLong(dateAdded);
        dest.writeString(albumName);
    }
}
