/*
 * Holds the SDK's live state behind the GallevoImpl2 singleton: the preference-backed settings
 * store, the per-driver data store, the callback and system-state monitors, the trip manager, and
 * the lazily built activity and no-power location managers. The constructor wires these together,
 * startServices schedules the recurring jobs and calls restartTracking, and ensureAutoDetection
 * picks which detectors to start from the configured trip start mode. Manual drives go through
 * startDriveImpl and stopManualDriveImpl, which create or stop the trip manager through
 * requestTrip and stopTrip. teardownImpl releases each resource and clears the singleton, so the
 * next instance starts fresh. Several methods block the calling thread on a shared lock object
 * until another thread notifies it or the wait is interrupted.
 */
package com.gallevo.sdk.config;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.gallevo.sdk.ActiveDriveInfo;
import com.gallevo.sdk.LocationPoint;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoDriverAttributes;
import com.gallevo.sdk.GallevoErrorCode;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.InsurancePeriodEvent;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;
import com.gallevo.sdk.services.GallevoJobService;
import com.gallevo.sdk.services.GallevoService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Class that contains the business logic for the {@link com.gallevo.sdk.Gallevo} singleton.
 */
public final class GallevoImpl extends GallevoImpl2 {

    /**
     * Set drive detection mode.
     *
     * @param context appContext.
     * @param gallevoDriveDetectionMode drive detection mode.
     * @return operation result indication success.
     */
    @Override
    public final GallevoOperationResult setDriveDetectionModeImpl(Context context,
                                                GallevoDriveDetectionMode gallevoDriveDetectionMode) {
        GallevoConfiguration gallevoConfiguration = settingsStore.getConfiguration();
        GallevoLogger.debug("ProdGallevoImpl", "setGallevoDriveDetectionMode", "Setting driveDetectionMode to %s",
                new Object[]{gallevoDriveDetectionMode.name()});
        gallevoConfiguration.setDriveDetectionMode(gallevoDriveDetectionMode);
        // The new mode is saved before ensureAutoDetection runs, because that method starts
        // detectors only when the stored mode reads AUTO_ON.
        GallevoSharedPreferences.getInstance(context).setConfiguration(gallevoConfiguration);
        Intent intent = new Intent();
        intent.setAction("com.gallevo.sdk.DriveDetectionMode");
        intent.putExtra("DRIVE_DETECTION_MODE_EXTRA_KEY", gallevoDriveDetectionMode);
        BroadcastHelper.getInstance(context).sendBroadcast(intent);
        // AUTO_ON starts whichever detectors the configured trip start mode calls for. Any other
        // mode stops both the activity recognition manager and the no-power location manager, and
        // the getters build these managers first if they do not exist yet.
        if (gallevoDriveDetectionMode == GallevoDriveDetectionMode.AUTO_ON) {
            ensureAutoDetection();
        } else {
            getUserActivityManager().stop();
            getPowerLocationManager().stop();
        }
        return GallevoOperationResult.createSuccess();
    }

    /**
     * Sets driver attributes.
     *
     * @param driverAttributes driver attributes.
     */
    @VisibleForTesting
    @Override
    public final void setDriverAttributes(GallevoDriverAttributes driverAttributes) {
        // Saves the new attributes, then reruns startWithConfiguration with the application id
        // decoded from the stored SDK key, so a changed driver record is written to the data
        // store.
        GallevoConfiguration config = settingsStore.getConfiguration();
        GallevoLogger.debug("ProdGallevoImpl", "setDriveAttributes", "Setting the driver attributes to " + driverAttributes.getJsonForUpload(),
                new Object[0]);
        config.setDriverAttributes(driverAttributes);
        settingsStore.setConfiguration(config);
        SdkKey sdkKey = SdkKeyCodec.decodeSdkKey(settingsStore.getSdkConfig().sdkKey);
        // startWithConfiguration compares a key derived from its inputs with the last saved key,
        // so the driver record is saved again only when the new attributes change that key.
        GallevoImpl2.getInstance().startWithConfiguration(sdkKey.applicationId, config,
                PublicApiUtils.getAndroidId(appContext), DeviceSensors.detect(appContext));
    }

    /**
     * Empty override: this implementation keeps no session id.
     */
    @Override protected final void setSessionId(String sessionId) {
    }

    @Override protected final void startWithConfiguration(String applicationId,
                                                          GallevoConfiguration config,
                                                          String installationId,
                                                          DeviceSensors deviceSensors) {
        String storedDriverKey = settingsStore.getLastSavedDriverKey();
        // The key XORs the hash codes of the application id, installation id, driver id, driver
        // attributes and device sensors, and keeps the result as a decimal string. For example,
        // hashes 5, 3, 0, 0 and 0 give 5 ^ 3 = 6, stored as "6". A changed attribute hash changes
        // the key and triggers a new save.
        String driverKey = String.valueOf(applicationId.hashCode() ^ installationId.hashCode()
                ^ config.getDriverId().hashCode() ^ config.getDriverAttributes().hashCode()
                ^ deviceSensors.hashCode());
        if (!driverKey.equals(storedDriverKey)) {
            Driver driver = new Driver();
            driver.applicationId = applicationId;
            driver.installationId = installationId;
            driver.timestamp = Clock.getTimestamp();
            driver.userId = config.getDriverId();
            GallevoDriverAttributes driverAttr = config.getDriverAttributes();
            if (driverAttr != null) {
                driver.groupId = driverAttr.getGroup();
                driver.attributes = driverAttr.getJsonForUpload();
            }
            driver.deviceInfo = deviceSensors.toJson();
            GallevoLogger.debug("ProdGallevoImpl", "saveDriverToDatastore", "Saving driver point", new Object[0]);
            // The driver is flushed right after it is saved, and the key is stored only
            // afterwards. If the save throws, the old key stays in place and the next call tries
            // again.
            dataStore.save(driver);
            dataStore.flush();
            settingsStore.setLastSavedDriverKey(driverKey);
        }
    }

    /**
     * Stops the insurance period.
     */
    @Override protected final GallevoOperationResult stopDriveTracking() {
        // Writes an End event for the current insurance period, if there is one, and flushes it.
        // The stored period is then cleared in every case, so a second call finds nothing to end.
        DrivePeriod currentPeriod = settingsStore.getInsurancePeriod();
        if (currentPeriod != null) {
            GallevoLogger.debug("ProdGallevoImpl", "stopAndSaveInsurancePeriod", "Stopping insurance period with id : " + currentPeriod.name(),
                    new Object[0]);
            dataStore.save(new InsurancePeriodEvent(currentPeriod, Clock.getTimestamp(), InsurancePeriodEventType.End));
            dataStore.flush();
        }
        settingsStore.setInsurancePeriod(null);
        GallevoLogger.debug("ProdGallevoImpl", "stopAndSaveInsurancePeriod", "Stopped insurance period", new Object[0]);
        return GallevoOperationResult.createSuccess();
    }

    @Override protected final GallevoOperationResult startDriveImpl(Context context, String trackingId) {
        // Must be called on the looper thread checked by ThreadAsserts, because tripManager and
        // the stored tracking id are read and changed here without locks.
        ThreadAsserts.assertOnLooperThread();

        // The checks run in this order: setup, then a null or empty id, then disallowed
        // characters. Each failure is logged and returned before any trip state is touched.
        if (!GallevoImpl2.isSdkSetUp(context)) {
            GallevoOperationResult result = GallevoOperationResult.createError(GallevoErrorCode.SDK_NOT_SETUP,
                    "Cannot call startDrive before setup.");
            PublicApiUtils.logOperationFailure(result);
            return result;
        }
        if (trackingId == null || "".equals(trackingId)) {
            GallevoOperationResult result = GallevoOperationResult.createError(GallevoErrorCode.INVALID_TRACKING_ID,
                    "Tracking id of a drive cannot be null or empty.");
            PublicApiUtils.logOperationFailure(result);
            return result;
        }
        if (!PublicApiUtils.isValidInputParameter(trackingId)) {
            GallevoOperationResult result = GallevoOperationResult.createError(GallevoErrorCode.INVALID_TRACKING_ID,
                    "Not a valid tracking id. Please look at Gallevo.isValidInputParameter(String) for list of disallowed characters in tracking id.");
            PublicApiUtils.logOperationFailure(result);
            return result;
        }
        // Ids are cut to at most 64 characters, so a 70-character id keeps its first 64 characters
        // and a 10-character id is kept whole. The cut id is the one that is compared, passed on
        // and stored.
        String actualTrackingId = trackingId.substring(0, Math.min(trackingId.length(), 64));
        String currentDrivePeriodId = settingsStore.getTrackingId();
        // Starting a drive with a different id ends the current manual drive first. Starting again
        // with the same id skips this step and calls startManualDrive on the existing manager.
        if (currentDrivePeriodId != null && !currentDrivePeriodId.equals(actualTrackingId)) {
            // Stop the old previous drive period if any.
            stopManualDriveImpl(context);
        }
        // The field is read into a local. When a manager already exists, only its manual drive id
        // is switched, and no new trip is requested.
        TripManager tripManager = this.tripManager;
        if (tripManager == null) {
            DetectionState detectionState = DetectionState.MANUAL_DRIVE;
            TripStartReason tripStartReason = TripStartReason.Manual;
            // requestTrip creates the trip manager through startTrip. State 2 is passed on
            // to the trip service before the manager is built.
            requestTrip(2, detectionState, actualTrackingId, new ActivityHistory(tripStartReason));
            tripManager = this.tripManager;
            if (tripManager == null) {
                requestTrip(2, detectionState, actualTrackingId, new ActivityHistory(tripStartReason));
            } else {
                tripManager.startManualDrive(actualTrackingId);
            }
        } else {
            tripManager.startManualDrive(actualTrackingId);
        }

        // The id is stored only after the trip has started, so stopManualDriveImpl and later calls
        // with another id can see which drive is active.
        settingsStore.setTrackingId(actualTrackingId);
        GallevoLogger.debug("ProdGallevoImpl", "startDrive", "Starting drive with tracking id : " + actualTrackingId,
                new Object[0]);
        return GallevoOperationResult.createSuccess();
    }

    /**
     * Tears down the Gallevo SDK.
     *
     * @return operation result to indicate success.
     */
    @Override
    public final GallevoOperationResult teardownImpl(Context context) {
        // When setup was never completed or teardown has already run, this only logs. Otherwise it
        // releases resources in a fixed order. Both paths return success.
        if (!GallevoSharedPreferences.getInstance(context).isSdkSetupInternally()) {
            GallevoLogger.debug("ProdGallevoImpl", "teardown", "Calling teardown: SDK not setup or already torn down.",
                    new Object[0]);
        } else {
            GallevoLogger.info("ProdGallevoImpl", "teardown", "SDK teardown");
            GallevoLogger.debug("ProdGallevoImpl", "teardownInternal", "Calling teardownInternal", new Object[0]);
            if (!GallevoSharedPreferences.getInstance(context).isSdkSetupInternally()) {
                GallevoLogger.debug("ProdGallevoImpl", "teardownInternal", "Calling teardownInternal: SDK not setup or already torn down.",
                        new Object[0]);
            } else {
                // Connect synchronously so that the activity updates can be removed.
                UserActivityManager userActivityManager = getUserActivityManager();
                // Activity updates are removed through the Google API client. The client is built
                // if it is missing, and blockingConnect is called when there is no client or
                // updates are not marked active. That call blocks the current thread until the
                // connection finishes.
                GoogleApiClient apiClient = userActivityManager.googleApiClient;
                if (apiClient == null || !userActivityManager.activityUpdatesActive) {
                    if (apiClient == null) {
                        userActivityManager.googleApiClient = new GoogleApiClient.Builder(userActivityManager.appContext)
                                .addApi(ActivityRecognition.API).build();
                    }
                    GallevoLogger.debug("UserActivityManager", "teardownActivityUpdates", "Blocking connect for Activity Updates",
                            new Object[0]);
                    userActivityManager.googleApiClient.blockingConnect();
                }
                userActivityManager.stopActivityUpdates();
                // Nulling the managers after stopping them makes getUserActivityManager and
                // getPowerLocationManager build new ones if they are used again.
                activityManager = null;
                getPowerLocationManager().tearDown();
                powerLocationManager = null;

                // Destroy current trip manager if there is one.
                if (tripManager != null) {
                    // The trip manager is destroyed rather than stopped. State 3 is then sent to
                    // the trip service, which is the same state stopTrip sends after ending a
                    // trip.
                    tripManager.destroy();
                    tripManager = null;
                }

                ServiceStarter.startTripService(appContext, 3);

                // Ends any insurance period and writes its End event while the data store is still
                // open, because the store is flushed and closed further down.
                stopDriveTracking();
                metricGeneratorManager.unregister(BroadcastHelper.getInstance(metricGeneratorManager.context));
                JobScheduler jobScheduler = JobScheduler.getInstance(context);
                // cancelAll cancels the jobs of every job type, and the lame-duck job, which has
                // a tag of its own, is cancelled next, so no job survives teardown.
                jobScheduler.cancelAll();
                jobScheduler.cancelJobs("gallevo_lame_duck");
                GallevoJobService.cancelAllTasks();
                systemStateMonitor = null;

                // The callback task is cancelled with interruption, and the executor is shut down
                // and given up to five seconds to finish, all before the data store is closed. An
                // interrupt during that wait is ignored and teardown carries on.
                AsyncTask task = callbackManager.task;
                if (task != null) {
                    task.cancel(true);
                    callbackManager.task = null;
                }
                if (executor != null) {
                    executor.shutdownNow();
                    try {
                        executor.awaitTermination(5L, TimeUnit.SECONDS);
                    } catch (InterruptedException ie) {
                        // ignore
                    }
                    executor = null;
                }
                callbackManager = null;

                // DataStore.clear runs after close, and the field is nulled, so getDataStore
                // returns null on this object from then on.
                if (dataStore != null) {
                    dataStore.flush();
                    dataStore.close();
                    DataStore.clear();
                    dataStore = null;
                }
                // The setup alarm is cancelled using the intent from getSetupIntent. Both setup
                // flags are then cleared, so a repeated teardown takes the logging-only branch at
                // the top.
                AlarmManager alarmManager = SetupAlarmManager.getAlarmManager(appContext);
                GallevoLogger.debug("SetupAlarmManager", "unsetAlarm", "Stopping setupAlarm", new Object[0]);
                alarmManager.cancel(SetupAlarmManager.getSetupIntent(appContext));
                GallevoSharedPreferences.getInstance(context).setSdkSetupExternally(false);
                GallevoSharedPreferences.getInstance(context).setSdkSetupInternally(false);
                GallevoSharedPreferences.clearCache();
            }
            TripController.getInstance().clearNotification(context);
            Intent gallevoService = new Intent(context, GallevoService.class);
            context.stopService(gallevoService);
            // This runs on both branches. Dropping the singleton makes the next
            // getOrCreateInstance build a new GallevoImpl.
            settingsStore.clear();
            LogBuffers.clearWriters();
            GallevoLogger.info("ProdGallevoImpl", "teardown", "Gallevo is torn down.");
            GallevoImpl2.instance = null;
        }
        return GallevoOperationResult.createSuccess();
    }

    @Override protected final GallevoOperationResult stopManualDriveImpl(Context context) {
        // Uses the same thread rule and setup check as startDriveImpl. A drive counts as active
        // only when a non-empty tracking id is stored and a trip manager exists; otherwise
        // NO_MANUAL_DRIVE is returned.
        ThreadAsserts.assertOnLooperThread();

        if (!GallevoImpl2.isSdkSetUp(context)) {
            GallevoOperationResult result = GallevoOperationResult.createError(GallevoErrorCode.SDK_NOT_SETUP,
                    "Cannot call stopManualDrive before setup.");
            PublicApiUtils.logOperationFailure(result);
            return result;
        }
        String trackingId = settingsStore.getTrackingId();
        if (trackingId == null || "".equals(trackingId) || tripManager == null) {
            GallevoOperationResult result = GallevoOperationResult.createError(GallevoErrorCode.NO_MANUAL_DRIVE,
                    "No active drive present. stopManualDrive() ignored.");
            PublicApiUtils.logOperationFailure(result);
            return result;
        }
        // The manager is told to stop the manual drive before stopTrip stops it, nulls the field
        // and refreshes the activity mode. The tracking id is cleared last.
        tripManager.stopManualDrive();
        stopTrip();
        GallevoLogger.debug("ProdGallevoImpl", "stopManualDrive", "Stopped manual drive", new Object[0]);
        settingsStore.setTrackingId(null);
        return GallevoOperationResult.createSuccess();
    }

    /**
     * Built lazily by getUserActivityManager and nulled at teardown.
     */
    private UserActivityManager activityManager;
    /**
     * Built lazily by getPowerLocationManager and nulled at teardown.
     */
    private NoPowerLocationUpdateManager powerLocationManager;
    /**
     * Set by startTrip and nulled by stopTrip and teardown. A non-null value is what
     * stopManualDriveImpl and ResetConnectionsTask treat as a running trip.
     */
    private TripManager tripManager;
    private final MetricGeneratorManager metricGeneratorManager;
    private EventJsonBuilder eventJsonBuilder;
    private GallevoSharedPreferences settingsStore;
    private Context appContext;
    private DataStore dataStore;
    private SystemStateMonitor systemStateMonitor;
    private ScheduledExecutorService executor;
    private CallbackManager callbackManager;
    private JobScheduler jobScheduler;

    /**
     * Written by setCurrentTrip and read from any thread by getActiveDriveInfo and getCurrentTrip.
     */
    private ActiveDriveHolder currentTrip = null;

    /**
     * Runs on the looper thread, and the order of steps matters. The settings store must exist
     * before the driver's data store is opened. The data store must exist before the event JSON
     * builder that the callback manager receives. The callback manager must exist before the
     * system state monitor.
     */
    private GallevoImpl(Context context) {
        ThreadAsserts.assertOnLooperThread();
        NativeLoader.initialize(context);
        appContext = context.getApplicationContext();
        settingsStore = GallevoSharedPreferences.getInstance(appContext);
        dataStore = DataStore.forDriver(appContext, settingsStore.getDriverId());
        callbackManager = new CallbackManager(settingsStore, getEventJsonBuilder(), getExecutor());
        systemStateMonitor = new SystemStateMonitor(context, settingsStore, callbackManager);
        metricGeneratorManager = new MetricGeneratorManager(appContext, dataStore);
    }

    @Nullable
    static synchronized GallevoImpl2 create(Context context) {
        return new GallevoImpl(context);
    }

    @Override
    @NonNull
    public final GallevoSharedPreferences getAccountStore() { return settingsStore; }

    @Override
    public final void startServices() {
        if (jobScheduler == null) {
            jobScheduler = JobScheduler.getInstance(appContext);
        }
        jobScheduler.schedule(JobScheduler.JobType.UPLOAD, false);
        jobScheduler.schedule(JobScheduler.JobType.CLEANUP, false);
        jobScheduler.schedule(JobScheduler.JobType.KILL_SWITCH_POLLER, false);
        jobScheduler.schedule(JobScheduler.JobType.RESET_CONNECTIONS, false);
        LameDuckCleanUpTask.scheduleLameDuck(jobScheduler, getOtherDriverIds(settingsStore.getDriverId()));
        restartTracking();
    }

    /**
     * Below Oreo the GallevoService is started and this thread blocks on setupLock until it is
     * notified. An interrupt ends the wait early.
     */
    @Override
    final void restartTracking() {
        // Auto-detection starts first and may itself block. On Oreo and later, GallevoService is
        // not started and the notification is not updated here. Callbacks are then notified and
        // the setup alarm is set.
        ensureAutoDetection();
        if (!CompatUtils.isOreoOrLater()) {
            synchronized(setupLock) {
                ServiceStarter.startGallevoService(appContext);
                try {
                    setupLock.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
            TripController.getInstance().updateNotification(appContext);
        }
        callbackManager.notifyChanged(appContext, null);
        SetupAlarmManager.setAlarm(appContext);
    }

    private void ensureAutoDetection() {
        // Setup pending intents for auto detection.
        if (settingsStore.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON) {
            TripStartDetectionModeAndroid detectionMode = SdkConfigSerializer.getTripStartDetectionMode(settingsStore.getSdkConfig().tripDetection);
            switch (detectionMode) {
                case FallbackNoPowerLocation:
                    startActivityRecognition();
                    startPowerLocationFallback();
                    break;
                case Default:
                    startActivityRecognition();
                    break;
                case NoGoogleActivityRecognitionMode:
                    startHighPowerReadyDrive();
                    break;
            }
        }
    }

    /**
     * Blocks on activityUpdatesLock only when start() returns true, which relies on a later notify to
     * resume this thread.
     */
    private void startActivityRecognition() {
        synchronized(activityUpdatesLock) {
            // start() is called while holding activityUpdatesLock. wait() releases that lock, so
            // another thread can take it and notify.
            if (getUserActivityManager().start()) {
                try {
                    activityUpdatesLock.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
    }

    @Override
    public final void startPowerLocationFallback() {
        // Runs only in AUTO_ON with the FallbackNoPowerLocation start mode. It blocks on
        // locationUpdatesLock when the manager reports it has started.
        if (settingsStore.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON &&
                SdkConfigSerializer.getTripStartDetectionMode(settingsStore.getSdkConfig().tripDetection) ==
                        TripStartDetectionModeAndroid.FallbackNoPowerLocation) {
            synchronized (locationUpdatesLock) {
                if (getPowerLocationManager().start()) {
                    try {
                        locationUpdatesLock.wait();
                    } catch (InterruptedException ie) {
                        // ignore
                    }
                }
            }
        }
    }

    @Override
    public final List<String> getOtherDriverIds(String driverId) {
        // Maps each database name of the app to a driver id and keeps the non-empty ids that
        // differ from the given one. For example, databases mapping to ids a and b with driverId a
        // give the list [b]. A database list of length 0 gives an empty list.
        String[] databaseList = appContext.databaseList();
        if(databaseList.length > 0) {
            List<String> driverIds = new ArrayList<>(databaseList.length - 1);
            for(String database : databaseList) {
                String dbDriverId = DataStore.driverIdFromDatabaseName(database);
                if(!"".equals(dbDriverId) && !driverId.equals(dbDriverId)) {
                    driverIds.add(dbDriverId);
                }
            }
            return driverIds;
        } else
            return Collections.emptyList();
    }

    @Override
    protected final GallevoOperationResult addEventFeedbackImpl(EventFeedback feedback) {
        // Records the feedback time in settings, then saves and flushes the feedback at once.
        settingsStore.setFeedbackTimestamp(feedback.timestamp);
        GallevoLogger.debug("CentralDataStore", "saveFeedback", "Saving feedback: " + feedback.toString(), new Object[0]);
        dataStore.save(feedback);
        dataStore.flush();
        return GallevoOperationResult.createSuccess();
    }

    @Override
    protected final GallevoOperationResult addTripFeedbackImpl(TripFeedback feedback) {
        // Follows the same steps as event feedback: timestamp first, then save and flush.
        settingsStore.setFeedbackTimestamp(feedback.timestamp);
        GallevoLogger.debug("CentralDataStore", "saveFeedback", "Saving feedback: " + feedback.toString(), new Object[0]);
        dataStore.save(feedback);
        dataStore.flush();
        return GallevoOperationResult.createSuccess();
    }

    @Override protected final GallevoOperationResult triggerMockAccidentImpl(Context context,
                                                                              GallevoAccidentConfidence confidence) {
        // The checks run in this order: setup, then an active drive, then a current location. Each
        // failure is logged and returned as an error.
        GallevoOperationResult status = null;
        ActiveDriveInfo activeDriveInfo = null;
        if (!GallevoImpl2.isSdkSetUp(context)) {
            status = GallevoOperationResult.createError(GallevoErrorCode.SDK_NOT_SETUP,
                    "Cannot trigger mock accident before setup.");
        } else {
            activeDriveInfo = getActiveDriveInfo();
            if (activeDriveInfo == null) {
                status = GallevoOperationResult.createError(GallevoErrorCode.MOCK_ACCIDENT_ERROR,
                        "No trip in progress.");
            }
        }
        if (null != status) {
            PublicApiUtils.logOperationFailure(status);
            return status;
        }
        // The mock accident uses the latest location of the active drive and the current clock
        // time. A new CollisionEventHandler handles it, together with the drive's start time.
        LocationPoint currentPoint = activeDriveInfo.currentLocation;
        if(null == currentPoint) {
            status = GallevoOperationResult.createError(GallevoErrorCode.MOCK_ACCIDENT_ERROR,
                    "No GPS points found. Ensure that High accuracy mode is enabled in "
                            + "Location Settings on this device.");
            PublicApiUtils.logOperationFailure(status);
        } else {
            long timestamp = Clock.getTimestamp();
            CollisionEventHandler handler = new CollisionEventHandler(dataStore, appContext);
            handler.handleEvent(
                    EventUtils.createMockAccident(timestamp, confidence, currentPoint),
                    activeDriveInfo.startTimeMillis);
            status = GallevoOperationResult.createSuccess();
        }
        return status;
    }

    @Override
    @AnyThread
    public final ActiveDriveInfo getActiveDriveInfo() {
        // The field is read once into a local so a concurrent setCurrentTrip cannot turn it null
        // between the check and the read.
        ActiveDriveHolder currentTrip = this.currentTrip;
        if (currentTrip == null) {
            return null;
        }
        return currentTrip.activeDrive;
    }

    @Override
    @AnyThread
    public final ActiveDriveHolder getCurrentTrip() { return currentTrip; }

    @Override
    public final void setCurrentTrip(ActiveDriveHolder currentTrip) {
        // Passing null makes getActiveDriveInfo return null from then on.
        this.currentTrip = currentTrip;
    }

    @Override
    @AnyThread
    @NonNull
    public final ScheduledExecutorService getExecutor() {
        // Created on first use with threads named from the given prefix plus a running count.
        // Teardown shuts it down and nulls it, so the next call makes a new one.
        if (executor == null)
            executor = new GallevoScheduledExecutor(new NamedThreadFactory("ZDExecService1"));
        return executor;
    }

    @Override
    public final EventJsonBuilder getEventJsonBuilder() {
        // Built once, on first use, from the data store's debug store, so dataStore must already
        // be set at that point.
        if (eventJsonBuilder == null)
            eventJsonBuilder = new EventJsonBuilder(dataStore.debugStore, settingsStore);
        return eventJsonBuilder;
    }

    @Override
    @NonNull
    final UserActivityManager getUserActivityManager() {
        // Built on first call through MotionManagerFactory. Teardown nulls the field, so a call
        // after teardown builds a fresh manager.
        if (activityManager == null)
            activityManager = MotionManagerFactory.createUserActivityManager(appContext);


        return activityManager;
    }


    @Override
    @NonNull
    final NoPowerLocationUpdateManager getPowerLocationManager() {

        // Built lazily in the same way as the activity manager and rebuilt after teardown.
        if (powerLocationManager == null)
            powerLocationManager = MotionManagerFactory.createNoPowerLocationManager(appContext);


        return powerLocationManager;
    }

    @Override
    @AnyThread
    @Nullable
    public final DataStore getDataStore() {
        return dataStore;
    }

    @Override
    @NonNull
    public final SystemStateMonitor getSystemStateMonitor() { return systemStateMonitor; }

    @Override
    @NonNull
    public final CallbackManager getCallbackManager() { return callbackManager; }

    @Override
    @Nullable
    public final TripManager getTripManager() { return tripManager; }

    @Override
    public final void setNotificationState(Context context, int state) {
        // Sends the state to the trip service while holding stateLock, then waits on it. This
        // thread stays blocked until another thread notifies stateLock or interrupts the wait.
        // wait() releases stateLock, which lets the notifying side enter it.
        synchronized (stateLock) {
            ServiceStarter.startTripService(context, state);
            try {
                stateLock.wait();
            } catch (InterruptedException ie) {
                // ignore
            }
        }
    }

    /**
     * Builds a new trip manager with the current drive detection mode, the shared data store, the
     * state monitor and the executor. It then resumes the trip from the given detection state,
     * tracking id and activity history.
     */
    private void startTrip(DetectionState detectionState, String trackingId, ActivityHistory history) {
        GallevoDriveDetectionMode driveDetectionMode = settingsStore.getDriveDetectionMode();
        tripManager = new TripManager(appContext, driveDetectionMode, dataStore, systemStateMonitor, getExecutor());
        tripManager.resumePartialTrip(detectionState, trackingId, history);
    }

    @Override
    public final void requestTrip(int state, DetectionState detectionState, String trackingId, ActivityHistory history) {
        // The notification state is always sent, but a trip is built only when no manager exists,
        // so a repeated request keeps the running trip. The states used in this class are 2 for a
        // manual drive, 4 for a high-power ready-for-drive trip, and 3 once a trip ends or at
        // teardown.
        setNotificationState(appContext, state);
        if (tripManager == null) {
            startTrip(detectionState, trackingId, history);
        }
        TripController.getInstance().updateNotification(appContext);
    }

    @Override
    public final void stopTrip() {
        // Stops and drops the manager, updates the notification and sends state 3 to the trip
        // service. refreshActivityMode may then request a new ready-for-drive trip straight away
        // in no-activity-recognition mode.
        if (tripManager != null) {
            tripManager.stop();
            tripManager = null;
        }
        TripController.getInstance().updateNotification(appContext);
        ServiceStarter.startTripService(appContext, 3);
        refreshActivityMode();
    }

    @Override
    public final void refreshActivityMode() {
        // Acts only in NoGoogleActivityRecognitionMode with AUTO_ON. In that case a
        // ready-for-drive trip is requested, and requestTrip builds a manager only if none exists.
        if (isNoActivityRecognitionMode()) {
            startHighPowerReadyDrive();
        }
    }

    @Override
    public final void resumeTrip() {
        // With no manager, this requests a new ready-for-drive trip. With a manager, it stops and
        // then restarts that manager's location updates.
        if (isNoActivityRecognitionMode()) {
            TripManager m = tripManager;
            if (m == null) {
                refreshActivityMode();
            } else {
                m.stopLocationUpdates();
                tripManager.startLocationUpdates();
            }
        }
    }

    @Override
    public final Context getAppContext() {
        return appContext;
    }

    private boolean isNoActivityRecognitionMode() {
        // True only when the trip start mode is NoGoogleActivityRecognitionMode and the drive
        // detection mode is AUTO_ON; either condition alone gives false.
        TripStartDetectionModeAndroid startDetectionMode = SdkConfigSerializer.getTripStartDetectionMode(settingsStore.getSdkConfig().tripDetection);
        GallevoDriveDetectionMode driveDetectionMode = settingsStore.getDriveDetectionMode();
        return startDetectionMode == TripStartDetectionModeAndroid.NoGoogleActivityRecognitionMode &&
                driveDetectionMode == GallevoDriveDetectionMode.AUTO_ON;
    }

    private void startHighPowerReadyDrive() {
        // Uses state 4 and no tracking id, and records NoActivityDisplacement as the start reason.
        requestTrip(4, DetectionState.HIGH_POWER_READY_FOR_DRIVE,
                null, new ActivityHistory(TripStartReason.NoActivityDisplacement));
    }
}
