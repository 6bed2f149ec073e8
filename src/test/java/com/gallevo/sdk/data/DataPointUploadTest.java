/*
 * Checks the maps that data points build for upload. One test reads the maps of a hard-brake Event
 * and an InsurancePeriodEvent. The other sets ClientSnapshot watermarks for several data types and
 * sends the snapshot through a Parcel and back. It then copies the three watermark strings from
 * the snapshot's upload map into a fresh snapshot and reads each value back.
 */
package com.gallevo.sdk.data;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.gallevo.sdk.config.DataType;
import com.gallevo.sdk.config.DrivePeriod;
import com.gallevo.sdk.config.EventType;
import com.gallevo.sdk.config.InsurancePeriodEventType;
import com.gallevo.sdk.config.ParcelableBase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The upload map (asMapForUpload) is what SQSUploader sends for every data point.
 */
@RunWith(RobolectricTestRunner.class)
public class DataPointUploadTest {

    @Test
    public void uploadMapHoldsEveryFieldWithValuedEnumsByValueAndOtherEnumsByName() {
        Event event = new Event.EventBuilder(EventType.HardBrake, "sdk_hard_brake_v1", 1000L, true)
                .setStartLocation(1.5, 2.5)
                .setEndLocation(3.5, 4.5)
                .build();
        event.data = "{}";

        Map<String, Object> map = event.asMapForUpload();

        // The whole key set must match, so any field added to or dropped from the map fails here,
        // including prod, which nothing in this test sets.
        assertEquals(new HashSet<>(Arrays.asList("timestamp", "eventType", "eventDetectorId",
                "timestampEnd", "latitudeStart", "longitudeStart", "latitudeEnd", "longitudeEnd",
                "severity", "data", "prod")), map.keySet());
        // EventType travels as its value field, while the period and the period event type below
        // travel as their enum names.
        assertEquals(EventType.HardBrake.value, map.get("eventType"));
        assertEquals(3.5, map.get("latitudeEnd"));

        Map<String, Object> periodMap = new InsurancePeriodEvent(DrivePeriod.Period1, 2000L,
                InsurancePeriodEventType.End).asMapForUpload();
        assertEquals("Period1", periodMap.get("insurancePeriod"));
        assertEquals("End", periodMap.get("eventType"));
        // The boxed value must be a Long: an Integer 2000 would not equal 2000L.
        assertEquals(2000L, periodMap.get("timestamp"));
    }

    @Test
    public void clientSnapshotWatermarksSurviveTheParcelAndTheUploadMap() {
        ClientSnapshot snapshot = new ClientSnapshot();
        snapshot.setUploadWatermark(DataType.GPS, 1234L);
        snapshot.setUploadWatermark(DataType.TripSummary, 5678L);
        snapshot.setMaxSavedTimestamp(DataType.GPS, 2222L);
        snapshot.setEventDataUploadWatermark(DataType.Motion, 3333L);

        Parcel parcel = Parcel.obtain();
        snapshot.writeToParcel(parcel, 0);
        // Rewinds to the start so CREATOR reads what writeToParcel just wrote; CREATOR returns a
        // ParcelableBase, hence the cast.
        parcel.setDataPosition(0);
        ClientSnapshot stored = (ClientSnapshot) ParcelableBase.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        Map<String, Object> map = stored.asMapForUpload();
        // A fresh snapshot given only the three strings from the map shows those strings alone
        // carry every watermark.
        ClientSnapshot uploaded = new ClientSnapshot();
        uploaded.uploadWatermarks = (String) map.get("uploadWatermarks");
        uploaded.maxSavedTimestamps = (String) map.get("maxSavedTimestamps");
        uploaded.eventDataUploadWatermarks = (String) map.get("eventDataUploadWatermarks");

        assertEquals(1234L, uploaded.getUploadWatermark(DataType.GPS));
        assertEquals(5678L, uploaded.getUploadWatermark(DataType.TripSummary));
        assertEquals(2222L, uploaded.getMaxSavedTimestamp(DataType.GPS));
        assertEquals(3333L, uploaded.getEventDataUploadWatermark(DataType.Motion));
        // Types never recorded read as 0.
        assertEquals(0L, uploaded.getUploadWatermark(DataType.Motion));
        // Motion has an event-data watermark of 3333, yet its max saved timestamp reads 0, so the
        // three strings are kept apart.
        assertEquals(0L, uploaded.getMaxSavedTimestamp(DataType.Motion));
    }
}
