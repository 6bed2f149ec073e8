package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.AnalyzedDriveInfo;
import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.DriveResumeInfo;
import com.gallevo.sdk.DriveStartInfo;
import com.gallevo.sdk.EstimatedDriveInfo;
import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.GallevoBroadcastReceiver;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoNotificationContainer;
import com.gallevo.sdk.GallevoNotificationProvider;
import com.gallevo.sdk.GallevoOperationCallback;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.SdkTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.backend.BackendStandIn;

/**
 * An example host app: what an app does to use the SDK, run on Robolectric's Android with the
 * backend stand-in: {@code mvn -q test -Dtest=ExampleHostAppTest -Dtrack=path/to/track.csv}
 * (without -Dtrack it drives the shipped example/track.csv). It gives its manifest entries,
 * prints each callback from its receiver, provides the drive notification, sets the SDK up, and
 * drives the track as a manual drive. The device's part comes from {@link SdkTestSupport}: the
 * track's fixes reach the SDK through Android's LocationManager, and the services the SDK starts
 * and the upload job it schedules run as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostAppTest {

    /** What the receiver got, in order. */
    static final List<String> received = new ArrayList<>();
    /**
     * Static, like received, because the SDK reaches the receiver by its class rather than through
     * the instance registered below. Reset in stop().
     */
    static double analyzedDistanceMeters;

    /** The app's receiver: prints each callback. */
    public static class DriveReceiver extends GallevoBroadcastReceiver {
        @Override
        public void onDriveStart(Context context, DriveStartInfo info) {
            print("onDriveStart", "drive " + info.driveId + ", tracking id " + info.trackingId);
        }

        @Override
        public void onDriveEnd(Context context, EstimatedDriveInfo info) {
            print("onDriveEnd", describe(info));
        }

        @Override
        public void onDriveAnalyzed(Context context, AnalyzedDriveInfo info) {
            analyzedDistanceMeters = info.distanceMeters;
            // Assumes the analyzed drive carries a score; a null score throws here.
            print("onDriveAnalyzed", describe(info) + ", score " + info.score.gallevoScore);
        }

        @Override
        public void onDriveResume(Context context, DriveResumeInfo info) {
            print("onDriveResume", "drive " + info.driveId);
        }

        @Override
        public void onAccident(Context context, AccidentInfo info) {
            print("onAccident", "drive " + info.driveId);
        }

        @Override
        public void onGallevoSettingsConfigChanged(Context context, boolean isTracking,
                                                   boolean hasSettingsError) {
            print("onGallevoSettingsConfigChanged",
                    "tracking " + isTracking + ", settings error " + hasSettingsError);
        }

        private static String describe(DriveInfo info) {
            // %d needs an integral type, so the duration is whole seconds, truncated: 125900 ms
            // prints as 125 s.
            return String.format("drive %s, %.2f km in %d s, %s", info.driveId,
                    info.distanceMeters / 1000, (info.endTimeMillis - info.startTimeMillis) / 1000,
                    info.driveType);
        }
    }

    /** The app's drive notification. */
    public static class DriveNotifications implements GallevoNotificationProvider {
        @Override
        public GallevoNotificationContainer getInDriveNotificationContainer(Context context) {
            // The two containers use different ids, 1 and 2.
            return new GallevoNotificationContainer(1, notification(context, "Drive in progress"));
        }

        @Override
        public GallevoNotificationContainer getMaybeInDriveNotificationContainer(Context context) {
            return new GallevoNotificationContainer(2, notification(context, "Detecting a drive"));
        }

        private static Notification notification(Context context, String text) {
            // The channel is created before each build, because from API 26 a notification on a
            // channel that does not exist is not shown. Creating an existing channel again keeps
            // it.
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("drives", "Drives",
                            NotificationManager.IMPORTANCE_LOW));
            return new Notification.Builder(context, "drives").setContentText(text)
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation).build();
        }
    }

    @Test
    public void drive() throws Exception {
        // A null path, meaning no -Dtrack, reads the shipped example/track.csv.
        List<double[]> track = readTrack(System.getProperty("track"));
        SdkTestSupport.startDevice();
        Application app = RuntimeEnvironment.getApplication();

        // The app's manifest entries. Without an APK Robolectric takes no meta-data from a
        // manifest, so they are given here: the sign-in proxy the backend stand-in serves, and
        // the receiver (the SDK sends it each callback by its class).
        Bundle metaData = new Bundle();
        metaData.putString("com.gallevo.sdk.proxy_url", "https://localhost:443");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        app.registerReceiver(new DriveReceiver(), new IntentFilter());
        // The user lets the app use the location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Gallevo.setup(app, new GallevoConfiguration("example-sdk-key", "example-driver"),
                DriveReceiver.class, DriveNotifications.class, printResult("setup"));
        // Each idle lets the call's callback and the work it started run before the next step. The
        // order asserted at the end depends on it.
        SdkTestSupport.idle();
        Gallevo.startDrive(app, "example-drive", printResult("startDrive"));
        SdkTestSupport.idle();

        LocationManager locationManager = app.getSystemService(LocationManager.class);
        for (int i = 0; i < track.size(); i++) {
            double[] fix = track.get(i);
            if (i > 0) {
                // The clocks move by the gap between fixes: fixes at 10.0 s and 11.5 s advance
                // 1500 ms. The first fix moves nothing.
                SdkTestSupport.advance((long) ((fix[0] - track.get(i - 1)[0]) * 1000));
            }
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(fix[1]);
            location.setLongitude(fix[2]);
            location.setSpeed((float) fix[3]);
            location.setBearing((float) fix[4]);
            location.setAccuracy((float) fix[5]);
            // Both times come from the advanced clocks, not from the track's seconds, so each fix
            // is current when it is delivered.
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(location);
        }
        // Lets the SDK handle the last fix before the drive is stopped.
        SdkTestSupport.idle();

        Gallevo.stopManualDrive(app, printResult("stopManualDrive"));
        SdkTestSupport.idle();
        // Android runs the upload job setup scheduled (to run now, on any network): the SDK
        // analyzes the drive and uploads its data.
        SdkTestSupport.runJob("gallevo_required_UPLOAD");

        // list() gives null when the directory does not exist, so the count then prints as 0.
        String[] batches = new File(BackendStandIn.RECEIVED, "sqs").list();
        System.out.println("backend: " + (batches == null ? 0 : batches.length)
                + " batches in " + new File(BackendStandIn.RECEIVED, "sqs"));

        // The exact order: onDriveAnalyzed comes only from the upload job, after stopManualDrive.
        // Any onDriveResume, onAccident or settings callback fails the test.
        assertEquals("[setup, startDrive, onDriveStart, onDriveEnd, stopManualDrive, "
                + "onDriveAnalyzed]", received.toString());
        double trackMeters = distance(track);
        // Within 10% of the track's own length: a 12,000 m track accepts 10,800 to 13,200 m.
        assertEquals(trackMeters, analyzedDistanceMeters, trackMeters * 0.1);
        assertTrue(batches != null && batches.length > 0);
    }

    @After
    public void stop() throws Exception {
        // The list and the distance are static, so they are cleared for the next test in the same
        // JVM.
        received.clear();
        analyzedDistanceMeters = 0;
        SdkTestSupport.stop();
    }

    private static GallevoOperationCallback printResult(final String operation) {
        return new GallevoOperationCallback() {
            @Override
            public void onCompletion(GallevoOperationResult result) {
                print(operation, result.isSuccess() ? "success"
                        : result.getErrorCode() + ": " + result.getErrorMessage());
            }
        };
    }

    private static void print(String name, String text) {
        // Recorded before printing. This list, not the output, is what the test asserts.
        received.add(name);
        System.out.println(name + ": " + text);
    }

    /**
     * Reads a track: lines of seconds, latitude, longitude, speed (m/s), bearing (degrees) and
     * accuracy (m), comma-separated; lines that do not start with a number are skipped.
     */
    private static List<double[]> readTrack(String path) throws Exception {
        InputStream in = path == null
                ? ExampleHostAppTest.class.getResourceAsStream("/example/track.csv")
                : new FileInputStream(path);
        List<double[]> track = new ArrayList<>();
        try (BufferedReader reader =
                     new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Skips blank lines, headers, and any line beginning with whitespace or a minus
                // sign, even a negative time.
                if (line.isEmpty() || !Character.isDigit(line.charAt(0))) {
                    continue;
                }
                // A line with fewer than six fields throws; fields after the sixth are ignored.
                String[] fields = line.split(",");
                double[] fix = new double[6];
                for (int i = 0; i < 6; i++) {
                    fix[i] = Double.parseDouble(fields[i].trim());
                }
                track.add(fix);
            }
        }
        // A file with no fixes throws at get(-1) below, so a track needs at least one fix.
        double meters = distance(track);
        System.out.println(String.format("track: %d fixes, %.2f km in %.0f s", track.size(),
                meters / 1000, track.get(track.size() - 1)[0] - track.get(0)[0]));
        return track;
    }

    private static double distance(List<double[]> track) {
        // distanceBetween writes its result into element 0, so one array is reused for every leg.
        float[] meters = new float[1];
        double total = 0;
        // With fewer than two fixes the loop does not run and the distance is 0.
        for (int i = 1; i < track.size(); i++) {
            Location.distanceBetween(track.get(i - 1)[1], track.get(i - 1)[2],
                    track.get(i)[1], track.get(i)[2], meters);
            total += meters[0];
        }
        return total;
    }
}
