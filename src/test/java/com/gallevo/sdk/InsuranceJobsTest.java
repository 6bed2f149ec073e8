/*
 * Exercises GallevoInsurance through the shared harness and checks three things: the detection
 * mode in the SDK's state, the host callbacks recorded by SdkTestSupport, and the
 * InsurancePeriodEvent records in the DataStore. Each API call goes through SdkTestSupport.call,
 * which turns its callback into a returned result. The tests call first without setup, expecting
 * SDK_NOT_SETUP, and then after setting up a driver. periodEvents formats the stored events as
 * "period type" strings so that one equality checks their order. The names helper is shared with
 * ManualDriveJobsTest.
 */
package com.gallevo.sdk;

import static com.gallevo.sdk.SdkTestSupport.call;
import static com.gallevo.sdk.ManualDriveJobsTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.gallevo.sdk.config.DataStore;
import com.gallevo.sdk.config.DrivePeriod;
import com.gallevo.sdk.config.GallevoSharedPreferences;
import com.gallevo.sdk.data.InsurancePeriodEvent;
import com.gallevo.sdk.insurance.GallevoInsurance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Insurance periods from the public API: the detection mode each sets, the period the host sees
 * on a drive's start, the periods' start and end events in the SDK's store, and the errors the
 * API checks.
 */
@RunWith(RobolectricTestRunner.class)
public class InsuranceJobsTest {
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
    public void period1TurnsAutomaticDetectionBackOn() {
        // Any insurance call made before setup fails with SDK_NOT_SETUP.
        assertEquals(GallevoErrorCode.SDK_NOT_SETUP, startPeriod1().getErrorCode());
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        // Stopping first leaves detection AUTO_OFF, so the switch back to AUTO_ON is visible. This
        // stop records no event, since only "[Period1 Start]" is stored afterwards.
        assertTrue(stopPeriod().isSuccess());
        assertEquals(GallevoDriveDetectionMode.AUTO_OFF, detectionMode());

        assertTrue(startPeriod1().isSuccess());
        assertEquals(GallevoDriveDetectionMode.AUTO_ON, detectionMode());
        assertEquals("[Period1 Start]", periodEvents());
    }

    @Test
    public void period2And3DrivesCarryTheirPeriod() {
        assertEquals(GallevoErrorCode.SDK_NOT_SETUP,
                startDriveWithPeriod(DrivePeriod.Period2, "job-1").getErrorCode());
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        // Tracking ids are checked after setup: an empty id and one containing '#' are both
        // rejected for either period.
        assertEquals(GallevoErrorCode.INVALID_TRACKING_ID,
                startDriveWithPeriod(DrivePeriod.Period2, "").getErrorCode());
        assertEquals(GallevoErrorCode.INVALID_TRACKING_ID,
                startDriveWithPeriod(DrivePeriod.Period3, "job#1").getErrorCode());

        // Starting Period3 while the Period2 drive runs ends that drive first. The four callbacks
        // show this, and so do the Period2 End event and the per-drive periods checked below.
        assertTrue(startDriveWithPeriod(DrivePeriod.Period2, "job-1").isSuccess());
        SdkTestSupport.drive(20, 15f);
        assertTrue(startDriveWithPeriod(DrivePeriod.Period3, "job-2").isSuccess());
        SdkTestSupport.drive(20, 15f);
        assertTrue(stopManualDrive().isSuccess());

        assertEquals("[onDriveStart, onDriveEnd, onDriveStart, onDriveEnd]", names());
        DriveStartInfo first = (DriveStartInfo) SdkTestSupport.callbacks.get(0)[1];
        assertEquals("job-1", first.trackingId);
        assertEquals(GallevoInsurancePeriod.Period2, first.insurancePeriod);
        assertEquals(GallevoInsurancePeriod.Period2,
                ((DriveInfo) SdkTestSupport.callbacks.get(1)[1]).insurancePeriod);
        DriveStartInfo second = (DriveStartInfo) SdkTestSupport.callbacks.get(2)[1];
        assertEquals("job-2", second.trackingId);
        assertEquals(GallevoInsurancePeriod.Period3, second.insurancePeriod);
        assertEquals(GallevoInsurancePeriod.Period3,
                ((DriveInfo) SdkTestSupport.callbacks.get(3)[1]).insurancePeriod);
        // Drives in Periods 2 and 3 leave automatic detection off.
        assertEquals(GallevoDriveDetectionMode.AUTO_OFF, detectionMode());
        // There is no Period3 End: stopManualDrive ends the drive but not the period, whereas
        // stopPeriod in the next test stores the end.
        assertEquals("[Period2 Start, Period2 End, Period3 Start]", periodEvents());
    }

    @Test
    public void stopPeriodEndsTheDriveAndSavesTheEnd() {
        assertEquals(GallevoErrorCode.SDK_NOT_SETUP, stopPeriod().getErrorCode());
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        assertTrue(startDriveWithPeriod(DrivePeriod.Period3, "job-1").isSuccess());
        SdkTestSupport.drive(20, 15f);

        assertTrue(stopPeriod().isSuccess());
        assertEquals("[onDriveStart, onDriveEnd]", names());
        // stopPeriod ended the drive as well, so no drive is active.
        assertNull(Gallevo.getActiveDriveInfo(app));
        assertEquals(GallevoDriveDetectionMode.AUTO_OFF, detectionMode());
        // With the drive already ended by stopPeriod, a manual stop has nothing to end.
        assertEquals(GallevoErrorCode.NO_MANUAL_DRIVE, stopManualDrive().getErrorCode());
        assertEquals("[Period3 Start, Period3 End]", periodEvents());
    }

    private GallevoDriveDetectionMode detectionMode() {
        return Gallevo.getGallevoState(app).gallevoConfiguration.getGallevoDriveDetectionMode();
    }

    /** The insurance period events in the SDK's store, oldest first. */
    private static String periodEvents() {
        List<String> events = new ArrayList<>();
        // The query covers every timestamp, so all period events are included.
        for (Object point : DataStore.getInstance().query(InsurancePeriodEvent.class, 0,
                Long.MAX_VALUE, -1)) {
            InsurancePeriodEvent event = (InsurancePeriodEvent) point;
            events.add(event.insurancePeriod + " " + event.eventType);
        }
        return events.toString();
    }

    private GallevoOperationResult startPeriod1() {
        return call(callback -> GallevoInsurance.startPeriod1(app, callback));
    }

    private GallevoOperationResult startDriveWithPeriod(DrivePeriod period, String trackingId) {
        return call(callback -> {
            // Any period other than Period2 is started through the Period3 call.
            if (period == DrivePeriod.Period2) {
                GallevoInsurance.startDriveWithPeriod2(app, trackingId, callback);
            } else {
                GallevoInsurance.startDriveWithPeriod3(app, trackingId, callback);
            }
        });
    }

    private GallevoOperationResult stopPeriod() {
        return call(callback -> GallevoInsurance.stopPeriod(app, callback));
    }

    private GallevoOperationResult stopManualDrive() {
        return call(callback -> Gallevo.stopManualDrive(app, callback));
    }

    @Test
    public void wipedPreferencesHoldNoPeriod() {
        GallevoSharedPreferences preferences = GallevoSharedPreferences.getInstance(app);
        preferences.setInsurancePeriod(DrivePeriod.Period2);

        preferences.clear();

        // clear removes the stored period entirely, so the getter returns null rather than a
        // default period.
        assertNull(preferences.getInsurancePeriod());
    }
}
