/*
 * Scores a finished trip. calculateTripInsight keeps only the configured event detectors that
 * EventManager has enabled and that are marked for production. It groups the trip's events by
 * detector id into C-prefixed scorer structures, adds the trip's country, distance, non-idle time
 * and turn counts, and passes everything to CTripScorer. The resulting scores are copied into a
 * TripInsight stamped with the trip's timestamp.
 */
package com.gallevo.sdk.config;

import android.content.Context;

import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.swig.CEventData;
import com.gallevo.sdk.swig.CEventDataList;
import com.gallevo.sdk.swig.CEventList;
import com.gallevo.sdk.swig.CLogLevel;
import com.gallevo.sdk.swig.CLoggerConfig;
import com.gallevo.sdk.swig.CTripInfo;
import com.gallevo.sdk.swig.CTripScore;
import com.gallevo.sdk.swig.CTripScorer;

import java.util.ArrayList;
import java.util.List;

public final class TripSummaryBuilder {

    public static TripInsight calculateTripInsight(final Context context,
                                                   final Trip trip,
                                                   final List<Event> events) {
        SdkConfig sdkConfig = GallevoSharedPreferences.getInstance(
                context.getApplicationContext()).getSdkConfig();
        // Detectors come from the stored SDK config; the switch below decides which ones take part
        // in scoring.
        List<EnabledEventDetector> eventDetectors = EventConfigs.getEnabledEventDetectors(sdkConfig.eventDetection);

        List<String> detectorIds = new ArrayList<>();

        for (EnabledEventDetector detector : eventDetectors) {
            boolean isEnabled = false;

            // Each detector type is mapped to its GallevoEventType to look up the app-level enable
            // flag. Types with no case keep isEnabled false and are skipped.
            switch (detector.eventType) {
            case AggressiveAcceleration:
                isEnabled = EventManager.getEnabledEvents(context).
                        get(GallevoEventType.AGGRESSIVE_ACCELERATION);
                break;
            case HardBrake:
                isEnabled = EventManager.getEnabledEvents(context).
                        get(GallevoEventType.HARD_BRAKE);
                break;
            case PhoneUse:
                isEnabled = EventManager.getEnabledEvents(context).
                        get(GallevoEventType.PHONE_HANDLING);
                break;
            case PhoneTap:
                isEnabled = EventManager.getEnabledEvents(context).
                        get(GallevoEventType.PHONE_SCREEN_INTERACTION);
                break;
            case OverSpeeding:
                isEnabled = EventManager.getEnabledEvents(context).
                        get(GallevoEventType.SPEEDING);
                break;
            case Accident:
                isEnabled = EventManager.getEnabledEvents(context).
                        get(GallevoEventType.COLLISION);
                break;
            case HardTurn:
                isEnabled = EventManager.getEnabledEvents(context).
                        get(GallevoEventType.HARD_TURN);
                // Hard turns also need both turn counts to be non-negative; for example,
                // numLeftTurns = -1 drops the detector even when it is enabled.
                isEnabled &= trip.numLeftTurns >= 0 && trip.numRightTurns >= 0;
                break;
            default:
                break;
            }

            // A detector is kept only if it is enabled and its isProd is Boolean.TRUE; a false or
            // null isProd excludes it.
            if (!isEnabled || detector.isProd != Boolean.TRUE) {
                continue;
            }

            detectorIds.add(detector.eventDetectorId);
        }

        CEventDataList eventDataList = new CEventDataList();
        // Every event is scanned once per kept detector, and events whose detector id matches no
        // kept detector are left out. For example, detectors A and B with events [A, B, A] produce
        // two events for A and one for B.
        for (String detectorId : detectorIds) {
            CEventData eventData = new CEventData();
            eventData.setDetectorId(detectorId);
            CEventList eventList = new CEventList();
            for (Event event : events) {
                if (!detectorId.equals(event.eventDetectorId)) {
                    continue;
                }
                eventList.add(new EventConverter(event));
            }
            eventData.setEvents(eventList);

            // A detector with no matching events is still added, with an empty list.
            eventDataList.add(eventData);

            GallevoLogger.log("GallevoScorer", "calculateTripScore",
                        "Added " + eventData.getEvents().size()
                                + " events for detector_id: "
                                + eventData.getDetectorId() + " to eventDataList.");
        }

        CTripInfo tripInfo = new CTripInfo();
        tripInfo.setCountryCode(trip.countryCode);
        tripInfo.setDistance(trip.distance);
        tripInfo.setNonIdleTimeMillisecond(trip.nonIdleTimeMillis);
        // Turn counts are narrowed to short, so values above 32767 wrap around.
        tripInfo.setNumTotalLeftTurns((short) trip.numLeftTurns);
        tripInfo.setNumTotalRightTurns((short) trip.numRightTurns);

        CTripScorer scorer = new CTripScorer();

        // The scorer's logging goes to JLoggerSink at INFO level.
        CLoggerConfig loggerConfig = new CLoggerConfig(CLogLevel.LOGLEVEL_INFO,
                JLoggerSink.instance);
        scorer.setLoggerConfig(loggerConfig);

        CTripScore tripScore = scorer.getTripScore(tripInfo,
                eventDataList);

        // The arguments are passed in TripInsight's parameter order: acceleration, phone use, hard
        // brake, overspeeding, hard turn, the overall score, then the trip timestamp.
        TripInsight tripInsight = new TripInsight(tripScore.getRapidAccelerationScore(),
                tripScore.getPhoneUseScore(), tripScore.getHardBrakeScore(),
                tripScore.getOverspeedingScore(), tripScore.getHardTurnScore(),
                tripScore.getGallevoScore(), trip.timestamp);

        GallevoLogger.log("GallevoScorer", "calculateTripScore",
                "Created %s", tripInsight.toString());

        return tripInsight;
    }
}
