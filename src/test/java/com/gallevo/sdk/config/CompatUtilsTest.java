/*
 * Checks two device queries under Robolectric. Both permission helpers report a denied
 * fine-location permission as not granted. The battery helper reports not plugged in when no
 * battery state has been set.
 */
package com.gallevo.sdk.config;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompatUtilsTest {

    @Test
    public void reportsADeniedPermissionAsNotGranted() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        assertFalse(CompatUtils.isPermissionGranted(app, Manifest.permission.ACCESS_FINE_LOCATION));
        // checkPermissionSafely must agree with isPermissionGranted on a plain denial.
        assertFalse(CompatUtils.checkPermissionSafely(app, Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void aDeviceWithoutABatteryStateYetIsNotPluggedIn() {
        assertFalse(BatteryUtils.isPluggedIn(RuntimeEnvironment.getApplication()));
    }
}
