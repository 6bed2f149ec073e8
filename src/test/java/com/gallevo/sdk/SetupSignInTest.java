package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gallevo.sdk.config.GallevoSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendStandIn;

/** Setup signs in through the host's proxy (the backend stand-in). */
@RunWith(RobolectricTestRunner.class)
public class SetupSignInTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        SdkTestSupport.start();
    }

    @After
    public void stop() throws Exception {
        SdkTestSupport.stop();
    }

    @Test
    public void anAcceptedSignInSetsTheSdkUpForTheDriver() {
        GallevoOperationResult result = SdkTestSupport.setup("driver-1");

        assertTrue(result.getErrorMessage(), result.isSuccess());
        assertTrue(Gallevo.isSDKSetup(context));
        GallevoState state = Gallevo.getGallevoState(context);
        assertEquals("driver-1", state.gallevoConfiguration.getDriverId());
        // The SDK's own id for the driver, computed from the signed-in application's id.
        assertEquals(12, GallevoSharedPreferences.getInstance(context).getDriverId().length());
    }

    @Test
    public void aRejectedSignInIsAnInvalidSdkKey() {
        BackendStandIn.rejectSignIn();

        GallevoOperationResult result = SdkTestSupport.setup("driver-1");

        assertEquals(GallevoErrorCode.INVALID_SDK_KEY, result.getErrorCode());
        assertFalse(Gallevo.isSDKSetup(context));
    }
}
