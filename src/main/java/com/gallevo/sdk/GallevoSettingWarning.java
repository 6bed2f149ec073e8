package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * <p>A warning instance returned by setup, will
 * capture an issue with the sdk settings. {@link GallevoIssueType} will detail the issue.</p>
 * <p><b> A warning instance indicates an issue that can lead to an incomplete demonstration,
 * or an imperfect sdk set up. </b></p>
 */
public class GallevoSettingWarning implements Parcelable {

    public final @NonNull GallevoIssueType type;

    /**
     * Constructs an immutable instance to capture the given issue type.
     *
     * @param type The {@link GallevoIssueType} of this instance.
     * */
    public GallevoSettingWarning(@NonNull GallevoIssueType type) {
        this.type = type;
    }

    GallevoSettingWarning(@NonNull Parcel in) {
        // Reads back the enum name written by writeToParcel; an unknown name makes valueOf throw.
        this.type = GallevoIssueType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The issue type is stored by name, so reordering the enum constants keeps the stored
        // value valid.
        out.writeString(this.type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android requires a public static CREATOR field to rebuild this Parcelable.
     */
    public static final Parcelable.Creator<GallevoSettingWarning> CREATOR
            = new Parcelable.Creator<GallevoSettingWarning>() {
        public GallevoSettingWarning createFromParcel(Parcel in) {
            return new GallevoSettingWarning(in);
        }

        public GallevoSettingWarning[] newArray(int size) {
            return new GallevoSettingWarning[size];
        }
    };
}
