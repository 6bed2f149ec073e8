package com.gallevo.sdk.config;

import android.content.Context;

import androidx.annotation.Nullable;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.swig.CDataSource;
import com.gallevo.sdk.swig.CStringList;
import com.gallevo.sdk.swig.CTripProcessor;
import com.gallevo.sdk.swig.CTripSummary;
import com.gallevo.sdk.swig.cdetectorlib;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The SDK's side of the native trip processor: feeds it the trip's GPS and motion, keeps what its
 * callbacks report (events, trip trail, walking) through TripProcessorCallback, and answers the
 * detection states whether the trip is valid, has too little displacement or has turned into a
 * walk.
 */
public final class ActiveTrip {
    private static final String LOG_TAG = "ActiveTrip";
    // The stationary detector judges the last max idle time of the trip from ten fixes, so it gets
    // one fix per tenth of that time.
    private static final long STATIONARY_WINDOW_MILLIS = SensorSettings.getTimeoutSeconds() * 1000L;
    /**
     * If the timeout were 300 s, the window would be 300000 ms and the end detector would get at
     * most one fix every 30000 ms.
     */
    private static final long END_CHECK_INTERVAL_MILLIS = STATIONARY_WINDOW_MILLIS / 10;

    private final CTripProcessor tripProcessor;
    public final SensorForwarder sensorForwarder;
    public final CollisionEventHandler collisionEventHandler;
    /**
     * Whether each enabled event detector's events are prod events, by detector id.
     */
    public final Map<String, Boolean> detectorProdValues = new HashMap<>();

    /**
     * True from startTrip to endTrip.
     */
    public volatile boolean active = false;
    public boolean allowAllDetectors = false;
    /**
     * Start timestamp of the current trip, which is also its drive id.
     */
    public long tripId = -1;

    private boolean walking = false;
    @Nullable
    private TripEndDetector tripEndDetector;
    private long lastEndCheckTimestamp;
    @Nullable
    private TransitGisManager transitGisManager;

    /**
     * Private, so instances come only from create.
     */
    private ActiveTrip(DataStore dataStore, Context context) {
        TripProcessorCallback callback = new TripProcessorCallback(dataStore);
        // The callback points back at this trip so the processor's callbacks can reach it, for
        // example through setWalking.
        callback.activeTrip = this;
        tripProcessor = new CTripProcessor(callback);
        sensorForwarder = new SensorForwarder(tripProcessor);
        collisionEventHandler = new CollisionEventHandler(dataStore, context.getApplicationContext());
    }

    /**
     * The executor is not needed by this build's trip processor, which runs on the caller's
     * thread.
     */
    public static ActiveTrip create(DataStore dataStore, ScheduledExecutorService executor,
                                    Context context) {
        return new ActiveTrip(dataStore, context);
    }

    public static void log(String message) {
        GallevoLogger.log(LOG_TAG, "log", message);
    }

    public static void logError(String message) {
        GallevoLogger.error(LOG_TAG, "logError", message);
    }

    /**
     * Starts a trip in the processor.
     *
     * @param transitGisManager gets the trip's GPS for transit detection, or null for none
     * @param detectWalking enables the processor's walking detector
     * @param detectTripEnd judges whether the trip is valid and whether it stands still
     * @param allowAllDetectors lets speeding detectors alone turn on motion processing
     */
    public synchronized void startTrip(long timestamp, TripStartReason startReason,
                                       @Nullable TransitGisManager transitGisManager,
                                       boolean detectWalking, boolean detectTripEnd,
                                       boolean allowAllDetectors) {
        log("Starting trip at " + timestamp + ", reason " + startReason);
        // The start timestamp doubles as the drive id.
        this.tripId = timestamp;
        this.transitGisManager = transitGisManager;
        this.allowAllDetectors = allowAllDetectors;
        this.walking = false;
        if (detectWalking) {
            tripProcessor.enableEventDetector(cdetectorlib.getWalkingDetectorId());
        }
        // Cleared first so that a trip started without detectTripEnd does not keep the previous
        // trip's detector.
        tripEndDetector = null;
        if (detectTripEnd) {
            tripEndDetector = new TripEndDetector();
            tripEndDetector.tripEndFilter = new TripValidDetector();
            tripEndDetector.tripEndFilter.startTimestamp = timestamp;
            tripEndDetector.stationaryDetector = new StationaryDetector(STATIONARY_WINDOW_MILLIS);
            tripEndDetector.started = true;
            // Starting one interval in the past lets the first fix through. A fix at time 0 gives
            // 0 - (-interval) = interval, which meets the check.
            lastEndCheckTimestamp = -END_CHECK_INTERVAL_MILLIS;
        }
        tripProcessor.startTrip();
        // Set only after the processor's trip has started. active is volatile so readers outside
        // the lock see the change.
        active = true;
    }

    /**
     * Ends the processor's trip; transit detection ends with the last GPS.
     */
    public synchronized void endTrip(long timestamp, @Nullable GPS lastGps,
                                     @Nullable TripEndReason endReason) {
        // A second or early call only logs, so endTrip is idempotent.
        if (!active) {
            log("No trip to end");
            return;
        }
        log("Ending trip at " + timestamp + ", reason " + endReason);
        // Buffered samples are flushed first so they reach the processor while its trip is still
        // open.
        sensorForwarder.flush();
        tripProcessor.endTrip();
        if (transitGisManager != null) {
            // lastGps may be null.
            transitGisManager.stopDetection(lastGps);
            transitGisManager = null;
        }
        active = false;
        walking = false;
        tripEndDetector = null;
    }

    public synchronized void processGps(GPS gps) {
        if (!active) {
            return;
        }
        // Every fix goes to the processor. Only the throttled ones reach the end detector.
        sensorForwarder.processGps(new GpsLocation(gps));
        if (tripEndDetector != null
                && gps.timestamp - lastEndCheckTimestamp >= END_CHECK_INTERVAL_MILLIS) {
            lastEndCheckTimestamp = gps.timestamp;
            tripEndDetector.processGps(gps);
        }
        if (transitGisManager != null) {
            transitGisManager.onLocation(gps);
        }
    }

    public synchronized void processMotion(Motion motion) {
        if (!active) {
            return;
        }
        sensorForwarder.processMotion(new MotionSample(motion));
    }

    public synchronized CStringList getEnabledComponentsList() {
        return tripProcessor.getEnabledComponentsList();
    }

    public synchronized void enableEventDetector(String detectorId, boolean prod) {
        // The prod flag is recorded before enabling. The walking detector enabled in startTrip is
        // not recorded in this map.
        detectorProdValues.put(detectorId, prod);
        tripProcessor.enableEventDetector(detectorId);
    }

    /**
     * The speeding data goes to native detectors that need it; this build's processor has none.
     */
    public synchronized void enableEventDetector(String detectorId, boolean prod,
                                                 byte[] speedingData) {
        // speedingData is ignored, and the call behaves like the two-argument form.
        enableEventDetector(detectorId, prod);
    }

    public synchronized void disableAllEventDetectors() {
        tripProcessor.disableAllEventDetectors();
        // The map is cleared with the processor, so it only lists detectors enabled since then.
        detectorProdValues.clear();
    }

    public synchronized void enablePgrDistanceCalculator() {
        tripProcessor.enablePgrDistanceCalculator();
    }

    public synchronized void disablePgrDistanceCalculator() {
        tripProcessor.disablePgrDistanceCalculator();
    }

    public synchronized CTripSummary getTripSummary() {
        return tripProcessor.getTripSummary();
    }

    public synchronized void enableTransitDetector(CDataSource dataSource) {
        tripProcessor.enableTransitDetector(dataSource);
    }

    public synchronized void disableTransitDetector() {
        tripProcessor.disableTransitDetector();
    }

    public synchronized void clearTransitGisData() {
        tripProcessor.clearTransitGisData();
    }

    public synchronized void addTransitGisData(byte[] data) {
        tripProcessor.addTransitGisData(data);
    }

    public synchronized boolean isTransitTrip() {
        return tripProcessor.isTransitTrip();
    }

    /**
     * Set from the processor's walking callbacks.
     */
    public synchronized void setWalking(boolean walking) {
        this.walking = walking;
    }

    public synchronized boolean isWalking() {
        return walking;
    }

    /**
     * A trip counts as valid until the validity check has judged it.
     */
    public synchronized boolean isTripValid() {
        // Also true when detectTripEnd was off or no trip has started.
        return tripEndDetector == null || tripEndDetector.isValid;
    }

    public synchronized boolean hasLowDisplacement() {
        // False when there is no end detector.
        return tripEndDetector != null && tripEndDetector.tripEnded;
    }
}
