/*
 * Fans Motion, GPS and PhoneTap broadcasts out to the Java detectors held in `detectors`, and
 * switches native detectors on and off through ActiveTrip. startEventDetection and
 * startSpeedingDetection each rebuild their own share of that list from the enabled detector
 * configs and the sensors the device has. Only startEventDetection registers the broadcast
 * filters, so handleIntent receives data only after it has run. stopEventDetection gives every
 * detector a final tick, empties the list, unregisters, disables native detectors and stops
 * accident motion updates. The static helpers report which event types the device can support and
 * build per-type broadcast actions.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.swig.cdetectorlib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The register and unregister calls used below come from FilteredReceiver and tie handleIntent to
 * the broadcast filters.
 */
final public class EventManager extends FilteredReceiver {
    private Context context;

    private ActiveTrip detectorController;
    /**
     * Created lazily by configureEventDetector the first time an Accident detector is enabled,
     * then kept across later starts and stopped in stopEventDetection.
     */
    private CollisionMotionManager collisionMotionManager;
    private SdkConfig settings;
    private DataStore dataSource;
    private BroadcastHelper intentRegistrar;

    /**
     * Holds SpeedingEventDetector entries from startSpeedingDetection next to every other kind
     * from startEventDetection; each start method removes only its own kind, while
     * stopEventDetection clears both.
     */
    public ArrayList<BaseDetector> detectors;


    public EventManager(Context context, DataStore dataSource, SdkConfig config,
                        @NonNull ActiveTrip detectorController) {
        // Uses the BroadcastHelper returned by getInstance(context) as the registrar for both the
        // receivers and the detectors.
        this(context, dataSource,
             BroadcastHelper.getInstance(context),
             config,
                detectorController);

    }

    /**
     * The list starts empty and nothing is registered here, so no data reaches handleIntent until
     * startEventDetection runs.
     */
    private EventManager(Context context, DataStore dataSource, BroadcastHelper intentRegistrar, SdkConfig config,
                         @NonNull ActiveTrip detectorController) {
        this.context = context;
        this.intentRegistrar = intentRegistrar;
        this.detectors = new ArrayList<>();
        this.dataSource = dataSource;
        this.settings = config;
        this.detectorController = detectorController;
    }

    @NonNull
    public static List<BaseDetector> createDetectors(DataStore dataSource, long startTime,
                                                     Context context,
                                                     ActiveTrip detectorController) {
        // Reads the config from shared preferences rather than from a settings field, since this
        // method is static and belongs to no instance.
        final EventDetectionSdkConfig eventDetectionConfig = GallevoSharedPreferences.getInstance(context).getSdkConfig().eventDetection;
        final DeviceSensors sensors = DeviceSensors.detect(context);
        final List<EnabledEventDetector> detectorConfigs = EventConfigs.getEnabledEventDetectors(eventDetectionConfig);
        final List<BaseDetector> detectors = new ArrayList<>();

        // Only PhoneUse and PhoneTap give Java detectors, built with a null broadcast helper.
        // HardTurn is only enabled natively and adds nothing to the returned list, which belongs
        // to the caller and is not stored in any EventManager.
        for (final EnabledEventDetector detectorParams : detectorConfigs) {
            if (detectorParams.eventType == EventType.PhoneUse && PhoneUseDetector.hasRequiredSensors(sensors)) {
                // A PhoneUse config with any other detector id is skipped without notice, even
                // when the sensors are present.
                if ("sdk_phoneuse_v1".equals(detectorParams.eventDetectorId)) {
                    // isProd is compared by reference to Boolean.TRUE, so a null isProd counts as
                    // not prod.
                    detectors.add(new PhoneUseDetector(startTime,
                                 dataSource, null,
                                 detectorParams.isProd == Boolean.TRUE));
                }
            }
            else if (detectorParams.eventType == EventType.PhoneTap && PhoneScreenTapDetector.isSupportedOnDevice(context)) {
                if ("sdk_phone_tap_v1".equals(detectorParams.eventDetectorId)) {
                    PhoneScreenTapDetector detector =
                        new PhoneScreenTapDetector(dataSource, null, startTime, detectorParams.isProd == Boolean.TRUE);
                    detectors.add(detector);
                }
            }
            else if (detectorParams.eventType == EventType.HardTurn && EventUtils.isSupportedOnDevice(EventType.HardTurn, sensors, context)) {
                detectorController.enableEventDetector(detectorParams.eventDetectorId,
                                                       detectorParams.isProd == Boolean.TRUE);
            }
        }
        return detectors;
    }

    @Override
    public synchronized void handleIntent(Context context, Intent intent) {
        // All three actions carry their data point under the same extra key, and the action alone
        // decides which type is read; any other action is ignored.
        if (intent.getAction().equals("com.gallevo.sdk.Motion")) {
            Motion motion = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
            if (motion != null) {
                for (BaseDetector detector : detectors) {
                    detector.onMotion(motion);
                }
            }
        } else if (intent.getAction().equals("com.gallevo.sdk.GPS")) {
            GPS gps = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
            if (gps != null) {
                for (BaseDetector detector : detectors) {
                    detector.onGps(gps);
                }
            }
        }
        else if (intent.getAction().equals("com.gallevo.sdk.PhoneTap")) {
            PhoneScreenTap phoneTap = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
            // Only PhoneScreenTapDetector entries receive taps, because BaseDetector is not given
            // a tap callback here.
            for (BaseDetector detector : detectors) {
                if (detector instanceof PhoneScreenTapDetector) {
                    ((PhoneScreenTapDetector)detector).onPhoneScreenTap(phoneTap);
                }
            }
        }
    }

    /**
     * Within this class only startEventDetection adds a PhoneScreenTapDetector, so this is false
     * before the first start and after stopEventDetection.
     */
    public boolean hasPhoneTapDetector() {
        for (BaseDetector detector : detectors) {
            if (detector instanceof PhoneScreenTapDetector) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the native route: the detector is enabled in ActiveTrip by its id. Only OverSpeeding
     * detectors for which the native library reports a need for speeding data get the config
     * bytes. On an unsupported device nothing happens.
     */
    private void configureEventDetector(DeviceSensors sensors,
                                        EnabledEventDetector detectorParams,
                                        byte[] config) {
        // Enable an event detector if this device can support it
        if (EventUtils.isSupportedOnDevice(detectorParams.eventType, sensors, context)) {

            String nativeStringKey = detectorParams.eventDetectorId;
            if (detectorParams.eventType == EventType.OverSpeeding) {
                if (cdetectorlib.eventDetectorNeedsSpeedingData(nativeStringKey)) {
                    detectorController.enableEventDetector(nativeStringKey,
                                                           detectorParams.isProd == Boolean.TRUE,
                                                           config);
                } else {
                    detectorController.enableEventDetector(nativeStringKey,
                                                           detectorParams.isProd == Boolean.TRUE);
                }
            } else {
                detectorController.enableEventDetector(nativeStringKey,
                                                           detectorParams.isProd == Boolean.TRUE);
                if (detectorParams.eventType.equals(EventType.Accident)) {
                    // Builds the manager once and reuses it, so every start calls startMotion on
                    // the same instance.
                    if (collisionMotionManager == null) {
                        collisionMotionManager = new CollisionMotionManager(context,
                                                                            detectorController);
                    }
                    collisionMotionManager.startMotion();
                }
            }
        }
    }

    public void startSpeedingDetection(byte[] config, long startTime) {
        final String TAG = "EventManager";
        // Replaces the speeding detectors of a previous start and keeps those startEventDetection
        // made. This method registers no broadcast receivers, so the Java speeding detector gets no
        // data through handleIntent unless startEventDetection registered them.
        for (Iterator<BaseDetector> it = detectors.iterator(); it.hasNext(); ) {
            if (it.next() instanceof SpeedingEventDetector) {
                it.remove();
            }
        }

        final DeviceSensors sensors = DeviceSensors.detect(context);
        // Reads settings.eventDetection, the SdkConfig given to the constructor, not the shared
        // preferences that createDetectors reads.
        final List<EnabledEventDetector> detectorConfigs = EventConfigs.getEnabledEventDetectors(settings.eventDetection);

        for (final EnabledEventDetector detectorParams : detectorConfigs) {
            final String detectorId = detectorParams.eventDetectorId;
            // Enable an event detector if this device can support it
            if (detectorParams.eventType == EventType.OverSpeeding) {
                // GPS is required for both speeding routes. The id sdk_speeding_v1 gives the Java
                // detector, and every other OverSpeeding id goes to the native library with the
                // config bytes.
                if (sensors.isAvailable("gps")) {
                    if (detectorId.equals("sdk_speeding_v1")) {
                        detectors.add(new SpeedingEventDetector(dataSource, intentRegistrar,
                                                                startTime,
                                                                detectorParams.isProd == Boolean.TRUE));
                    } else {
                        // configureEventDetector checks device support again before enabling the
                        // detector.
                        configureEventDetector(sensors, detectorParams, config);
                    }
                }
            }
        }

        GallevoLogger.log(TAG, "startSpeedingEventDetection", "Started Speeding detection");
    }

    public void startEventDetection(long startTime) {
        final String TAG = "EventManager";

        // Replaces the detectors of a previous start, except those startSpeedingDetection made.
        for (Iterator<BaseDetector> it = detectors.iterator(); it.hasNext(); ) {
            if (!(it.next() instanceof SpeedingEventDetector)) {
                it.remove();
            }
        }

        final DeviceSensors sensors = DeviceSensors.detect(context);
        final List<EnabledEventDetector> detectorConfigs = EventConfigs.getEnabledEventDetectors(settings.eventDetection);

        for (final EnabledEventDetector detectorParams : detectorConfigs) {
            // Speeding is left to startSpeedingDetection, so calling only this method starts no
            // speeding detection.
            if (detectorParams.eventType == EventType.OverSpeeding)
                continue;

            final String detectorId = detectorParams.eventDetectorId;
            // Three ids map to Java detectors, each behind its own sensor check. Any other id, for
            // example Accident or HardTurn, goes to configureEventDetector with null config bytes.
            switch (detectorId) {
                case "sdk_phoneuse_v1":
                    if (PhoneUseDetector.hasRequiredSensors(sensors)) {
                        GallevoLogger.log(
                                TAG,"startEventDetection","EventManager: Starting PhoneUseDetector with prod = " + (detectorParams.isProd == Boolean.TRUE));
                        detectors.add(new PhoneUseDetector(startTime, dataSource, intentRegistrar,
                                                           detectorParams.isProd == Boolean.TRUE));
                    }
                    break;
                case "sdk_hard_brake_v1":
                    if (HardBrakeDetector.isAvailable(sensors)) {
                        GallevoLogger.log(TAG, "startEventDetection",
                                "EventManager: Starting HardBrakeDetector with prod = " + detectorParams.isProd);
                        detectors.add(new HardBrakeDetector(dataSource, intentRegistrar,
                                                       startTime,
                                                       detectorParams.isProd == Boolean.TRUE));
                    }
                    break;
                case "sdk_phone_tap_v1":
                    if (PhoneScreenTapDetector.isSupportedOnDevice(context)) {
                        detectors.add(new PhoneScreenTapDetector(dataSource, intentRegistrar,
                                                            startTime,
                                                            detectorParams.isProd == Boolean.TRUE));
                    }
                    break;
                default:
                    configureEventDetector(sensors, detectorParams, null);
                    break;
            }
        }

        // Receivers are registered only after the list has been rebuilt, so the first broadcast
        // already reaches every new detector.
        register(intentRegistrar, new IntentFilter("com.gallevo.sdk.Motion"));
        register(intentRegistrar, new IntentFilter("com.gallevo.sdk.GPS"));
        register(intentRegistrar, new IntentFilter("com.gallevo.sdk.PhoneTap"));
        GallevoLogger.log(TAG, "startEventDetection", "Started Event Detection");
    }

    /**
     * Order matters here. Each detector gets onTick with the stop timestamp before the list is
     * cleared. HardBrakeDetector, for example, evaluates its pending segment and window on a tick,
     * so events near the end of a trip can still be emitted.
     */
    public void stopEventDetection(long timestamp) {
        for (BaseDetector detector : detectors) {
            detector.onTick(timestamp);
        }
        // Unlike the start methods, this clears speeding and non-speeding detectors alike.
        detectors.clear();

        unregister(intentRegistrar);
        detectorController.disableAllEventDetectors();

        if (collisionMotionManager != null) {
            // The detectors, receivers and native detectors are already shut down at this point,
            // so returning early here skips only the motion stop.
            if (!collisionMotionManager.started) {
                GallevoLogger.log("CollisionMotionManager", "stopMotionUpdates",
                        "Cannot stop, Accident motion manager not started.");
                return;
            }
            collisionMotionManager.motionSensor.stop();
            // Clearing started means a second stop takes the early return above.
            collisionMotionManager.started = false;
            GallevoLogger.log("CollisionMotionManager", "stopMotionUpdates",
                    "Stopped motion updates for accident detection");
        }
    }

    /**
     * Reports what the device could support, computed from sensors each time, not which detectors
     * are configured or running.
     */
    public static Map<GallevoEventType, Boolean> getEnabledEvents(Context context) {
        Map<GallevoEventType, Boolean> enabledEvents = new HashMap<>();
        DeviceSensors sensors = DeviceSensors.detect(context);
        // Speeding needs only GPS here, the same check startSpeedingDetection makes.
        enabledEvents.put(GallevoEventType.SPEEDING, sensors.isAvailable("gps"));
        enabledEvents.put(GallevoEventType.PHONE_HANDLING, PhoneUseDetector.hasRequiredSensors(sensors));
        enabledEvents.put(GallevoEventType.HARD_BRAKE, HardBrakeDetector.isAvailable(sensors));
        enabledEvents.put(GallevoEventType.AGGRESSIVE_ACCELERATION,
                          EventUtils.isSupportedOnDevice(EventType.AggressiveAcceleration,
                                                         sensors,
                                                         context));
        // Collision checks for an accelerometer directly instead of asking isSupportedOnDevice for
        // the Accident type.
        enabledEvents.put(GallevoEventType.COLLISION, EventUtils.hasAccelerometer(context));
        enabledEvents.put(GallevoEventType.HARD_TURN,
                          EventUtils.isSupportedOnDevice(EventType.HardTurn, sensors,
                                                         context));
        enabledEvents.put(GallevoEventType.PHONE_SCREEN_INTERACTION, PhoneScreenTapDetector.isSupportedOnDevice(context));
        return enabledEvents;
    }

    /**
     * get the intent action key to broadcast event of given eventType
     */
    public static String getEventIntentAction(EventType eventType) {
        // EventType.HardBrake gives "com.gallevo.sdk.HardBrake".
        return "com.gallevo.sdk." + eventType.name();
    }
}
