/*
 * Links the SDK's data-point classes, the DataType values they are stored and uploaded under, and
 * the internal and public event enums. Two static lists are filled once when the class loads.
 * Lookups are hand-written switches and if-chains that are separate from those lists, so a new
 * type must be added to each place that should know it. UploaderTask copies getDataTypes() into
 * its uploadable set when it loads, and skips any configured type that is missing from this list.
 */
package com.gallevo.sdk.config;

import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.AccidentRawGravity;
import com.gallevo.sdk.data.AccidentSummary;
import com.gallevo.sdk.data.Barometer;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.GPSDerivedFeature;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.InsurancePeriodEvent;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.data.RawAccelerometer;
import com.gallevo.sdk.data.RawGravity;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.SdkLog;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.data.TripTrail;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;

import java.util.ArrayList;

/**
 * Helper class to control and register the various types of data we upload.
 */
public final class DataTypeRegistry {

    /**
     * Declared above the static block so that the list exists when the block fills it; Java runs
     * static initializers in the order they appear in the source.
     */
    private static ArrayList<Class<? extends DataPoint>> dataClasses =
            new ArrayList<Class<? extends DataPoint>>();

    /**
     * Types that can be uploaded. Trip, Event and RawAccelerometer are in dataClasses but not
     * here, so UploaderTask.uploadTypes skips them even when the SDK config enables them.
     */
    private static ArrayList<DataType> dataTypes = new ArrayList<DataType>();

    static {
        // Add all class types here.
        dataClasses.add(ClientSnapshot.class);
        dataClasses.add(Driver.class);
        dataClasses.add(Event.class);
        dataClasses.add(GPS.class);
        // HighFreqGps has no DataType of its own; getTypeForClass files it under GPS.
        dataClasses.add(HighFreqGps.class);
        dataClasses.add(Motion.class);
        dataClasses.add(AccidentMotion.class);
        // The Trip class is stored and uploaded under DataType.TripSummary, not DataType.Trip; see
        // getTypeForClass.
        dataClasses.add(Trip.class);
        dataClasses.add(PartialTrip.class);
        dataClasses.add(RecognizedActivity.class);
        dataClasses.add(RawAccelerometer.class);
        dataClasses.add(AccidentRawAccelerometer.class);
        dataClasses.add(RawGravity.class);
        dataClasses.add(AccidentRawGravity.class);
        dataClasses.add(SdkLog.class);
        dataClasses.add(TripTrail.class);

        dataClasses.add(GPSDerivedFeature.class);

        dataClasses.add(TripFeedback.class);
        dataClasses.add(EventFeedback.class);

        dataClasses.add(TripInsight.class);

        dataClasses.add(InsurancePeriodEvent.class);
        dataClasses.add(SpeedLimitDataPoint.class);
        dataClasses.add(PhoneScreenTap.class);

        dataClasses.add(Barometer.class);

        // Add all data types that we upload.
        dataTypes.add(DataType.Driver);
        dataTypes.add(DataType.GPS);
        dataTypes.add(DataType.Motion);
        dataTypes.add(DataType.RecognizedActivity);
        dataTypes.add(DataType.TripSummary);
        dataTypes.add(DataType.AccidentRawAccelerometer);
        dataTypes.add(DataType.AccidentRawGravity);

        // Add debugging / feedback data to upload as well.
        dataTypes.add(DataType.SdkLog);
        // UploaderTask.uploadTypes skips ClientSnapshot in its per-type loop. runJob uploads it on
        // its own after the other types succeed, and only if the config lists it.
        dataTypes.add(DataType.ClientSnapshot);
        dataTypes.add(DataType.TripFeedback);
        dataTypes.add(DataType.EventFeedback);

        // Add insurance purposes data types
        dataTypes.add(DataType.InsurancePeriodEvent);

        dataTypes.add(DataType.PhoneScreenTap);
        dataTypes.add(DataType.AccidentMotion);

        // Barometer data type
        dataTypes.add(DataType.Barometer);
    }

    /**
     * Get the list of all data classes that Gallevo generates in the SDK.
     *
     * @return List of all generated data classes
     */
    public static ArrayList<Class<? extends DataPoint>> getDataClasses() {
        // Returns the shared static list itself, so any change a caller makes is seen by every
        // later caller and by the registry.
        return dataClasses;
    }

    /**
     * Get the list of types to be uploaded.
     *
     * @return List of uploadable types.
     */
    public static ArrayList<DataType> getDataTypes() {
        // Also the shared static list; UploaderTask copies it into an EnumSet only once, when that
        // class loads, so later changes to this list do not reach it.
        return dataTypes;
    }

    /**
     * Get the Java class type corresponding to the data type.
     *
     * @param type type to convert to the corresponding Java class.
     * @return Corresponding java class, or null for unhandled types.
     */
    public static Class<? extends DataPoint> getClassForType(DataType type) {
        // A null type throws NullPointerException, because a switch on an enum needs its ordinal.
        // This is not the inverse of getTypeForClass. For example, Trip.class gives TripSummary,
        // and TripSummary gives TripSummary.class, not Trip.class.
        switch (type) {
            case ClientSnapshot:
                return ClientSnapshot.class;
            case Driver:
                return Driver.class;
            case Event:
                return Event.class;
            case GPS:
                return GPS.class;
            case Motion:
                return Motion.class;
            case AccidentMotion:
                return AccidentMotion.class;
            // DataType.Trip and DataType.TripSummary both resolve to TripSummary.class.
            case Trip:
                return TripSummary.class;
            case RecognizedActivity:
                return RecognizedActivity.class;
            case RawAccelerometer:
                return RawAccelerometer.class;
            case AccidentRawAccelerometer:
                return AccidentRawAccelerometer.class;
            case RawGravity:
                return RawGravity.class;
            case AccidentRawGravity:
                return AccidentRawGravity.class;
            case SdkLog:
                return SdkLog.class;
            case TripSummary:
                return TripSummary.class;
            case AccidentSummary:
                return AccidentSummary.class;
            case TripFeedback:
                return TripFeedback.class;
            case EventFeedback:
                return EventFeedback.class;
            case InsurancePeriodEvent:
                return InsurancePeriodEvent.class;
            case PhoneScreenTap:
                return PhoneScreenTap.class;
            case Barometer:
                return Barometer.class;
            // Any type not listed here, for example one used only by classes such as PartialTrip
            // or TripTrail, yields null. Callers must check for it.
            default:
                return null;
        }
    }

    /**
     * Get the data type corresponding to the Java class.
     *
     * @param c Class type to convert to the data type.
     * @return Corresponding data type.
     */
    public static DataType getTypeForClass(Class<? extends DataPoint> c) {
        // Uses exact class identity (==), so a subclass of a listed class falls through to null. A
        // null argument also returns null, because each comparison is false.
        if (c == ClientSnapshot.class) {
            return DataType.ClientSnapshot;
        } else if (c == Driver.class) {
            return DataType.Driver;
        } else if (c == Event.class) {
            return DataType.Event;
        } else if ((c == GPS.class) || (c == HighFreqGps.class)) {
            return DataType.GPS;
        } else if (c == Motion.class) {
            return DataType.Motion;
        } else if (c == AccidentMotion.class) {
            return DataType.AccidentMotion;
        } else if (c == Trip.class) {
            return DataType.TripSummary;
        } else if (c == RecognizedActivity.class) {
            return DataType.RecognizedActivity;
        } else if (c == RawAccelerometer.class) {
            return DataType.RawAccelerometer;
        } else if (c == AccidentRawAccelerometer.class) {
            return DataType.AccidentRawAccelerometer;
        } else if (c == RawGravity.class) {
            return DataType.RawGravity;
        } else if (c == AccidentRawGravity.class) {
            return DataType.AccidentRawGravity;
        } else if (c == SdkLog.class) {
            return DataType.SdkLog;
        } else if (c == TripSummary.class) {
            return DataType.TripSummary;
        } else if (c == AccidentSummary.class) {
            return DataType.AccidentSummary;
        } else if (c == TripFeedback.class) {
            return DataType.TripFeedback;
        } else if (c == EventFeedback.class) {
            return DataType.EventFeedback;
        } else if (c == InsurancePeriodEvent.class) {
            return DataType.InsurancePeriodEvent;
        } else if (c == PhoneScreenTap.class) {
            return DataType.PhoneScreenTap;
        } else if (c == Barometer.class) {
            return DataType.Barometer;
        } else {
            // Reached by classes that are in dataClasses with no DataType branch, such as
            // PartialTrip, TripTrail, GPSDerivedFeature, TripInsight and SpeedLimitDataPoint.
            return null;
        }
    }

    /**
     * Get the publicly exposed GallevoEventType corresponding to the internal event type
     *
     * @param type internal type to convert to the public type.
     * @return public type
     */
    public static GallevoEventType toPublicEventType(EventType type) {
        // Each of the seven pairs maps back through toInternalEventType. For example, PhoneTap
        // becomes PHONE_SCREEN_INTERACTION, and that becomes PhoneTap again. A null type throws
        // NullPointerException from the switch.
        switch (type) {
            case OverSpeeding:
                return GallevoEventType.SPEEDING;
            case PhoneUse:
                return GallevoEventType.PHONE_HANDLING;
            case PhoneTap:
                return GallevoEventType.PHONE_SCREEN_INTERACTION;
            case HardBrake:
                return GallevoEventType.HARD_BRAKE;
            case AggressiveAcceleration:
                return GallevoEventType.AGGRESSIVE_ACCELERATION;
            case Accident:
                return GallevoEventType.COLLISION;
            case HardTurn:
                return GallevoEventType.HARD_TURN;
            // Internal event types with no public counterpart return null rather than throwing,
            // unlike toInternalEventType.
            default:
                return null;
        }
    }

    /**
     * Get the internal EventType corresponding to the publicly exposed event type
     *
     * @param type from public enumeration to convert to the internal type.
     * @return internal type
     */
    public static EventType toInternalEventType(GallevoEventType type) {
        // The reverse of toPublicEventType for the same seven pairs. It fails loudly instead of
        // returning null, so a caller cannot get back a null internal type.
        switch (type) {
            case SPEEDING:
                return EventType.OverSpeeding;
            case PHONE_HANDLING:
                return EventType.PhoneUse;
            case HARD_BRAKE:
                return EventType.HardBrake;
            case AGGRESSIVE_ACCELERATION:
                return EventType.AggressiveAcceleration;
            case COLLISION:
                return EventType.Accident;
            case HARD_TURN:
                return EventType.HardTurn;
            case PHONE_SCREEN_INTERACTION:
                return EventType.PhoneTap;
            default:
                // Reached by any public event type not listed above. Adding a value to
                // GallevoEventType without a branch here makes this method throw for it.
                throw new UnsupportedOperationException();
        }
    }
}
