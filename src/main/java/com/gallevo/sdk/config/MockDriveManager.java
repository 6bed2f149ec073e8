package com.gallevo.sdk.config;

import android.content.Context;

import androidx.annotation.NonNull;

import com.gallevo.sdk.ActiveDriveInfo;
import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoDriverAttributes;
import com.gallevo.sdk.GallevoErrorCode;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Internal class which maps GallevoSDK APIs onto GallevoTesting APIs
 *
 */
public final class MockDriveManager extends GallevoImpl2 {

  private Context appContext;

  public DriveInfo activeDrive;

  public double playbackRate;
  public ArrayList<Long> waypointTimestamps;
  public long startTimestamp;

  /**
   * The GallevoMock class is resolved reflectively, so this returns false instead of failing when
   * that class is absent. Any reflection or preference error also yields false. Both app hooks
   * must already be registered with the mock, and the stored setup must be valid.
   */
  static boolean isSDKSetup(Context context) {
    try {
      Class gallevoTestingClass = Class.forName("com.gallevo.sdk.testing.mockdrive.internal.GallevoMock");
      Method getInstance = gallevoTestingClass.getMethod("getInstance");
      Method getAppBroadcastReceiverMethod = gallevoTestingClass.getMethod("getAppBroadcastReceiver");
      Object appBroadcastReceiver = getAppBroadcastReceiverMethod.invoke(getInstance.invoke(null));
      Method getAppNotificationProviderMethod = gallevoTestingClass.getMethod("getAppNotificationProvider");
      Object appNotificationProvider = getAppNotificationProviderMethod.invoke(getInstance.invoke(null));

      GallevoSharedPreferences config = GallevoSharedPreferences.getInstance(context);

      return appBroadcastReceiver != null &&
             appNotificationProvider != null &&
             config.isSdkSetupExternally() &&
             config.isNotificationProviderValid(context) &&
             config.isAppIntentServiceValid();
    } catch (Exception exception) { }
    return false;
  }

  /**
   * Tracking starts in the reset state, so getActiveDriveInfo returns null until activeDrive is
   * set.
   */
  MockDriveManager(Context context) {
    appContext = context;
    config = GallevoSharedPreferences.getInstance(context);
    resetDriveTracking();
  }

  @Override
  @NonNull
  public GallevoSharedPreferences getAccountStore() {
    return config;
  }

  @Override
  public void startServices() {
    // The reflective calls below reach getAppIntentServiceClass and getNotificationProviderClass.
    // If either fails, the exception aborts the remaining steps, including the detection mode
    // push, with no error reported.
    try {
      Class gallevoTestingClass = Class.forName("com.gallevo.sdk.testing.mockdrive.internal.GallevoMock");
      // Pass the app's receiver and notification provider to the mock
      Method getInstance = gallevoTestingClass.getMethod("getInstance");
      Method setAppBroadcastReceiverMethod = gallevoTestingClass.getMethod("setAppBroadcastReceiver", Class.class);
      setAppBroadcastReceiverMethod.invoke(getInstance.invoke(null), config.getAppIntentServiceClass());
      Method setAppNotificationProviderMethod = gallevoTestingClass.getMethod("setAppNotificationProvider", String.class);
      setAppNotificationProviderMethod.invoke(getInstance.invoke(null), config.getNotificationProviderClass().getName());

      // Apply the configured drive detection mode to the mock
      setDriveDetectionModeImpl(null,
        config.getConfiguration().getGallevoDriveDetectionMode());
    } catch (Exception e) {
     // Do nothing
    }
  }

  @Override
  protected void setSessionId(String sessionId) {
    try {
      Class gallevoTestingClass = Class.forName("com.gallevo.sdk.testing.mockdrive.internal.GallevoMock");
      Method getInstance = gallevoTestingClass.getMethod("getInstance");
      Method setSessionIdMethod = gallevoTestingClass.getMethod("setSessionId", String.class);
      setSessionIdMethod.invoke(getInstance.invoke(null), sessionId);
    } catch (Exception e) {
      // Do nothing
    }
  }

  @Override
  public void resumeTrip() {
    // this operation is not supported by GallevoSDK-testing library
  }

  @Override
  public DataStore getDataStore() {
    // this operation is not supported by GallevoSDK-testing library
    return null;
  }

  @Override
  protected GallevoOperationResult startDriveImpl(Context context, String trackingId) {
    // this operation is not supported by GallevoSDK-testing library
    return GallevoOperationResult.createError(GallevoErrorCode.UNSUPPORTED_OPERATION,
            "Operation not supported by GallevoSDK-testing library");
  }

  @Override
  protected GallevoOperationResult stopManualDriveImpl(Context context){
    // this operation is not supported by GallevoSDK-testing library
    return GallevoOperationResult.createError(GallevoErrorCode.UNSUPPORTED_OPERATION,
            "Operation not supported by GallevoSDK-testing library");
  }

  @Override
  public void setNotificationState(Context context, int state) {
    // this operation is not supported by GallevoSDK-testing library
  }

  @Override
  protected GallevoOperationResult stopDriveTracking() {
    // this operation is not supported by GallevoSDK-testing library
    return GallevoOperationResult.createError(GallevoErrorCode.UNSUPPORTED_OPERATION,
            "Operation not supported by GallevoSDK-testing library");
  }

  @Override
  public void requestTrip(
      int state, DetectionState detectionState, String trackingId, ActivityHistory activityHistory) {
    // this operation is not supported by GallevoSDK-testing library
  }

  @Override
  public EventJsonBuilder getEventJsonBuilder() {
    // this operation is not supported by GallevoSDK-testing library
    return null;
  }

  @Override
  public TripManager getTripManager() {
    // this operation is not supported by GallevoSDK-testing library
    return null;
  }

  @Override
  public CallbackManager getCallbackManager() {
    // A new CallbackManager is built on every call, so callers do not share any state through it.
    return new CallbackManager(config, null, null);
  }

  @Override
  protected GallevoOperationResult triggerMockAccidentImpl(
      Context context, GallevoAccidentConfidence accidentConfidence) {
    // this operation is not supported by GallevoSDK-testing library
    return GallevoOperationResult.createError(GallevoErrorCode.UNSUPPORTED_OPERATION,
            "Operation not supported by GallevoSDK-testing library");
  }

  @Override
  public ScheduledExecutorService getExecutor() {
    // this operation is not supported by GallevoSDK-testing library
    return null;
  }

  /**
   * The preferences are cleared before the shared instance is dropped, so a later setup starts
   * from an empty store.
   */
  @Override
  public GallevoOperationResult teardownImpl(Context context) {
    config.clear();
    instance = null;
    return GallevoOperationResult.createSuccess();
  }

  /**
   * This always reports success, even when the reflective call fails and the mock never receives
   * the mode.
   */
  @Override
  public GallevoOperationResult setDriveDetectionModeImpl(Context context,
                                                           GallevoDriveDetectionMode mode) {
    // this operation is supported by GallevoSDK-testing library
    try {
        Class gallevoTestingClass = Class.forName("com.gallevo.sdk.testing.mockdrive.internal.GallevoMock");
        Method getInstance = gallevoTestingClass.getMethod("getInstance");
        Method setDriveDetectionModeMethod = gallevoTestingClass.getMethod("setDriveDetectionMode", GallevoDriveDetectionMode.class);
        setDriveDetectionModeMethod.invoke(getInstance.invoke(null), mode);
    } catch (Exception e) {
        // Do nothing
    }
    return GallevoOperationResult.createSuccess();
  }

  @Override
  public void setDriverAttributes(GallevoDriverAttributes driverAttributes) {
    // this operation is not supported by GallevoSDK-testing library
  }

  @Override
  public void refreshActivityMode() {
    // this operation is not supported by GallevoSDK-testing library
  }

  @Override
  public List<String> getOtherDriverIds(String driverId) {
    // this operation is not supported by GallevoSDK-testing library
    return null;
  }

  @Override
  public void startPowerLocationFallback() {
    // this operation is not supported by GallevoSDK-testing library
  }

  private GallevoSharedPreferences config;

  @Override
  public ActiveDriveInfo getActiveDriveInfo() {
    if (activeDrive == null) {
      return null;
    }

    // Only the fields below are copied from activeDrive. The mock has no live speed, so
    // averageSpeed stands in for currentSpeed.
    ActiveDriveInfo driveInfo = new ActiveDriveInfo();
    driveInfo.trackingId = activeDrive.trackingId;
    driveInfo.driveId = activeDrive.driveId;
    driveInfo.startTimeMillis = activeDrive.startTimeMillis;
    driveInfo.currentSpeed = activeDrive.averageSpeed;
    driveInfo.sessionId = activeDrive.sessionId;
    driveInfo.currentLocation = null;
    driveInfo.distanceMeters = 0.0;

    // A playbackRate of 0 is the reset state and would divide by zero below. An empty timestamp
    // list would leave no waypoint to pick, so in both cases the location stays null and the
    // distance stays 0. A non-empty list with a null waypoint list still fails.
    if (playbackRate > 0.0 && waypointTimestamps.size() > 0) {
      // simulate drive

      long timestampInMillis = Clock.getTimestamp();
      // elapsed wall clock time scaled to drive time by the playback rate
      double driveTimeInMillis =  (timestampInMillis - startTimestamp) / playbackRate;
      // Arrays.binarySearch(Object[], key) compares the boxed Long elements with the long key
      // autoboxed, so both sides must be Long.
      Object[] arr = this.waypointTimestamps.toArray();
      // binarySearch returns the match index, or -(insertionPoint) - 1 when the drive time falls
      // between waypoints. It relies on waypointTimestamps being sorted ascending and on each
      // waypoint index matching the same index in activeDrive.waypoints.
      int index =
          Arrays.binarySearch(arr, activeDrive.startTimeMillis + (long)driveTimeInMillis);

      // var decidePosition contains the final index at which we will decide
      // the drive information to be filled
      int decidePosition = index;
      // A miss decodes to the insertion point, which is the first waypoint later than the current
      // drive time. For example, a result of -4 gives insertion point 3.
      if (decidePosition < 0) {
        decidePosition = decidePosition + 1;
        decidePosition *= -1;
      }
      // A drive time past the last waypoint yields an insertion point equal to size(). This step
      // clamps it to the last waypoint so the get() below stays in range.
      if (decidePosition == waypointTimestamps.size()) {
        --decidePosition;
      }
      driveInfo.currentLocation = activeDrive.waypoints.get(decidePosition).location;

      // update distance travelled
      double proportionalDistance = (1.0 * decidePosition) / waypointTimestamps.size();
      driveInfo.distanceMeters = proportionalDistance * activeDrive.distanceMeters;
    }

    return driveInfo;
  }

  @Override
  public UserActivityManager getUserActivityManager() {
    // this operation is not supported by GallevoSDK-testing library
    return null;
  }

  @Override
  public NoPowerLocationUpdateManager getPowerLocationManager() {
    // this operation is not supported by GallevoSDK-testing library
    return null;
  }

  @Override
  protected void startWithConfiguration(
      String applicationId, GallevoConfiguration configuration, String installationId, DeviceSensors deviceSensors) {
    // do nothing
  }

  @Override
  void restartTracking() {
  }

  @Override
  public ActiveDriveHolder getCurrentTrip() {
    // this operation is not supported by GallevoSDK-testing library
    return null;
  }

  @Override
  public void stopTrip() {
    // this operation is not supported by GallevoSDK-testing library
  }

  @Override
  public void setCurrentTrip(ActiveDriveHolder activeDriveHolder) {
    // this operation is not supported by GallevoSDK-testing library
  }

  @Override
  protected GallevoOperationResult addEventFeedbackImpl(EventFeedback eventFeedback){
    // this operation is not supported by GallevoSDK-testing library
    return GallevoOperationResult.createError(GallevoErrorCode.UNSUPPORTED_OPERATION,
            "Operation not supported by GallevoSDK-testing library");
  }

  @Override
  protected GallevoOperationResult addTripFeedbackImpl(TripFeedback feedback) {
    // this operation is not supported by GallevoSDK-testing library
    return GallevoOperationResult.createError(GallevoErrorCode.UNSUPPORTED_OPERATION,
            "Operation not supported by GallevoSDK-testing library");
  }

  @Override
  public SystemStateMonitor getSystemStateMonitor() {
    // this operation is not supported by GallevoSDK-testing library
    return null;
  }

  @Override
  public Context getAppContext() {
    return appContext;
  }

  /**
   * This requires activeDrive to be non-null and to have a non-null score, or it throws a
   * NullPointerException. The events and waypoints lists are shared by reference with activeDrive,
   * not copied. trackingId is always cleared, and sessionId comes from the stored preferences, not
   * from activeDrive.
   */
  public void fillDriveInfo(DriveInfo drive) {
    drive.trackingId = null;
    drive.sessionId = config.getSessionId();
    drive.averageSpeed = activeDrive.averageSpeed;
    drive.distanceMeters = activeDrive.distanceMeters;
    drive.driveId = activeDrive.driveId;
    drive.driveType = activeDrive.driveType;
    drive.endTimeMillis = activeDrive.endTimeMillis;
    drive.maxSpeed = activeDrive.maxSpeed;
    drive.phonePosition = activeDrive.phonePosition;
    drive.score.gallevoScore = activeDrive.score.gallevoScore;
    drive.events = activeDrive.events;
    drive.startTimeMillis = activeDrive.startTimeMillis;
    drive.userMode = activeDrive.userMode;
    drive.waypoints = activeDrive.waypoints;
  }

  /**
   * startTimestamp is set to -1 to mark "not started". The null timestamp list is guarded only by
   * the playbackRate > 0 check in getActiveDriveInfo, so set the rate after the list.
   */
  public void resetDriveTracking() {
    activeDrive = null;
    waypointTimestamps = null;
    playbackRate = 0.0;
    startTimestamp = -1;
  }
}
