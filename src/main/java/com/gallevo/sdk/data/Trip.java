/*
 * Holds the summary of one recorded trip as an uploadable DataPoint: identifiers, device details,
 * speed and distance totals, turn counts, start and end reasons, and mount information. A copy
 * constructor duplicates the fields, and equals and hashCode give value semantics over all of
 * them. asMapForUpload reshapes the inherited upload map by adding a derived autoStart flag and
 * dropping state and version. A new field has to be added to the copy constructor, equals and
 * hashCode together to keep them consistent.
 */
package com.gallevo.sdk.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gallevo.sdk.config.DataPoint;
import com.gallevo.sdk.config.DrivePeriod;
import com.gallevo.sdk.config.MountType;
import com.gallevo.sdk.config.TripStartReason;
import com.gallevo.sdk.config.TripType;

import java.util.Map;
import java.util.TimeZone;

/** data class for trip object. */
public class Trip extends DataPoint {
    private static final String LOG_TAG = "Trip";

    /**
     * Values for the state field; state is compared in equals but stripped from the upload map.
     */
    public enum TripState {
        ENDED,
        ANALYZED,
    }

    public DrivePeriod insurancePeriod;
    public String trackingId;
    public String sessionId;

    /**
     * Nullable, so equals and hashCode handle null for it, unlike most other String fields.
     */
    @Deprecated @Nullable public String tripType;

    @Nullable public TripType tripTypeV2;

    public long timestampEnd;
    /**
     * Taken from the device default time zone when the object is constructed; the copy constructor
     * then overwrites it with the source's value.
     */
    public String timezone = TimeZone.getDefault().getID();
    public String deviceMode;
    public String deviceType;
    public String deviceVersion;
    public String buildNumber;
    public double driveTime;
    public double distance;
    /**
     * averageSpeed and maxSpeed start at -1 rather than 0, as do pgrDistance and mountFraction
     * below; equals and hashCode treat -1 as an ordinary value.
     */
    public double averageSpeed = -1;
    public double maxSpeed = -1;
    public int accelerometerFrequency;
    public double minDriveSpeedMPS;
    public int maxIdleTimeSeconds;
    public String tripEndReason;
    public TripStartReason tripStartReason;
    /**
     * Defaults to true, so a trip counts as valid until something sets it to false.
     */
    public boolean isValid = true;
    public TripState state;
    public long nonIdleTimeMillis;
    public String countryCode;
    /**
     * Starts at 1; it takes part in equals and hashCode but is removed from the upload map.
     */
    public int version = 1;
    public int playServicesVersion;
    public int numLeftTurns;
    public int numRightTurns;
    public double pgrDistance = -1.0;
    public double mountFraction = -1.0; // fraction of the trip that the phone was mounted on a car mount
    /**
     * Defaults to Unknown and is marked non-null, which is why hashCode calls
     * phonePosition.hashCode() with no null check.
     */
    @NonNull
    public MountType phonePosition = MountType.Unknown;

    public Trip() {
    }

    /**
     * Copies the inherited timestamp and each field declared in this class; object references are
     * shared, not duplicated.
     */
    public Trip(Trip that) {
        this.timestamp = that.timestamp;
        this.insurancePeriod = that.insurancePeriod;
        this.trackingId = that.trackingId;
        this.sessionId = that.sessionId;
        this.tripType = that.tripType;
        this.tripTypeV2 = that.tripTypeV2;
        this.timestampEnd = that.timestampEnd;
        this.timezone = that.timezone;
        this.deviceMode = that.deviceMode;
        this.deviceType = that.deviceType;
        this.deviceVersion = that.deviceVersion;
        this.buildNumber = that.buildNumber;
        this.driveTime = that.driveTime;
        this.distance = that.distance;
        this.averageSpeed = that.averageSpeed;
        this.maxSpeed = that.maxSpeed;
        this.accelerometerFrequency = that.accelerometerFrequency;
        this.minDriveSpeedMPS = that.minDriveSpeedMPS;
        this.maxIdleTimeSeconds = that.maxIdleTimeSeconds;
        this.tripEndReason = that.tripEndReason;
        this.tripStartReason = that.tripStartReason;
        this.isValid = that.isValid;
        this.state = that.state;
        this.nonIdleTimeMillis = that.nonIdleTimeMillis;
        this.countryCode = that.countryCode;
        this.version = that.version;
        this.playServicesVersion = that.playServicesVersion;
        this.numLeftTurns = that.numLeftTurns;
        this.numRightTurns = that.numRightTurns;
        this.pgrDistance = that.pgrDistance;
        this.mountFraction = that.mountFraction;
        this.phonePosition = that.phonePosition;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Trip trip = (Trip) o;

        // insurancePeriod, tripTypeV2, state, tripStartReason and phonePosition are compared by
        // reference with != or ==.
        if (insurancePeriod != trip.insurancePeriod) return false;
        if (timestampEnd != trip.timestampEnd) return false;
        // Double.compare rather than == makes two NaN values count as equal and keeps 0.0 and -0.0
        // apart, matching the doubleToLongBits values that hashCode uses.
        if (Double.compare(trip.driveTime, driveTime) != 0) return false;
        if (Double.compare(trip.distance, distance) != 0) return false;
        if (Double.compare(trip.averageSpeed, averageSpeed) != 0) return false;
        if (Double.compare(trip.maxSpeed, maxSpeed) != 0) return false;
        if (accelerometerFrequency != trip.accelerometerFrequency) return false;
        if (Double.compare(trip.minDriveSpeedMPS, minDriveSpeedMPS) != 0) return false;
        if (maxIdleTimeSeconds != trip.maxIdleTimeSeconds) return false;
        if (isValid != trip.isValid) return false;
        // String fields other than tripType are dereferenced on this without a null check, so they
        // must be set before equals or hashCode is called.
        if (!trackingId.equals(trip.trackingId)) return false;
        if (!sessionId.equals(trip.sessionId)) return false;
        // tripType is nullable, and a null value equals only null.
        if (tripType != null ? !tripType.equals(trip.tripType) : trip.tripType != null)
            return false;
        if (tripTypeV2 != trip.tripTypeV2) return false;
        if (!timezone.equals(trip.timezone)) return false;
        if (!deviceMode.equals(trip.deviceMode)) return false;
        if (!deviceType.equals(trip.deviceType)) return false;
        if (!deviceVersion.equals(trip.deviceVersion)) return false;
        if (!buildNumber.equals(trip.buildNumber)) return false;
        if (!tripEndReason.equals(trip.tripEndReason)) return false;
        if (state != trip.state) return false;
        if (nonIdleTimeMillis != trip.nonIdleTimeMillis) return false;
        if (!countryCode.equals(trip.countryCode)) return false;
        if (version != trip.version) return false;
        if (playServicesVersion != trip.playServicesVersion) return false;
        if (numLeftTurns != trip.numLeftTurns) return false;
        if (numRightTurns != trip.numRightTurns) return false;
        if (tripStartReason != trip.tripStartReason) return false;
        if (Double.compare(trip.pgrDistance, pgrDistance) != 0) return false;
        if (Double.compare(trip.mountFraction, mountFraction) != 0) return false;
        return phonePosition == trip.phonePosition;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = super.hashCode();
        result = 31 * result + trackingId.hashCode();
        result = 31 * result + sessionId.hashCode();
        result = 31 * result + (tripType != null ? tripType.hashCode() : 0);
        result = 31 * result + (tripTypeV2 != null ? tripTypeV2.hashCode() : 0);
        // Folds a long into an int by XORing its high half into its low half; for example,
        // timestampEnd 0x100000005 gives 0x100000005 ^ 0x1 = 0x100000004, whose low 32 bits are 4.
        result = 31 * result + (int) (timestampEnd ^ (timestampEnd >>> 32));
        result = 31 * result + timezone.hashCode();
        result = 31 * result + deviceMode.hashCode();
        result = 31 * result + deviceType.hashCode();
        result = 31 * result + deviceVersion.hashCode();
        result = 31 * result + buildNumber.hashCode();
        // Each double is first turned into its IEEE bit pattern, then folded the same way as the
        // long fields.
        temp = Double.doubleToLongBits(driveTime);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(distance);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(averageSpeed);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(maxSpeed);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + accelerometerFrequency;
        temp = Double.doubleToLongBits(minDriveSpeedMPS);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + maxIdleTimeSeconds;
        result = 31 * result + tripEndReason.hashCode();
        // tripStartReason and insurancePeriod may be null and then hash to 0; state, by contrast,
        // is dereferenced and must be set.
        result = 31 * result + (tripStartReason != null ? tripStartReason.hashCode() : 0);
        result = 31 * result + (isValid ? 1 : 0);
        result = 31 * result + state.hashCode();
        result = 31 * result + (insurancePeriod != null ? insurancePeriod.hashCode() : 0);
        result = 31 * result + (int) (nonIdleTimeMillis ^ (nonIdleTimeMillis >>> 32));
        result = 31 * result + countryCode.hashCode();
        result = 31 * result + version;
        result = 31 * result + playServicesVersion;
        result = 31 * result + numLeftTurns;
        result = 31 * result + numRightTurns;
        temp = Double.doubleToLongBits(pgrDistance);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mountFraction);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + phonePosition.hashCode();
        return result;
    }

    public boolean isAutoStart() {
        // Any reason other than Manual counts as automatic, including a null tripStartReason.
        return this.tripStartReason != TripStartReason.Manual;
    }

    // Uploads the autoStart field in place of the state and version fields.
    @Override
    public Map<String, Object> asMapForUpload() {
        // The map returned by the superclass is changed in place, so it must be mutable.
        Map<String, Object> tripMap = super.asMapForUpload();
        tripMap.put("autoStart", isAutoStart());

        // Map.remove does nothing when the key is absent, so these lines hold whether or not the
        // superclass included the keys.
        tripMap.remove("state");
        tripMap.remove("version");
        return tripMap;
    }

    @Override
    public int uploadSizeBytes() {
        // A fixed figure, independent of the lengths of the string fields.
        return 208;
    }
}
