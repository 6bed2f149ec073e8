/*
 * Checks triggerMockAccident through the public API. During a drive, each call reaches the host's
 * onAccident with the drive id, the tracking id, the confidence passed and the location of the
 * latest fix. Before setup, without a drive, or before the drive's first fix, the call fails with
 * an error code and the host gets no callback. Each test starts and stops the device around itself
 * through SdkTestSupport. The accident helper turns the callback-style call into a result.
 */
package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Mock accidents from the public API: the host's onAccident, and the errors the API checks. */
@RunWith(RobolectricTestRunner.class)
public class AccidentJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startDevice() throws Exception {
        SdkTestSupport.start();
    }

    @After
    public void stopDevice() throws Exception {
        SdkTestSupport.stop();
    }

    @Test
    public void aMockAccidentDuringADriveReachesTheHostWithTheConfidenceAsked() {
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        assertTrue(SdkTestSupport.call(cb -> Gallevo.startDrive(app, "commute-1", cb))
                .isSuccess());
        // Before its first fix the drive has no place to put an accident at.
        assertEquals(GallevoErrorCode.MOCK_ACCIDENT_ERROR,
                accident(GallevoAccidentConfidence.HIGH).getErrorCode());
        // Twenty fixes at 15 m/s give the drive a current location, and the accident reported next
        // must sit at those same coordinates.
        SdkTestSupport.drive(20, 15f);
        LocationPoint first = Gallevo.getActiveDriveInfo(app).currentLocation;
        assertTrue(accident(GallevoAccidentConfidence.HIGH).isSuccess());
        // Five more fixes move the drive on, so the second accident gets a later location and a
        // timestamp at least 5 000 ms after the first.
        SdkTestSupport.drive(5, 15f);
        LocationPoint second = Gallevo.getActiveDriveInfo(app).currentLocation;
        assertTrue(accident(GallevoAccidentConfidence.LOW).isSuccess());

        assertEquals("[onDriveStart, onAccident, onAccident]", ManualDriveJobsTest.names());
        // Each callback entry holds its payload at index 1. The drive start is entry 0, so entries
        // 1 and 2 are the two accidents in call order.
        String driveId = ((DriveStartInfo) SdkTestSupport.callbacks.get(0)[1]).driveId;
        AccidentInfo high = (AccidentInfo) SdkTestSupport.callbacks.get(1)[1];
        AccidentInfo low = (AccidentInfo) SdkTestSupport.callbacks.get(2)[1];
        assertEquals(driveId, high.driveId);
        assertEquals(GallevoAccidentConfidence.HIGH, high.confidence);
        assertEquals(first.latitude, high.location.latitude, 1e-9);
        assertEquals(first.longitude, high.location.longitude, 1e-9);
        assertEquals("commute-1", high.trackingId);
        assertNotNull(high.accidentId);
        assertEquals(driveId, low.driveId);
        assertEquals(GallevoAccidentConfidence.LOW, low.confidence);
        assertEquals(second.latitude, low.location.latitude, 1e-9);
        assertTrue(low.timestampMillis - high.timestampMillis >= 5_000L);
    }

    @Test
    public void aMockAccidentNeedsSetupAndADrive() {
        assertEquals(GallevoErrorCode.SDK_NOT_SETUP,
                accident(GallevoAccidentConfidence.HIGH).getErrorCode());
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        assertEquals(GallevoErrorCode.MOCK_ACCIDENT_ERROR,
                accident(GallevoAccidentConfidence.HIGH).getErrorCode());
        // Neither refused call may reach the host.
        assertEquals("[]", ManualDriveJobsTest.names());
    }

    /**
     * Wraps the callback form of triggerMockAccident so tests can assert on the result it hands
     * back.
     */
    private GallevoOperationResult accident(GallevoAccidentConfidence confidence) {
        return SdkTestSupport.call(cb -> Gallevo.triggerMockAccident(app, confidence, cb));
    }

}
