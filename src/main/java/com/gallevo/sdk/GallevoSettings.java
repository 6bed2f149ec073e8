package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>The GallevoSettings instance returned by setup API, encapsulates the sdk settings
 * along with errors and warnings. Errors and warning return types are represented by
 * {@link GallevoSettingError} and {@link GallevoSettingWarning}, which detail the reported
 * issues using {@link GallevoIssueType}.</p>
 *
 */
public class GallevoSettings implements Parcelable {

    /**
     * List of errors returned by the setup call
     * that impact the functionality of the sdk.
     */
    public final @NonNull List<GallevoSettingError> errors;

    /**
     * List of warnings returned by the setup call
     * that impact the demonstration, and not the robustness of the sdk.
     */
    public final @NonNull List<GallevoSettingWarning> warnings;

    /**
     * Constructs an immutable instance of GallevoSettings.
     *
     * @param errors List of issues that indicate malfunction of the sdk, and will lead to
     *               work-around to ensure robustness.
     * @param warnings List of issues that indicate an imperfect demonstration or set up, which
     *                 can be pursued or ignored by the developer.
     */
    public GallevoSettings(
            @NonNull List<GallevoSettingError> errors,
            @NonNull List<GallevoSettingWarning> warnings)
    {
        // unmodifiableList wraps the caller's list without copying it, so later changes the caller
        // makes to that list are still visible through this field.
        this.errors = Collections.unmodifiableList(errors);
        this.warnings = Collections.unmodifiableList(warnings);
    }

    private GallevoSettings(@NonNull Parcel in) {

        final List<GallevoSettingError> errors = new ArrayList<GallevoSettingError>();
        final List<GallevoSettingWarning> warnings
                = new ArrayList<GallevoSettingWarning>();

        // The lists must be read in the same order they are written, errors first and then
        // warnings.
        in.readList(errors, GallevoSettingError.class.getClassLoader());
        in.readList(warnings, GallevoSettingWarning.class.getClassLoader());

        this.errors = Collections.unmodifiableList(errors);
        this.warnings = Collections.unmodifiableList(warnings);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in the Parcel constructor: errors first,
        // then warnings.
        out.writeList(this.errors);
        out.writeList(this.warnings);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel constructor is private and this is the only code that calls it. Android requires
     * a public static CREATOR field to rebuild this Parcelable.
     */
    public static final Parcelable.Creator<GallevoSettings> CREATOR
            = new Parcelable.Creator<GallevoSettings>() {
        public GallevoSettings createFromParcel(Parcel in) {
            return new GallevoSettings(in);
        }

        public GallevoSettings[] newArray(int size) {
            return new GallevoSettings[size];
        }
    };
}
