/*
 * Tests that drive and event feedback given through GallevoFeedback is saved as TripFeedback and
 * EventFeedback points in the DataStore, and that the upload job then sends each one as a BSON
 * document. Each test runs between SdkTestSupport.start and stop and sets up a driver first. It
 * gives feedback with calls that take no callback, and lets idle drain the queued work before
 * reading the store. The drive id is read as a number: the first test gets it back as
 * tripTimestamp, and the second shows that an id that is not a number leaves the store empty.
 */
package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.gallevo.sdk.config.DataPoint;
import com.gallevo.sdk.config.DataStore;
import com.gallevo.sdk.config.DataType;
import com.gallevo.sdk.config.EventType;
import com.gallevo.sdk.config.TransportationMode;
import com.gallevo.sdk.config.TravelerMode;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;
import com.gallevo.sdk.feedback.GallevoFeedback;

import org.bson.BsonDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The user's labels on drives and events: saved in the driver's store and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest {
    /**
     * A millisecond timestamp written as a string; the first test expects exactly this number back
     * as tripTimestamp.
     */
    private static final String DRIVE_ID = "1700000000000";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startDevice() throws Exception {
        SdkTestSupport.start();
    }

    @After
    public void stopDevice() throws Exception {
        SdkTestSupport.stop();
    }

    @Test
    public void aDriveCategoryAndAFalseEventAreSavedAndUploaded() throws Exception {
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        // One category carries two values: CAR_PASSENGER is expected to come out as transportation
        // mode Car and traveler mode Passenger.
        GallevoFeedback.addDriveCategory(app, DRIVE_ID,
                GallevoFeedback.DriveCategory.CAR_PASSENGER);
        // The trailing true marks this hard brake as a false event, which is checked as falseEvent
        // on both the stored and the uploaded record.
        GallevoFeedback.addEventOccurrence(app, DRIVE_ID, 1700000042000L,
                GallevoEventType.HARD_BRAKE, true);
        // The feedback calls return nothing to wait on, so the queued work must run here before
        // the store is queried.
        SdkTestSupport.idle();

        List<TripFeedback> drives = feedback(TripFeedback.class);
        assertEquals(1, drives.size());
        assertEquals(1700000000000L, drives.get(0).tripTimestamp);
        assertEquals(TransportationMode.Car, drives.get(0).transportationMode);
        assertEquals(TravelerMode.Passenger, drives.get(0).travelerMode);
        List<EventFeedback> events = feedback(EventFeedback.class);
        assertEquals(1, events.size());
        assertEquals(1700000042000L, events.get(0).eventTimestamp);
        assertEquals(EventType.HardBrake, events.get(0).eventType);
        assertTrue(events.get(0).falseEvent);

        // Nothing is uploaded until this job runs. Each uploaded record is an Object array whose
        // second element holds the BSON document.
        SdkTestSupport.runJob("gallevo_required_UPLOAD");
        List<Object[]> uploadedDrives = SdkTestSupport.uploaded(DataType.TripFeedback);
        assertEquals(1, uploadedDrives.size());
        BsonDocument drive = (BsonDocument) uploadedDrives.get(0)[1];
        assertEquals(1700000000000L, drive.getInt64("tripTimestamp").getValue());
        // Enum values go out as their names, so Car and Passenger are compared as strings.
        assertEquals("Car", drive.getString("transportationMode").getValue());
        assertEquals("Passenger", drive.getString("travelerMode").getValue());
        List<Object[]> uploadedEvents = SdkTestSupport.uploaded(DataType.EventFeedback);
        assertEquals(1, uploadedEvents.size());
        BsonDocument event = (BsonDocument) uploadedEvents.get(0)[1];
        assertEquals(1700000042000L, event.getInt64("eventTimestamp").getValue());
        assertTrue(event.getBoolean("falseEvent").getValue());
    }

    @Test
    public void feedbackOnADriveIdThatIsNotANumberIsRejected() {
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        GallevoFeedback.addDriveCategory(app, "drive-1", GallevoFeedback.DriveCategory.CAR);
        GallevoFeedback.addEventOccurrence(app, "drive-1", 1700000042000L,
                GallevoEventType.HARD_BRAKE, false);
        SdkTestSupport.idle();

        // Neither call saved anything, because "drive-1" cannot be read as a number.
        assertTrue(feedback(TripFeedback.class).isEmpty());
        assertTrue(feedback(EventFeedback.class).isEmpty());
    }

    private static <T extends DataPoint> List<T> feedback(Class<T> type) {
        // The range 0 to Long.MAX_VALUE takes in every point of the type, whatever its timestamp.
        return DataStore.getInstance().query(type, 0, Long.MAX_VALUE, -1);
    }
}
