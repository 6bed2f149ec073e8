/*
 * Sends a broadcast for near-accident events only, carrying the event, the trip start time and the
 * event's data string as extras, with the action that EventManager gives for that event type.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.data.Event;

public final class NearAccidentBroadcaster {
    public static void broadcastNearAccident(Event event, long tripStartTime, Context context) {
        // Any other event type returns without broadcasting.
        if (event.eventType != EventType.NearAccident) return;
        String action = EventManager.getEventIntentAction(event.eventType);
        Intent intent = new Intent(action);
        intent.putExtra("DATA_POINT_EXTRA_KEY", event);
        intent.putExtra("EventTripStartTimestamp", tripStartTime);
        intent.putExtra("EVENT_DATA_EXTRA_KEY", event.data);
        BroadcastHelper.getInstance(context).sendBroadcast(intent);
    }
}
