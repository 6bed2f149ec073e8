/*
 * Checks the order in which Gallevo.setup validates its inputs: its callback reports only the
 * first check that fails. The tests show this order: notification provider, then Google Play
 * services, then driver id, then SDK key. Before each test the package gets empty manifest
 * metadata and the cached foreground flag in ManifestFlags is cleared by reflection. After each
 * test Play services availability goes back to SUCCESS and the flag is cleared again, so no
 * JVM-wide state carries over. The setup helper captures the callback's result and idles the SDK's
 * background looper and then the main looper before reading the error code.
 */
package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.gallevo.sdk.config.BackgroundHandler;
import com.gallevo.sdk.config.ManifestFlags;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GallevoSetupTest {

    /**
     * A provider class whose containers are null. Passing this class gets setup past the provider
     * check, and no test here reaches the point where a notification would be built.
     */
    public static class Provider implements GallevoNotificationProvider {
        @Override
        public GallevoNotificationContainer getInDriveNotificationContainer(Context context) {
            return null;
        }

        @Override
        public GallevoNotificationContainer getMaybeInDriveNotificationContainer(Context context) {
            return null;
        }
    }

    private Context context;

    @Before
    public void allowForeground() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Gives the package a metadata Bundle with no keys, so any manifest flag is read from an
        // empty bundle.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = new Bundle();
        forgetForegroundFlag();
    }

    @After
    public void restore() throws Exception {
        GoogleApiAvailability.getInstance().setAvailability(ConnectionResult.SUCCESS);
        forgetForegroundFlag();
    }

    // ManifestFlags keeps its first answer for the whole JVM: start from none and leave none.
    private static void forgetForegroundFlag() throws Exception {
        Field cached = ManifestFlags.class.getDeclaredField("foregroundAllowedFlag");
        cached.setAccessible(true);
        // The field is static, so the receiver passed to set is null.
        cached.set(null, null);
    }

    @Test
    public void setupReportsTheFirstFailedCheckInOrder() {
        // A 65-character driver id, which setup is expected to reject even though its characters
        // are valid.
        String tooLong = new String(new char[65]).replace('\0', 'd');

        // The provider is checked before anything else: with no provider, empty ids still yield
        // NOTIFICATION_PROVIDER_ERROR.
        assertEquals(GallevoErrorCode.NOTIFICATION_PROVIDER_ERROR,
                setup(new GallevoConfiguration("", ""), null));
        // The driver id is checked before the key: with both empty, the driver id error wins.
        assertEquals(GallevoErrorCode.INVALID_DRIVER_ID,
                setup(new GallevoConfiguration("", ""), Provider.class));
        // A slash makes the driver id invalid, as does the 65-character length below.
        assertEquals(GallevoErrorCode.INVALID_DRIVER_ID,
                setup(new GallevoConfiguration("key", "driver/1"), Provider.class));
        assertEquals(GallevoErrorCode.INVALID_DRIVER_ID,
                setup(new GallevoConfiguration("key", tooLong), Provider.class));
        // The key is checked only once the driver id passes.
        assertEquals(GallevoErrorCode.INVALID_SDK_KEY,
                setup(new GallevoConfiguration("", "driver-1"), Provider.class));

        // Any code but SUCCESS and SERVICE_VERSION_UPDATE_REQUIRED reads as unavailable.
        GoogleApiAvailability.getInstance().setAvailability(1);
        // Unavailable Play services outrank the empty driver id, but the next call shows that a
        // missing provider still comes first.
        assertEquals(GallevoErrorCode.GOOGLE_PLAY_SERVICES_UNAVAILABLE,
                setup(new GallevoConfiguration("", ""), Provider.class));
        assertEquals(GallevoErrorCode.NOTIFICATION_PROVIDER_ERROR,
                setup(new GallevoConfiguration("", ""), null));
        GoogleApiAvailability.getInstance().setAvailability(
                ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        assertEquals(GallevoErrorCode.GOOGLE_PLAY_SERVICES_UPDATE_REQUIRED,
                setup(new GallevoConfiguration("", ""), Provider.class));

        // None of the failed setups left the SDK set up.
        assertFalse(Gallevo.isSDKSetup(context));
    }

    private GallevoErrorCode setup(GallevoConfiguration configuration,
                                   Class<? extends GallevoNotificationProvider> provider) {
        // A one-element array lets the anonymous callback store the result where the enclosing
        // method can read it.
        final GallevoOperationResult[] result = new GallevoOperationResult[1];
        Gallevo.setup(context, configuration, null, provider, new GallevoOperationCallback() {
            @Override
            public void onCompletion(GallevoOperationResult operationResult) {
                result[0] = operationResult;
            }
        });
        // Setup runs on the SDK's background looper and posts its result to this (main) looper.
        shadowOf(BackgroundHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // If the callback had not run during the two idles, result[0] would still be null and this
        // line would throw a NullPointerException.
        return result[0].getErrorCode();
    }
}
