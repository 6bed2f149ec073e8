/*
 * Checks that ManifestFlags reads its settings from the application's manifest meta-data bundle,
 * which each test sets through Robolectric's package-manager shadow before the first read. Before
 * each test, reflection sets six static cache fields to null, so each test reads the bundle it set
 * and not a value an earlier test left in the JVM. One test shows that a true disable_upload entry
 * makes isUploadDisabled true, while a true disable_foreground entry makes isForegroundAllowed
 * false. The other shows that with no bundle at all, every flag keeps its default and the proxy
 * URL is null.
 */
package com.gallevo.sdk.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestFlagsTest {

    /** The flags are cached per process; other tests in this JVM may have read them already. */
    @Before
    public void clearCachedFlags() throws Exception {
        for (String name : new String[] {"foregroundAllowedFlag", "uploadDisabledFlag", "mockDriveEnabledFlag",
                "proxyUrl", "forceCleanupEnabledFlag", "speedingDataDisabledFlag"}) {
            // getDeclaredField throws if one of these names no longer exists, so a renamed cache
            // field fails the setup instead of leaving a stale value behind.
            Field cached = ManifestFlags.class.getDeclaredField(name);
            cached.setAccessible(true);
            // The null receiver works only because these fields are static.
            cached.set(null, null);
        }
    }

    @Test
    public void readsTheAppsMetaDataWithForegroundInverted() {
        Context context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putBoolean("com.gallevo.sdk.disable_upload", true);
        metaData.putBoolean("com.gallevo.sdk.disable_foreground", true);
        // The bundle replaces the app's meta-data before any flag is read, and the cache was just
        // cleared, so these two entries are what the reads below see.
        shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;

        assertTrue(ManifestFlags.isUploadDisabled(context));
        // true means "foreground allowed", so a manifest that disables it reads false.
        assertFalse(ManifestFlags.isForegroundAllowed(context));
        // No mock-drive entry is in the bundle, so the flag falls back to its default.
        assertFalse(ManifestFlags.isMockDriveEnabled(context));
    }

    @Test
    public void anAppWithoutMetaDataGetsTheDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        // The bundle is set to null, not left empty, so the defaults must hold when the app
        // declares no meta-data at all.
        shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = null;

        assertTrue(ManifestFlags.isForegroundAllowed(context));
        assertFalse(ManifestFlags.isUploadDisabled(context));
        assertNull(ManifestFlags.getProxyUrl(context));
        assertFalse(ManifestFlags.isMockDriveEnabled(context));
        assertFalse(ManifestFlags.isForceCleanupEnabled(context));
        assertFalse(ManifestFlags.isSpeedingDataDisabled(context));
    }
}
