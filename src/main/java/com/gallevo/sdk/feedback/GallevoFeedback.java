package com.gallevo.sdk.feedback;

import android.content.Context;

import androidx.annotation.NonNull;

import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.config.GallevoImpl2;

/**
 * This class is to provide user feedback on trips and events observed by Gallevo.
 */
public final class GallevoFeedback {


  /**
   * Private constructor; this class only exposes static methods.
   */
  private GallevoFeedback() {
  }

  /**
   * Trip categories. This is to provide user labels on trips.
   */
  public enum DriveCategory {

    /**
     * Car trip
     */
    CAR,

    /**
     * User drove the car
     */
    CAR_DRIVER,

    /**
     * User was a passenger in the car
     */
    CAR_PASSENGER,

    /**
     * User was in train
     */
    TRAIN,

    /**
     * User was in bus
     */
    BUS,

    /**
     * User was cycling
     */
    BICYCLE,

    /**
     * User was on foot
     */
    FOOT,

    /**
     * User was on motorcycle
     */
    MOTORCYCLE,

    /**
     * User was in transit
     */
    TRANSIT,

    /**
     * Drive is not a valid drive
     */
    INVALID,

    /**
     * Drive is not a car trip.
     */
    NOT_CAR,

    /**
     * Category not defined by others.
     */
    OTHER
  }

  /**
   * Add trip categorization feedback
   * @param context application context
   * @param tripId trip id
   * @param category category of the trip
   */
  public static void addDriveCategory(
      @NonNull Context context,
      @NonNull String tripId,
      @NonNull DriveCategory category) {

    // Services are restarted on every call, before the feedback is recorded.
    GallevoImpl2.restartServices(context);
    // The application context is passed on rather than the caller's context.
    GallevoImpl2.addDriveCategoryFeedback(
        context.getApplicationContext(), tripId, category);
  }

  /**
   * Add event feedback
   * @param context application context
   * @param tripId trip id
   * @param absoluteEventTimestamp absolute event timestamp
   * @param eventType event type
   * @param isFalseEvent event validity
   */
  public static void addEventOccurrence(@NonNull Context context,
      @NonNull String tripId,
      long absoluteEventTimestamp,
      @NonNull GallevoEventType eventType,
      boolean isFalseEvent) {

    // Same order as addDriveCategory: services are restarted first, then the event feedback is
    // recorded with the application context.
    GallevoImpl2.restartServices(context);
    GallevoImpl2.addEventFeedback(
        context.getApplicationContext(),
        tripId,
        absoluteEventTimestamp,
        eventType,
        !isFalseEvent);
  }
}
