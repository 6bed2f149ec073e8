/*
 * Bridges the Java trip store to the native trip-processing layer, which calls getGps and
 * getMotion to pull samples for a time window. Each call queries the store for one record type,
 * with the boolean choosing newest-first or oldest-first order and limit capping the count. It
 * then wraps every record in a native list entry, keeping query order.
 */
package com.gallevo.sdk.config;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.swig.CDataSource;
import com.gallevo.sdk.swig.CGpsList;
import com.gallevo.sdk.swig.CMotionList;

import java.util.ArrayList;
import java.util.Iterator;

public final class DataSourceAdapter extends CDataSource {
    /**
     * The store behind both queries. It is set once by the constructor.
     */
    private DataStore tripStore;

    public DataSourceAdapter(DataStore localTripStore) {
        this.tripStore = localTripStore;
    }

    @Override
    public final CGpsList getGps(long startTime, long endTime, boolean isLatestOrder, int limit) {
        ArrayList<GPS> query =
                this.tripStore.query(GPS.class, startTime, endTime, limit, isLatestOrder ? DataStore.Order.DESCENDING : DataStore.Order.ASCENDING);
        // The list is sized from the result, so it never has to grow; an empty result gives an
        // empty native list.
        CGpsList cGpsList = new CGpsList(query.size());
        Iterator<GPS> it = query.iterator();
        while (it.hasNext()) {
            // Each GPS record is wrapped in a GpsLocation so it can go into the native list.
            cGpsList.add(new GpsLocation(it.next()));
        }
        return cGpsList;
    }

    @Override
    public final CMotionList getMotion(long startTime, long endTime, boolean isLatestOrder, int limit) {
        ArrayList<Motion> query =
                this.tripStore.query(Motion.class, startTime, endTime, limit, isLatestOrder ? DataStore.Order.DESCENDING : DataStore.Order.ASCENDING);
        CMotionList cMotionList = new CMotionList(query.size());
        Iterator<Motion> it = query.iterator();
        while (it.hasNext()) {
            cMotionList.add(new MotionSample(it.next()));
        }
        return cMotionList;
    }
}
