package com.gallevo.sdk.swig;

/**
 * Stands in for the native detector library's data source, a SWIG director class the SDK
 * subclasses (DataSourceAdapter) to serve stored GPS and motion to the library's transit detector.
 * The library is not in this tree (see cdetectorlib).
 */
public abstract class CDataSource {

    public abstract CGpsList getGps(long startTime, long endTime, boolean latestOrder, int limit);

    public abstract CMotionList getMotion(long startTime, long endTime, boolean latestOrder,
                                          int limit);
}
