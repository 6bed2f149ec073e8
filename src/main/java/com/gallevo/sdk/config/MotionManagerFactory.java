package com.gallevo.sdk.config;

import android.content.Context;

import com.google.android.gms.location.LocationRequest;

/**
 * Static entry points delegate to a replaceable ManagerFactory, so all managers are built through
 * one place.
 */
public final class MotionManagerFactory {
  /**
   * Factory for the location and motion managers.
   */
  public static abstract class ManagerFactory {
    /**
     * Creates the regular LocationUpdateManager.
     * @param context App Context
     * @param store DataStore to write data to
     * @param locationRequest Location Request to use when requesting the locations
     * @return A new instance of LocationUpdateManager
     */
    protected abstract LocationUpdateManager createLocationManager(Context context,
                                                                   DataStore store,
                                                                   LocationRequest locationRequest);

    /**
     * Creates a LocationUpdateManager whose smoothed fixes go to the store as HighFreqGps.
     */
    protected abstract LocationUpdateManager createHighFreqLocationManager(
        Context context, DataStore store, LocationRequest locationRequest);

    /**
     * Creates the NoPowerLocationUpdateManager.
     * @param context App Context
     * @return A new instance of NoPowerLocationUpdateManager
     */
    protected abstract NoPowerLocationUpdateManager createNoPowerLocationManager(Context context);

    /**
     * Creates the UserActivityManager.
     * @param context App Context
     * @return A new instance of UserActivityManager
     */
    protected abstract UserActivityManager createUserActivityManager(Context context);

    /**
     * Creates the regular MotionManager.
     * @param context App Context
     * @param store DataStore to write data to
     * @return A new instance of MotionManager
     */
    protected abstract MotionManager createMotionManager(Context context, DataStore store);

    /**
     * Creates the raw motion manager to capture the accelerometer, rotation vector and barometer
     * data at a faster rate.
     * @param context App Context
     * @param listener RawMotionListener to handle the incoming motions
     * @return A new instance of RawMotionManager
     */
    protected abstract RawMotionManager createRawMotionManager(Context context,
                                                               RawMotionManager.RawMotionListener listener);
  }

  /**
   * Default factory building each manager with its standard constructor or static creator.
   */
  final static class DefaultManagerFactory extends ManagerFactory {
    @Override
    protected LocationUpdateManager createLocationManager(Context context, DataStore store,
                                                          LocationRequest locationRequest) {
      return LocationUpdateManager.createLocationManager(
          context, store, locationRequest);
    }

    @Override
    protected LocationUpdateManager createHighFreqLocationManager(Context context, DataStore store,
                                                                  LocationRequest locationRequest) {
      return LocationUpdateManager.createHighFreqLocationManager(context, store, locationRequest);
    }

    @Override
    protected NoPowerLocationUpdateManager createNoPowerLocationManager(Context context) {
      return new NoPowerLocationUpdateManager(context);
    }

    @Override
    protected UserActivityManager createUserActivityManager(Context context) {
      return new UserActivityManager(context);
    }

    @Override
    protected MotionManager createMotionManager(Context context, DataStore store) {
      return MotionManager.createMotionManager(context, store);
    }

    @Override
    protected RawMotionManager createRawMotionManager(
        Context context, RawMotionManager.RawMotionListener listener) {
      return new RawMotionManager(context, listener);
    }
  }

  /**
   * Every static create method reads this field, so changing it changes the type of all later
   * managers.
   */
  private static ManagerFactory factory = new MotionManagerFactory.DefaultManagerFactory();

  public static LocationUpdateManager createLocationManager(
      Context context, DataStore store, LocationRequest locationRequest) {
    return factory.createLocationManager(context, store, locationRequest);
  }

  public static LocationUpdateManager createHighFreqLocationManager(
      Context context, DataStore store, LocationRequest locationRequest) {
    return factory.createHighFreqLocationManager(context, store, locationRequest);
  }

  public static NoPowerLocationUpdateManager createNoPowerLocationManager(Context context) {
    return factory.createNoPowerLocationManager(context);
  }

  public static UserActivityManager createUserActivityManager(Context context) {
    return factory.createUserActivityManager(context);
  }

  public static MotionManager createMotionManager(Context context, DataStore store) {
    return factory.createMotionManager(context, store);
  }

  public static RawMotionManager createRawMotionManager(Context context,
                                                        RawMotionManager.RawMotionListener listener
  ) {
    return factory.createRawMotionManager(context, listener);
  }
}
