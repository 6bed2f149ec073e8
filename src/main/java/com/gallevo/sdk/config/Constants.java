/*
 * Millisecond counts for a minute and a day, computed as longs.
 */
package com.gallevo.sdk.config;

public final class Constants {
    public static final long MILLISECOND_PER_MINUTE = 60 * 1000L;

    public static final long MILLISEC_PER_DAY = 24 * 60 * MILLISECOND_PER_MINUTE;
}
