package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * <p>An error instance returned by setup, will
 * capture an issue with the sdk settings. {@link GallevoIssueType} will detail the issue.</p>
 *
 * <p><b> An error instance indicates an issue that will result in the sdk malfunctioning. To
 * ensure robust functionality, the developer should drive distraction to the user.</b></p>
 */
public class GallevoSettingError implements Parcelable {

    public final @NonNull GallevoIssueType type;

    /**
     * Constructs an immutable instance to capture the given issue type.
     *
     * @param type The {@link GallevoIssueType} of this instance.
     * */
    public GallevoSettingError(@NonNull GallevoIssueType type) {
        this.type = type;
    }

    GallevoSettingError(@NonNull Parcel in) {
        // Reads back the enum name written by writeToParcel; a name that is not a
        // GallevoIssueType constant makes valueOf throw.
        this.type = GallevoIssueType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The issue type is stored by name rather than by ordinal, so reordering GallevoIssueType
        // does not break the stored value.
        out.writeString(this.type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android requires a public static CREATOR field to rebuild this Parcelable.
     */
    public static final Parcelable.Creator<GallevoSettingError> CREATOR
            = new Parcelable.Creator<GallevoSettingError>() {
        public GallevoSettingError createFromParcel(Parcel in) {
            return new GallevoSettingError(in);
        }

        public GallevoSettingError[] newArray(int size) {
            return new GallevoSettingError[size];
        }
    };
}
