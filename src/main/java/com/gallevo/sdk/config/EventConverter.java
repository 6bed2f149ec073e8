/*
 * Copies a data-layer Event into the native event type by subclassing it and setting every field
 * in the constructor. An event type with no native mapping is stored as Unknown, and the data
 * field is set only when the event carries data.
 */
package com.gallevo.sdk.config;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.swig.CEvent;
import com.gallevo.sdk.swig.CEventSeverity;
import com.gallevo.sdk.swig.CEventType;

public final class EventConverter extends CEvent {
    public EventConverter(Event event) {
        setTimestamp(event.timestamp);
        setTimestampEnd(event.timestampEnd);

        if (event.data != null) {
            setData(event.data);
        }

        setEventDetectorId(event.eventDetectorId);
        final CEventType cType = EventUtils.toCEventType(event.eventType);
        setEventType(cType == null ? CEventType.Unknown : cType);
        setLatitudeStart(event.latitudeStart);
        setLongitudeStart(event.longitudeStart);
        setLatitudeEnd(event.latitudeEnd);
        setLongitudeEnd(event.longitudeEnd);
        setSeverity(CEventSeverity.swigToEnum(event.severity));
    }
}
