/*
 * Builds one batch holding a trip summary and a GPS fix in their upload-map form. It encodes the
 * batch with BsonSerializer into a byte buffer and parses the bytes with the MongoDB BSON library.
 * The parsed document must equal the one the library builds from the same map. Spot checks confirm
 * that longs, doubles, enum ints, nulls and byte arrays keep their BSON types.
 */
package com.gallevo.sdk.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripSummary;

import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.RawBsonDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The BSON that SQSUploader sends a batch of data points as, read back by the MongoDB BSON library.
 */
@RunWith(RobolectricTestRunner.class)
public class BsonSerializerTest {

    @Test
    public void aBatchOfUploadMapsReadsBackAsTheSameDocument() {
        Trip trip = new Trip();
        trip.timestamp = 1000L;
        trip.timestampEnd = 61000L;
        trip.distance = 1234.5;
        trip.tripStartReason = TripStartReason.Manual;
        TripSummary summary = new TripSummary();
        summary.timestamp = trip.timestamp;
        summary.trip = trip;
        summary.events = Collections.singletonList(
                new Event.EventBuilder(EventType.HardBrake, "sdk_hard_brake_v1", 30000L, true)
                        .setStartLocation(52.5, 13.4).setEndLocation(52.5, 13.4).build());
        summary.tripTrail = Collections.emptyList();
        // A byte array, expected back as BSON binary under speed_limit_data.
        summary.speedLimitData = new byte[]{1, 2, 3};
        GPS.Builder gps = new GPS.Builder();
        gps.timestamp = 2000L;
        gps.latitude = 52.5;
        List<Object> points = new ArrayList<>();
        points.add(summary.asMapForUpload());
        points.add(gps.build().asMapForUpload());
        Map<String, Object> batch = new HashMap<>();
        // The list sits under data_points and must be written as a BSON array of documents.
        batch.put("data_points", points);

        // 64 KiB (1 << 16) is far more than this small batch needs.
        ByteBuffer buffer = ByteBuffer.allocate(1 << 16);
        BsonSerializer.INSTANCE.getEncoder().serialize(buffer, batch);
        // flip sets the limit to the number of bytes written and the position to 0, so limit is
        // the encoded length copied out next.
        buffer.flip();
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes);
        BsonDocument read = new RawBsonDocument(bytes);

        // Document(batch).toBsonDocument() converts the same map with the library's own codecs, so
        // equality means the serializer agrees with them on every field.
        assertEquals(new Document(batch).toBsonDocument(), read);
        BsonDocument readSummary = read.getArray("data_points").get(0).asDocument();
        // timestampEnd must come back as int64 even though 61000 would fit in 32 bits.
        assertEquals(61000L, readSummary.getDocument("trip").getInt64("timestampEnd").getValue());
        assertEquals(1234.5, readSummary.getDocument("trip").getDouble("distance").getValue(), 0.0);
        // The enum is written as its int value and read back as int32.
        assertEquals(EventType.HardBrake.value, readSummary.getArray("events").get(0).asDocument()
                .getInt32("eventType").getValue());
        // experimentId was never set; it is written as a BSON null rather than left out.
        assertTrue(readSummary.isNull("experimentId"));
        assertArrayEquals(new byte[]{1, 2, 3}, readSummary.getBinary("speed_limit_data").getData());
        assertEquals(52.5, read.getArray("data_points").get(1).asDocument()
                .getDouble("latitude").getValue(), 0.0);
    }
}
