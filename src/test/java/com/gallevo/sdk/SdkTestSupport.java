package com.gallevo.sdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Network;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.Settings;

import com.gallevo.sdk.config.BackgroundHandler;
import com.gallevo.sdk.config.DataRecord;
import com.gallevo.sdk.config.DataType;
import com.gallevo.sdk.config.GallevoImpl;
import com.gallevo.sdk.config.GallevoImpl2;
import com.gallevo.sdk.config.GallevoSharedPreferences;
import com.gallevo.sdk.config.ReceiverDispatcher;
import com.gallevo.sdk.config.SensorUpdateHandler;
import com.gallevo.sdk.config.TripController;
import com.gallevo.sdk.services.GallevoJobService;
import com.gallevo.sdk.services.TripService;
import com.gallevo.sdk.testing.mockdrive.internal.GallevoMock;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.ActivityRecognition;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.transport.BufferTransport;

import org.bson.BsonValue;
import org.bson.RawBsonDocument;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Delayed;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import standin.backend.BackendStandIn;

/**
 * What an end-to-end test of the SDK's jobs needs around it: the backend stand-in, the host's
 * part (its manifest meta-data and a receiver that records the callbacks), the part Android plays
 * on a device (running the services the SDK starts and the jobs it schedules, and the loopers),
 * and a fresh process for each test. Call {@link #start} first and {@link #stop} last.
 */
public final class SdkTestSupport {
    /** The sign-in proxy the host names in its manifest; the backend stand-in serves it. */
    public static final String PROXY_URL = "https://localhost:443";

    /** The callbacks the host receiver got, in order: the method's name, then its arguments. */
    public static final List<Object[]> callbacks = new ArrayList<>();
    /** Where the device is: it starts each test at 52.5° north and drives north. */
    public static double latitude;

    /** The host's receiver; the SDK sends it each callback by class. */
    public static class HostReceiver extends GallevoBroadcastReceiver {
        @Override public void onDriveStart(Context context, DriveStartInfo info) {
            callbacks.add(new Object[] {"onDriveStart", info});
        }
        @Override public void onDriveEnd(Context context, EstimatedDriveInfo info) {
            callbacks.add(new Object[] {"onDriveEnd", info});
        }
        @Override public void onDriveAnalyzed(Context context, AnalyzedDriveInfo info) {
            callbacks.add(new Object[] {"onDriveAnalyzed", info});
        }
        @Override public void onDriveResume(Context context, DriveResumeInfo info) {
            callbacks.add(new Object[] {"onDriveResume", info});
        }
        @Override public void onAccident(Context context, AccidentInfo info) {
            callbacks.add(new Object[] {"onAccident", info});
        }
        @Override public void onGallevoSettingsConfigChanged(Context context, boolean isTracking,
                                                           boolean hasSettingsError) {
            callbacks.add(new Object[] {"onGallevoSettingsConfigChanged", isTracking,
                    hasSettingsError});
        }
    }

    /** The host's notification provider. */
    public static class Provider implements GallevoNotificationProvider {
        @Override
        public GallevoNotificationContainer getInDriveNotificationContainer(Context context) {
            // Ids 1 and 2 keep the two notifications apart.
            return new GallevoNotificationContainer(1, new Notification());
        }

        @Override
        public GallevoNotificationContainer getMaybeInDriveNotificationContainer(Context context) {
            return new GallevoNotificationContainer(2, new Notification());
        }
    }

    /** The services the SDK started and that have not stopped, by class, as Android keeps them. */
    private static final Map<String, ServiceController<? extends Service>> services =
            new HashMap<>();
    /** Why one of the SDK's looper threads died, if one did. */
    private static Throwable looperDeath;

    private SdkTestSupport() {}

    /**
     * Gives the test a fresh process on a device with the backend stand-in running, the host's
     * manifest entries (the proxy URL meta-data and {@link HostReceiver}) and the location
     * permission granted.
     */
    public static void start() throws Exception {
        startDevice();
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.gallevo.sdk.proxy_url", PROXY_URL);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        // Registered anew for each process.
        app.registerReceiver(new HostReceiver(), new IntentFilter());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A fresh process on a device, with the backend stand-in running; no host entries yet. */
    public static void startDevice() throws Exception {
        resetProcess(true);
        latitude = 52.5;
        BackendStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        // What a device always has and Robolectric's has not: an id, and the battery's state.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                "5e7f1a2b3c4d5e6f");
        // Sticky, so a later registration for battery changes receives it at once. EXTRA_PLUGGED 0
        // means running on battery.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
    }

    /** Sets the SDK up for the host through the stand-in's sign-in; returns the result. */
    public static GallevoOperationResult setup(String driverId) {
        // A one-slot array lets the callback store its result. The slot stays null if the callback
        // has not run by the time idle returns.
        final GallevoOperationResult[] result = new GallevoOperationResult[1];
        Gallevo.setup(RuntimeEnvironment.getApplication(),
                new GallevoConfiguration("standin-sdk-key", driverId), HostReceiver.class,
                Provider.class, new GallevoOperationCallback() {
                    @Override
                    public void onCompletion(GallevoOperationResult operationResult) {
                        result[0] = operationResult;
                    }
                });
        idle();
        return result[0];
    }

    /**
     * Runs the main looper and the services the SDK starts until neither, nor the SDK's own
     * loopers and executors, has work left that is due.
     */
    public static void idle() {
        // Wall-clock limit, so an SDK that never settles fails the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 60_000L;
        int quietRounds = 0;
        // Needs three quiet rounds in a row, because work finishing on another thread can post new
        // work just after a check.
        while (quietRounds < 3) {
            boolean worked = runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (worked || !atRest()) {
                quietRounds = 0;
            } else {
                quietRounds++;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("The SDK did not come to rest within a minute");
            }
            // Gives the SDK's real threads time to run between checks.
            sleep(10);
        }
    }

    /** Runs an operation of the API and gives its result once the SDK is at rest. */
    public static GallevoOperationResult call(Consumer<GallevoOperationCallback> operation) {
        final GallevoOperationResult[] result = new GallevoOperationResult[1];
        operation.accept(r -> result[0] = r);
        idle();
        assertNotNull(result[0]);
        return result[0];
    }

    /** Lets the given time pass on the device's clock, then runs what became due. */
    public static void advance(long millis) {
        // Moves the device clock and runs main-looper messages as they fall due, then waits until
        // the SDK settles.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        idle();
    }

    /**
     * A second passes, then the device's GPS gives a fix at the given place and speed (m/s)
     * through Android's LocationManager.
     */
    public static void fix(double latitude, double longitude, float speed) {
        // Each location comes one second after the one before it.
        advance(1000L);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        // Uses the device's shadow clock so the location's age agrees with SystemClock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .simulateLocation(location);
    }

    /** Drives north at the given speed (m/s), one fix a second. */
    public static void drive(int seconds, float speed) {
        for (int second = 0; second < seconds; second++) {
            fix(latitude, 13.4, speed);
            // About 111 195 m per degree of latitude; at 20 m/s each second adds 20 / 111 195 ≈
            // 0.00018°.
            latitude += speed / 111195.0;
        }
        idle();
    }

    /**
     * Runs a job the SDK scheduled as Android's JobScheduler would: its JobService started with
     * the job's parameters, until it reports the job finished.
     */
    public static void runJob(String tag) {
        Application app = RuntimeEnvironment.getApplication();
        JobInfo job = app.getSystemService(android.app.job.JobScheduler.class)
                .getPendingJob(tag.hashCode());
        assertNotNull("no job scheduled under " + tag, job);
        // A hidden constructor; these arguments must match its parameter list exactly, or the
        // reflective call fails.
        JobParameters parameters = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null),
                ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, job.getId()),
                ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, job.getTransientExtras()),
                ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null),
                ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
        ServiceController<GallevoJobService> controller =
                Robolectric.buildService(GallevoJobService.class).create();
        // The job must call jobFinished, otherwise the loop below fails after a minute.
        controller.get().onStartJob(parameters);
        long deadline = System.currentTimeMillis() + 60_000L;
        while (!shadowOf(controller.get()).getIsJobFinished()) {
            idle();
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("The job " + tag + " did not finish within a minute");
            }
        }
        controller.destroy();
    }

    /**
     * The data points of one type that reached the SQS stand-in so far, in the order sent, with
     * the record each came in: every kept message is read back as the SDK writes it (a
     * Thrift-binary DataRecord whose payload is gzip of a BSON {@code {"data_points": [...]}}).
     */
    public static List<Object[]> uploaded(DataType type) throws Exception {
        List<Object[]> points = new ArrayList<>();
        // Messages are numbered from 1 without gaps, so the first missing number ends the scan.
        for (int n = 1; new File(BackendStandIn.RECEIVED, "sqs/" + n + ".bin").exists(); n++) {
            BufferTransport transport = new BufferTransport();
            transport.write(Files.readAllBytes(
                    new File(BackendStandIn.RECEIVED, "sqs/" + n + ".bin").toPath()));
            // DataRecord is read with Thrift's binary protocol from a buffer holding the whole
            // message.
            DataRecord record = DataRecord.ADAPTER.read(new BinaryProtocol(transport));
            if (record.dataType == type) {
                byte[] bson = new GZIPInputStream(new ByteArrayInputStream(
                        record.payload.toByteArray())).readAllBytes();
                for (BsonValue point : new RawBsonDocument(bson).getArray("data_points")) {
                    points.add(new Object[] {record, point.asDocument()});
                }
            }
        }
        return points;
    }

    /**
     * The app's process ends and a new one starts, as after a reboot or an app update: what the
     * process held starts afresh (see {@link #resetProcess}), while the device keeps the app's
     * files, preferences, databases, alarms and jobs.
     */
    public static void newProcess() throws Exception {
        resetProcess(true);
    }

    /**
     * Tears the SDK down and wipes its data through its API, stops the stand-in, and leaves no
     * process state behind for the next test.
     */
    public static void stop() throws Exception {
        // The finally block still stops BackendStandIn and resets state when teardown or wipe-out
        // throws, so the next test starts clean.
        try {
            Context app = RuntimeEnvironment.getApplication();
            Gallevo.teardown(app, null);
            idle();
            Gallevo.wipeOut(app, null);
            idle();
        } finally {
            BackendStandIn.stop();
            resetProcess(false);
        }
    }

    /** Gives every started service its start command, creating it first as Android does. */
    private static boolean runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        boolean worked = false;
        Intent intent;
        // Keeps taking intents until none are left, including services started by the commands run
        // here.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            worked = true;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            // One instance per class, reused for later starts as Android reuses a running service.
            if (controller == null) {
                Class<? extends Service> serviceClass = ReflectionHelpers
                        .loadClass(app.getClassLoader(), name).asSubclass(Service.class);
                controller = Robolectric.buildService(serviceClass, intent).create();
                services.put(name, controller);
            }
            // Every command is given start id 1.
            controller.withIntent(intent).startCommand(0, 1);
            // A service that stopped itself is destroyed and forgotten, so its next start creates
            // a new instance.
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                services.remove(name);
            }
        }
        return worked;
    }

    /**
     * The SDK's loopers. Their threads start once and live from test to test here; one that has
     * died fails the test at once, with what killed it.
     */
    private static Looper[] sdkLoopers() {
        Looper[] loopers = {BackgroundHandler.getLooper(), ReflectionHelpers.<Handler>getStaticField(
                ReceiverDispatcher.class, "handler").getLooper(),
                SensorUpdateHandler.getHandler().getLooper()};
        for (Looper looper : loopers) {
            Thread thread = looper.getThread();
            // Set on each call, so a looper that dies later leaves its cause for the next check to
            // report.
            thread.setUncaughtExceptionHandler((dead, cause) -> looperDeath = cause);
            if (!thread.isAlive()) {
                throw new AssertionError("The SDK's looper " + thread.getName() + " has died",
                        looperDeath);
            }
        }
        return loopers;
    }

    /** The executors of the SDK's current instance: its own, and its motion sampler's. */
    private static List<ThreadPoolExecutor> sdkExecutors() {
        List<ThreadPoolExecutor> executors = new ArrayList<>();
        Object sdk = ReflectionHelpers.getStaticField(GallevoImpl2.class, "instance");
        // Only a GallevoImpl is searched; any other instance, or null, gives an empty list.
        if (sdk instanceof GallevoImpl) {
            Object trips = ReflectionHelpers.getField(sdk, "tripManager");
            Object motion = trips == null ? null : ReflectionHelpers.getField(trips,
                    "sensorRecorder");
            executors.add(ReflectionHelpers.getField(sdk, "executor"));
            executors.add(motion == null ? null : ReflectionHelpers.getField(motion, "executor"));
            // Drops the executors that do not exist yet, such as before a trip manager or motion
            // sampler is created.
            executors.removeIf(executor -> executor == null);
        }
        return executors;
    }

    /**
     * Whether no looper, neither the main one nor the SDK's, has a message due or running, and no
     * executor, neither the SDK's nor Android's AsyncTask pool, has a task due or running. Tasks
     * scheduled for later, such as a state's timeout, do not count.
     */
    private static boolean atRest() {
        for (Looper looper : sdkLoopers()) {
            if (!shadowOf(looper).isIdle()) {
                return false;
            }
        }
        List<ThreadPoolExecutor> executors = sdkExecutors();
        executors.add((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR);
        for (ThreadPoolExecutor executor : executors) {
            if (executor.getActiveCount() > 0) {
                return false;
            }
            for (Runnable task : executor.getQueue()) {
                // Only tasks of a scheduled executor are Delayed. Any other queued task counts as
                // due, as does a delayed task whose delay has run out.
                if (!(task instanceof Delayed)
                        || ((Delayed) task).getDelay(TimeUnit.MILLISECONDS) <= 0) {
                    return false;
                }
            }
        }
        return shadowOf(Looper.getMainLooper()).isIdle();
    }

    /**
     * What a new process starts from: the SDK's per-process caches and singletons, and the
     * stand-ins' state, back to their first values. The old process's executors end with it; the
     * SDK's loopers, which live on here, are held still from their last message until the state
     * is reset, and, when a new process starts, the SDK's preferences are bound to it.
     */
    private static void resetProcess(boolean starts) throws Exception {
        // The loopers are paused so that none of the SDK's messages runs while its statics are
        // replaced.
        Looper[] loopers = sdkLoopers();
        for (Looper looper : loopers) {
            shadowOf(looper).pause();
        }
        try {
            for (ThreadPoolExecutor executor : sdkExecutors()) {
                // shutdownNow interrupts running tasks and drops queued ones, just as they would
                // end with the old process.
                executor.shutdownNow();
                if (!executor.awaitTermination(60L, TimeUnit.SECONDS)) {
                    throw new AssertionError("The SDK's executor did not end within a minute");
                }
            }
            resetState(starts);
        } finally {
            // Unpaused even when the reset fails, so later tests do not inherit frozen loopers.
            for (Looper looper : loopers) {
                shadowOf(looper).unPause();
            }
        }
    }

    private static void resetState(boolean starts) throws Exception {
        // The old process's location requests end with it.
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locations = app.getSystemService(LocationManager.class);
        for (LocationListener listener : shadowOf(locations).getLocationUpdateListeners()) {
            locations.removeUpdates(listener);
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        callbacks.clear();
        // Every new process accepts sign-ins again; a test that wants a rejection must ask for it
        // after newProcess.
        BackendStandIn.acceptSignIn();
        GoogleApiAvailability.getInstance().setAvailability(ConnectionResult.SUCCESS);
        ActivityRecognition.ActivityRecognitionApi.getRequests().clear();
        GallevoMock.getInstance().setAppBroadcastReceiver(null);
        GallevoMock.getInstance().setAppNotificationProvider(null);
        GallevoMock.getInstance().setSessionId(null);
        GallevoMock.getInstance().setDriveDetectionMode(null);
        // Triples of a simple class name in com.gallevo.sdk.config, a static field, and its first
        // value. HandlerUtils gets the application, not null, and tripServiceEnabled gets false
        // because it cannot hold null.
        Object[] fields = {
                "ManifestFlags", "foregroundAllowedFlag", null,
                "ManifestFlags", "uploadDisabledFlag", null, "ManifestFlags", "proxyUrl", null,
                "ManifestFlags", "mockDriveEnabledFlag", null,
                "ManifestFlags", "forceCleanupEnabledFlag", null,
                "ManifestFlags", "speedingDataDisabledFlag", null,
                "GallevoImpl2", "instance", null, "JobScheduler", "instance", null,
                "BroadcastHelper", "instance", null, "DataStore", "instance", null,
                "HandlerUtils", "appContext", app, "TripDetectorHolder", "detector", null,
                "ServiceStarter", "tripServiceEnabled", false,
                "LocationUtils", "cachedLocationMode", null,
                "LocationUtils", "cachedLocationServicesEnabled", null,
                "PowerUtils", "cachedPowerSaveMode", null,
                "PowerUtils", "cachedBackgroundRestricted", null};
        // Steps by three, so the array's length must stay a multiple of three.
        for (int i = 0; i < fields.length; i += 3) {
            ReflectionHelpers.setStaticField(Class.forName("com.gallevo.sdk.config." + fields[i]),
                    (String) fields[i + 1], fields[i + 2]);
        }
        ReflectionHelpers.setStaticField(TripService.class, "inForeground", false);
        ReflectionHelpers.setStaticField(TripService.class, "foregroundMode", 0);
        ReflectionHelpers.setField(TripController.getInstance(), "inDriveShown", false);
        // The preferences singleton stays; it binds to the next process's preferences, at once
        // when a process starts, before the SDK's loopers run again.
        ReflectionHelpers.setField(GallevoSharedPreferences.getInstance(
                RuntimeEnvironment.getApplication()), "preferences", null);
        // Comes after the preferences field is nulled, so nothing cached from the old process
        // survives.
        GallevoSharedPreferences.clearCache();
        if (starts) {
            // Only when a process starts; stop leaves the preferences unbound.
            GallevoSharedPreferences.getInstance(app);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }
}
