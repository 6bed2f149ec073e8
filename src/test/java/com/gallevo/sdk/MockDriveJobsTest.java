package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.config.Clock;
import com.gallevo.sdk.config.GallevoImpl2;
import com.gallevo.sdk.config.MockDriveManager;
import com.gallevo.sdk.insurance.GallevoInsurance;
import com.gallevo.sdk.testing.mockdrive.internal.GallevoMock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.backend.BackendStandIn;

/** Mock-drive mode: the app's meta-data hands the SDK's jobs to the mock-drive library. */
@RunWith(RobolectricTestRunner.class)
public class MockDriveJobsTest {
    /**
     * A fixed epoch time in milliseconds, used as the drive's start time, its driveId and the base
     * of its waypoint timestamps.
     */
    private static final long START = 1_700_000_000_000L;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is a process-wide singleton: SdkTestSupport's resetState clears its receiver, provider,
     * session and mode between tests.
     */
    private final GallevoMock mock = GallevoMock.getInstance();
    /**
     * Operation callbacks in the order they arrive; the tests read them by position.
     */
    private final List<GallevoOperationResult> results = new ArrayList<>();

    @Before
    public void start() throws Exception {
        SdkTestSupport.start();
        // This must come after SdkTestSupport.start, which replaces the whole meta-data bundle and
        // would drop the flag.
        enableMockDrive(true);
    }

    /** The app's meta-data turning mock-drive mode on or off. */
    private void enableMockDrive(boolean enabled) {
        // The flag is written into the package info the app reads, so the SDK sees it as manifest
        // meta-data.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(
                context.getPackageName()).applicationInfo.metaData
                .putBoolean("com.gallevo.sdk.testing.enable_mock_drive", enabled);
    }

    /** Sets the SDK up in mock-drive mode, which signs in nowhere: a sign-in would fail. */
    private static void setUpMockDrive() {
        BackendStandIn.rejectSignIn();
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
    }

    @After
    public void stop() throws Exception {
        SdkTestSupport.stop();
    }

    @Test
    public void setupHandsTheHostToTheMockAndIsSetUpWhileTheMockHasIt() {
        setUpMockDrive();
        assertSame(SdkTestSupport.HostReceiver.class, mock.getAppBroadcastReceiver());
        assertEquals(SdkTestSupport.Provider.class.getName(), mock.getAppNotificationProvider());
        assertEquals(GallevoDriveDetectionMode.AUTO_ON, mock.driveDetectionMode);
        assertTrue(Gallevo.isSDKSetup(context));

        // Clearing the mock's receiver is enough to make isSDKSetup false, so in mock mode the
        // setup state follows what the mock holds.
        mock.setAppBroadcastReceiver(null);
        assertFalse(Gallevo.isSDKSetup(context));
    }

    @Test
    public void mockDriveModeTakesOverAnSdkSetUpBefore() throws Exception {
        enableMockDrive(false);
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        // The app is rebuilt with mock-drive mode on; the SDK's data stays.
        SdkTestSupport.newProcess();
        enableMockDrive(true);

        // Sign-ins are refused here, so success means mock mode took over the stored setup without
        // signing in.
        setUpMockDrive();
        Gallevo.setGallevoDriveDetectionMode(context, GallevoDriveDetectionMode.AUTO_OFF,
                results::add);
        // The detection-mode callback arrives asynchronously; results is empty until the SDK is
        // idle.
        SdkTestSupport.idle();

        assertTrue(results.get(0).isSuccess());
        assertEquals(GallevoDriveDetectionMode.AUTO_OFF, mock.driveDetectionMode);
    }

    @Test
    public void sessionsAndTheDetectionModeReachTheMock() {
        setUpMockDrive();
        assertTrue(Gallevo.startSession(context, "session-1").isSuccess());
        assertEquals("session-1", mock.sessionId);
        Gallevo.setGallevoDriveDetectionMode(context, GallevoDriveDetectionMode.AUTO_OFF,
                results::add);
        SdkTestSupport.idle();
        assertTrue(results.get(0).isSuccess());
        assertEquals(GallevoDriveDetectionMode.AUTO_OFF, mock.driveDetectionMode);
        assertTrue(Gallevo.stopSession(context).isSuccess());
        assertNull(mock.sessionId);
    }

    @Test
    public void theActiveDriveIsTheMocksDriveAtItsPlaybackPosition() {
        setUpMockDrive();
        assertNull(Gallevo.getActiveDriveInfo(context));
        startMockDrive();

        // At playback rate 1.0, 60 s reaches the second waypoint (START + 60 000, latitude 37.001)
        // and a third of the 180 s drive, and a third of 1500 m is the asserted 500 m; the
        // asserted speed is the drive's averageSpeed.
        SdkTestSupport.advance(60_000L);
        ActiveDriveInfo info = Gallevo.getActiveDriveInfo(context);

        assertEquals("trip-7", info.trackingId);
        assertEquals(START, info.startTimeMillis);
        assertEquals(12.5, info.currentSpeed, 0.0);
        assertEquals(new LocationPoint(37.001, -122.0), info.currentLocation);
        assertEquals(500.0, info.distanceMeters, 1e-9);
        assertTrue(Gallevo.getGallevoState(context).isDriveInProgress);
    }

    @Test
    public void whatMockModeCannotDoIsAnUnsupportedOperation() {
        setUpMockDrive();
        Gallevo.startDrive(context, "trip-7", results::add);
        Gallevo.stopManualDrive(context, results::add);
        Gallevo.triggerMockAccident(context, GallevoAccidentConfidence.HIGH, results::add);
        GallevoInsurance.stopPeriod(context, results::add);
        SdkTestSupport.idle();

        // Exactly four results means each operation reported once, and the loop below checks every
        // one.
        assertEquals(4, results.size());
        for (GallevoOperationResult result : results) {
            assertEquals(GallevoErrorCode.UNSUPPORTED_OPERATION, result.getErrorCode());
        }
    }

    @Test
    public void theMockDriveBroadcastsReachTheHostReceiverAsItsCallbacks() {
        setUpMockDrive();
        Gallevo.startSession(context, "session-1");
        startMockDrive();
        DriveStartInfo started = new DriveStartInfo();
        started.driveId = String.valueOf(START);
        AccidentInfo accident = new AccidentInfo();
        accident.accidentId = "accident-1";

        // The extras are the objects the host callbacks are expected to receive, so the equality
        // checks below compare them with what was sent.
        sendToHost(new Intent("com.gallevo.sdk.mock_drive_start").putExtra("mock_data", started));
        sendToHost(new Intent("com.gallevo.sdk.mock_accident").putExtra("mock_data", accident));
        sendToHost(new Intent("com.gallevo.sdk.mock_drive_end"));
        sendToHost(new Intent("com.gallevo.sdk.mock_drive_analyzed"));
        SdkTestSupport.idle();

        List<Object[]> callbacks = SdkTestSupport.callbacks;
        assertEquals(4, callbacks.size());
        assertEquals(Arrays.asList("onDriveStart", started), Arrays.asList(callbacks.get(0)));
        assertEquals(Arrays.asList("onAccident", accident), Arrays.asList(callbacks.get(1)));
        // The drive-end info is built by the SDK: driveId comes from the mock drive, sessionId
        // from the session started above, and a score of -1 marks it as not yet scored.
        EstimatedDriveInfo ended = (EstimatedDriveInfo) callbacks.get(2)[1];
        assertEquals(String.valueOf(START), ended.driveId);
        assertEquals("session-1", ended.sessionId);
        assertNull(ended.trackingId);
        assertEquals(-1, ended.score.gallevoScore);
        // The analyzed info carries the mock drive's score of 87 and its 1500 m.
        AnalyzedDriveInfo analyzed = (AnalyzedDriveInfo) callbacks.get(3)[1];
        assertEquals(87, analyzed.score.gallevoScore);
        assertEquals(1500.0, analyzed.distanceMeters, 0.0);
        // The analyzed drive ends the mock's tracking.
        assertNull(Gallevo.getActiveDriveInfo(context));
    }

    /** Fills the mock drive manager as the mock library does when it plays a drive back. */
    private static void startMockDrive() {
        // The cast holds only in mock-drive mode, where the SDK's instance is a MockDriveManager.
        MockDriveManager manager = (MockDriveManager) GallevoImpl2.getInstance();
        DriveInfo drive = new DriveInfo();
        drive.driveId = String.valueOf(START);
        drive.trackingId = "trip-7";
        drive.startTimeMillis = START;
        drive.endTimeMillis = START + 180_000L;
        drive.driveType = GallevoDriveType.DRIVE;
        drive.averageSpeed = 12.5;
        drive.maxSpeed = 20.0;
        drive.distanceMeters = 1500.0;
        drive.score.gallevoScore = 87;
        drive.waypoints = new ArrayList<>();
        ArrayList<Long> timestamps = new ArrayList<>();
        // Three waypoints at 0, 60 and 120 s after START, each 0.001° further north.
        for (int i = 0; i < 3; i++) {
            drive.waypoints.add(new LocationPointWithTimestamp(
                    new LocationPoint(37.0 + i * 0.001, -122.0), START + i * 60_000L));
            timestamps.add(START + i * 60_000L);
        }
        manager.activeDrive = drive;
        manager.waypointTimestamps = timestamps;
        // Playback position is measured from this clock reading, scaled by playbackRate.
        manager.startTimestamp = Clock.getTimestamp();
        manager.playbackRate = 1.0;
    }

    /** Sends a broadcast to the host's receiver class, as the mock library does. */
    private void sendToHost(Intent intent) {
        // setClass makes the intent explicit to the class the mock was given, so only the host
        // receiver gets it.
        context.sendBroadcast(intent.setClass(context, (Class<?>) mock.getAppBroadcastReceiver()));
    }
}
