/*
 * Iterates stored GPS records of one class over a time range, skipping fixes whose horizontal
 * accuracy exceeds 65, and remembers the last record returned in current.
 */
package com.gallevo.sdk.config;

import com.gallevo.sdk.data.GPS;

public final class GpsIterator<T extends GPS> extends RecordIterator {

    private final boolean accurateOnly;
    public T current;

    @Override protected final boolean shouldSkip(DataPoint point) {
        GPS gps = (GPS) point;
        if (accurateOnly && gps.horizontalAccuracy > 65) {
            return true;
        }
        return false;
    }

    public GpsIterator(DataStore store, long startTime, long endTime, Class<T> gpsClass) {
        super(store, gpsClass, startTime, endTime);
        this.accurateOnly = true;
        this.current = null;
    }

    @Override public final DataPoint nextRecord(){
        return nextGps();
    }

    public final T nextGps(){
        // super.nextRecord runs hasNext first, so the accuracy skip still applies here.
        this.current = (T) super.nextRecord();
        return this.current;
    }

    @Override public final Object next(){
        return nextGps();
    }

}
