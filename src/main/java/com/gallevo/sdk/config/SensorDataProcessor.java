package com.gallevo.sdk.config;

import androidx.annotation.Nullable;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;

public abstract class SensorDataProcessor {

  /**
   * Handles each of gps, motion, tap and high freq gps objects one at a time in an "interleaved"
   * order of their timestamps.
   *
   * @param gpsReader         the reader for gps object data
   * @param motionReader      the reader for motion object data
   * @param tapReader         the reader for tap object data
   * @param highFreqGpsReader the reader for highFreqGps object data
   */
  public final void processSensorData(
      @Nullable GpsIterator<GPS> gpsReader,
      @Nullable RecordIterator<Motion> motionReader,
      @Nullable RecordIterator<PhoneScreenTap> tapReader,
      @Nullable GpsIterator<HighFreqGps> highFreqGpsReader) {

    Motion motion = null;
    GPS gps = null;
    PhoneScreenTap tap = null;
    HighFreqGps highFreqGps = null;

    int numMotionWritten = 0;
    int numGpsWritten = 0;
    int numTapWritten = 0;
    int numHighGpsWritten = 0;

    // A k-way merge that holds at most one record from each reader and handles the earliest record
    // on each pass.
    while (hasPending(gpsReader, gps) || hasPending(motionReader, motion) ||
        hasPending(tapReader, tap) || hasPending(highFreqGpsReader, highFreqGps)) {

      long gpsTimestamp;
      if (hasPending(gpsReader, gps)) {
        if (gps == null) {
          gps = gpsReader.nextGps();
        }
        gpsTimestamp = gps.timestamp;
      } else {
        // A null reader, or an exhausted one with no held record, gets Long.MAX_VALUE, so it never
        // wins the comparison below.
        gpsTimestamp = Long.MAX_VALUE;
      }

      long motionTimestamp;
      if (hasPending(motionReader, motion)) {
        if (motion == null) {
          motion = motionReader.nextRecord();
        }
        motionTimestamp = motion.timestamp;
      } else {
        motionTimestamp = Long.MAX_VALUE;
      }

      long tapTimestamp;
      if (hasPending(tapReader, tap)) {
        if (tap == null) {
          tap = tapReader.nextRecord();
        }
        tapTimestamp = tap.timestamp;
      } else {
        tapTimestamp = Long.MAX_VALUE;
      }

      long highFreqTimestamp;
      if (hasPending(highFreqGpsReader, highFreqGps)) {
        if (highFreqGps == null) {
          highFreqGps = highFreqGpsReader.nextGps();
        }
        highFreqTimestamp = highFreqGps.timestamp;
      } else {
        highFreqTimestamp = Long.MAX_VALUE;
      }

      // The comparisons are strict, so ties go to the later branch. On equal timestamps, high
      // frequency GPS is handled first, then tap, then motion, and GPS last.
      if (gpsTimestamp < motionTimestamp && gpsTimestamp < tapTimestamp &&
          gpsTimestamp < highFreqTimestamp) {
        ++numGpsWritten;
        handleGps(gps);
        // Clearing the held record makes the next pass read a fresh one from this reader. The
        // other held records are kept for later comparison.
        gps = null;
      } else if (motionTimestamp < tapTimestamp && motionTimestamp < highFreqTimestamp) {
        ++numMotionWritten;
        handleMotion(motion);
        motion = null;
      } else if (tapTimestamp < highFreqTimestamp) {
        ++numTapWritten;
        handleTap(tap);
        tap = null;
      } else {
        ++numHighGpsWritten;
        handleHighFreqGps(highFreqGps);
        highFreqGps = null;
      }
    }

    GallevoLogger.log(LOG_TAG, "process",
        "Number of gps, motion, tap and high freq gps points processed: %d, %d, %d and %d resp.",
        new Object[]{numGpsWritten, numMotionWritten, numTapWritten, numHighGpsWritten});

  }

  protected abstract void handleGps(GPS gps);

  protected abstract void handleMotion(Motion motion);

  protected abstract void handleTap(PhoneScreenTap tap);

  protected abstract void handleHighFreqGps(HighFreqGps highFreqGps);

  /**
   * A record held from the reader is pending too; a null reader is treated the same as an empty
   * one.
   */
  private static boolean hasPending(@Nullable RecordIterator iter, @Nullable Object held) {
    return held != null || (iter != null && iter.hasNext());
  }

  private static final String LOG_TAG = "SensorDataProcessor";
}
