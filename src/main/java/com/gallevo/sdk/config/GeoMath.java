/*
 * Computes the haversine great-circle distance in meters between two coordinates given in degrees,
 * on a sphere of radius 6,371,000 m; one degree of latitude gives about 111,195 m.
 */
package com.gallevo.sdk.config;

public final class GeoMath {

    public static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLatitude = Math.toRadians(lat2 - lat1);
        double dLongitude = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLatitude / 2) * Math.sin(dLatitude / 2) + Math.sin(dLongitude / 2) * Math.sin(dLongitude / 2) * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        return 6.371E6D * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
