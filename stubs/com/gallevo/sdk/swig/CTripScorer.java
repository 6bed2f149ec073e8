package com.gallevo.sdk.swig;

import java.util.Locale;

/**
 * Stands in for the native detector library's trip scorer (SWIG wrapper; the library is not in
 * this tree, see cdetectorlib). It scores the events it is given, whichever detector they come
 * from, by their event type:
 * <ul>
 * <li>rapid acceleration (AggressiveAcceleration) and hard brake (HardBrake): 1 minus the events
 * per km of trip distance;</li>
 * <li>phone use (PhoneUse and PhoneTap) and overspeeding (OverSpeeding): 1 minus the events'
 * summed duration (timestampEnd - timestamp) over the non-idle time;</li>
 * <li>hard turn (HardTurn): 1 minus the events over the left and right turns;</li>
 * </ul>
 * each floored at 0, so a category with no events scores 1. A category whose measure is missing
 * (no distance, no non-idle time, a negative turn count or no turns) scores -1 (unavailable).
 * Other event types (Collision, NearCollision, DeviceInMount) are not scored. The overall score is
 * the mean of the available sub-scores, or -1 when none is available.
 */
public class CTripScorer {
    private static final String TAG = "CTripScorer";
    private static final double UNAVAILABLE = -1.0;

    private CLoggerConfig loggerConfig;

    public CTripScorer() {
    }

    public void setLoggerConfig(CLoggerConfig loggerConfig) {
        this.loggerConfig = loggerConfig;
    }

    public CTripScore getTripScore(CTripInfo tripInfo, CEventDataList eventDataList) {
        int accelerations = 0;
        int hardBrakes = 0;
        int hardTurns = 0;
        long phoneUseMillis = 0;
        long overspeedingMillis = 0;
        for (CEventData eventData : eventDataList) {
            for (CEvent event : eventData.getEvents()) {
                long duration = Math.max(0L, event.getTimestampEnd() - event.getTimestamp());
                switch (event.getEventType()) {
                    case AggressiveAcceleration:
                        accelerations++;
                        break;
                    case HardBrake:
                        hardBrakes++;
                        break;
                    case HardTurn:
                        hardTurns++;
                        break;
                    case PhoneUse:
                    case PhoneTap:
                        phoneUseMillis += duration;
                        break;
                    case OverSpeeding:
                        overspeedingMillis += duration;
                        break;
                    default:
                        break;
                }
            }
        }

        double km = tripInfo.getDistance() / 1000.0;
        double nonIdleMillis = tripInfo.getNonIdleTimeMillisecond();
        short left = tripInfo.getNumTotalLeftTurns();
        short right = tripInfo.getNumTotalRightTurns();
        int turns = left + right;

        double rapidAcceleration = km > 0 ? scoreOf(accelerations / km) : UNAVAILABLE;
        double hardBrake = km > 0 ? scoreOf(hardBrakes / km) : UNAVAILABLE;
        double phoneUse = nonIdleMillis > 0 ? scoreOf(phoneUseMillis / nonIdleMillis) : UNAVAILABLE;
        double overspeeding =
                nonIdleMillis > 0 ? scoreOf(overspeedingMillis / nonIdleMillis) : UNAVAILABLE;
        double hardTurn = left >= 0 && right >= 0 && turns > 0
                ? scoreOf((double) hardTurns / turns) : UNAVAILABLE;

        double sum = 0;
        int available = 0;
        for (double score : new double[] {rapidAcceleration, phoneUse, hardBrake, overspeeding,
                hardTurn}) {
            if (score >= 0) {
                sum += score;
                available++;
            }
        }
        double overall = available > 0 ? sum / available : UNAVAILABLE;

        if (loggerConfig != null) {
            loggerConfig.log(CLogLevel.LOGLEVEL_INFO, TAG, String.format(Locale.US,
                    "rapidAcceleration %f, phoneUse %f, hardBrake %f, overspeeding %f, hardTurn %f,"
                            + " overall %f",
                    rapidAcceleration, phoneUse, hardBrake, overspeeding, hardTurn, overall));
        }
        return new CTripScore(rapidAcceleration, phoneUse, hardBrake, overspeeding, hardTurn,
                overall);
    }

    private static double scoreOf(double rate) {
        return Math.max(0.0, 1.0 - rate);
    }
}
