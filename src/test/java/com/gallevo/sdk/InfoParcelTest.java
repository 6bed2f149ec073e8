/*
 * Checks that AccidentInfo, DriveStartInfo and GallevoSettings survive being parcelled inside an
 * Intent. throughIntent puts the object in as an extra, writes the whole Intent to a Parcel,
 * rewinds it, rebuilds a new Intent and reads the extra back. The first two tests compare the copy
 * to the original with equals after showing it is a distinct object. The settings test checks its
 * lists entry by entry, including a GooglePlaySettingsError held in the errors list.
 */
package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * The info objects reach the app's receiver as the "data" extra of a broadcast Intent, so they
 * must come out of the Intent's parcel with every field.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoParcelTest {

    private static <T extends Parcelable> T throughIntent(T info, Class<T> cls) {
        Intent intent = new Intent("com.gallevo.sdk.test");
        intent.putExtra("data", info);
        Parcel parcel = Parcel.obtain();
        try {
            // Writing the Intent rather than the object alone sends the object through the extras
            // Bundle.
            intent.writeToParcel(parcel, 0);
            // The read must start from the beginning; after writing, the position sits at the end
            // of the data.
            parcel.setDataPosition(0);
            Intent received = Intent.CREATOR.createFromParcel(parcel);
            // Without the class's own loader, the rebuilt Bundle may fail to find the SDK's
            // Parcelable classes when the extra is read.
            received.setExtrasClassLoader(cls.getClassLoader());
            return cls.cast(received.getParcelableExtra("data"));
        } finally {
            // Recycling in finally returns the Parcel to its pool even when reading throws.
            parcel.recycle();
        }
    }

    @Test
    public void accidentInfoKeepsEveryField() {
        AccidentInfo info = new AccidentInfo();
        info.driveId = "1700000000000";
        info.accidentId = "accident-1";
        info.timestampMillis = 1700000123456L;
        info.location = new LocationPoint(52.52, 13.405);
        info.confidence = GallevoAccidentConfidence.LOW;
        info.trackingId = "tracking";
        info.sessionId = "session";

        AccidentInfo received = throughIntent(info, AccidentInfo.class);

        // This proves a new object came out of the parcel, so the equality below compares field
        // values rather than identity.
        assertNotSame(info, received);
        assertEquals(info, received);
    }

    @Test
    public void driveStartInfoKeepsEveryField() {
        DriveStartInfo info = new DriveStartInfo();
        info.driveId = "1700000000000";
        info.startTimeMillis = 1700000000000L;
        info.startLocation = new LocationPoint(-33.87, 151.21);
        info.trackingId = "tracking";
        info.sessionId = "session";
        info.insurancePeriod = GallevoInsurancePeriod.Period2;

        DriveStartInfo received = throughIntent(info, DriveStartInfo.class);

        assertNotSame(info, received);
        assertEquals(info, received);
    }

    @Test
    public void settingsKeepTheirErrorsAndWarnings() {
        GallevoSettings settings = new GallevoSettings(Arrays.asList(
                new GallevoSettingError(GallevoIssueType.LOCATION_PERMISSION_DENIED),
                new GooglePlaySettingsError(new LocationSettingsResult(new Status(6)))),
                Collections.singletonList(
                        new GallevoSettingWarning(GallevoIssueType.POWER_SAVER_MODE_ENABLED)));

        GallevoSettings received = throughIntent(settings, GallevoSettings.class);

        assertEquals(2, received.errors.size());
        assertEquals(GallevoIssueType.LOCATION_PERMISSION_DENIED, received.errors.get(0).type);
        // The second error comes back as the GooglePlaySettingsError subclass with the status code
        // it was built with, not as a plain GallevoSettingError.
        assertEquals(6, ((GooglePlaySettingsError) received.errors.get(1))
                .googlePlaySettingsResult.getStatus().getStatusCode());
        assertEquals(GallevoIssueType.POWER_SAVER_MODE_ENABLED, received.warnings.get(0).type);
    }
}
