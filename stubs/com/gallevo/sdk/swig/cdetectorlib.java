package com.gallevo.sdk.swig;

/**
 * Stands in for the module functions of the SDK's native detector library, which the SDK reaches
 * through SWIG wrappers in this package. The library is not in this tree and no served package
 * does its work, so this plain Java class takes its place with only the members the SDK calls.
 *
 * <p>The stand-in has no event detector of its own (the SDK's Java detectors emit the events), so
 * it names no detector as supported, gives no default detector for any event type and no detector
 * that needs speeding data. The ids are the names the SDK compares its server settings against;
 * they follow the {@code sdk_<name>_v1} pattern of the Java detectors' ids and differ from them.
 */
public class cdetectorlib {

    public static String getOverspeedingDetectorPostedSpeedsV1Id() {
        return "sdk_overspeeding_posted_speeds_v1";
    }

    public static String getOverspeedingDetectorNoPostedSpeedsV1Id() {
        return "sdk_overspeeding_no_posted_speeds_v1";
    }

    public static String getOverspeedingDetectorV1ExternalId() {
        return "sdk_overspeeding_external_v1";
    }

    public static String getRapidAccelerationDetectorV1Id() {
        return "sdk_rapid_acceleration_v1";
    }

    public static String getBicyclingDetectorId() {
        return "sdk_bicycling_v1";
    }

    public static String getWalkingDetectorId() {
        return "sdk_walking_v1";
    }

    public static String getPgrDistanceCalculatorId() {
        return "sdk_pgr_distance_v1";
    }

    public static boolean isSupportedEventDetector(String detectorId) {
        return false;
    }

    /**
     * Returns "" (no detector) for every type; never null.
     */
    public static String getDefaultEventDetector(CEventType eventType) {
        return "";
    }

    public static boolean eventDetectorNeedsSpeedingData(String detectorId) {
        return false;
    }
}
