/*
 * Checks what GooglePlayHelper.checkHighAccuracyLocation returns under Robolectric's Play services
 * and device shadows. With GPS on there is no error; with GPS off there is a settings error
 * carrying the failed result. With no GPS at all, a narrowed issue type is named. When Play
 * services needs an update, a connection error is returned. Availability is set on the shared
 * GoogleApiAvailability instance, so After resets it to SUCCESS.
 */
package com.gallevo.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import com.gallevo.sdk.GallevoIssueType;
import com.gallevo.sdk.GallevoSettingError;
import com.gallevo.sdk.GooglePlayConnectionError;
import com.gallevo.sdk.GooglePlaySettingsError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager =
            (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @After
    public void restorePlayServices() {
        GoogleApiAvailability.getInstance().setAvailability(ConnectionResult.SUCCESS);
    }

    @Test
    public void givesNoErrorWhenGpsIsOn() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // null means no settings error.
        assertNull(GooglePlayHelper.checkHighAccuracyLocation(app));
    }

    @Test
    public void givesTheSettingsResultWhenGpsIsOff() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        GallevoSettingError error = GooglePlayHelper.checkHighAccuracyLocation(app);

        assertTrue(error instanceof GooglePlaySettingsError);
        // The error carries the settings result whose status is not a success.
        assertFalse(((GooglePlaySettingsError) error).googlePlaySettingsResult.getStatus().isSuccess());
    }

    /** Without GPS no settings change helps (8502), and the cause is narrowed down. */
    @Test
    public void namesWifiScanningWhenSettingsCannotBeChangedAndScanningIsOff() {
        // Removing the provider, rather than disabling it, leaves no settings change that could
        // help.
        shadowOf(locationManager).removeProvider(LocationManager.GPS_PROVIDER);
        // The Wi-Fi permission is granted so the Wi-Fi state can be read to narrow the cause.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(false);
        // With Wi-Fi off and always-available scanning off, Wi-Fi scanning is named as the cause.
        shadowOf(wifiManager).setIsScanAlwaysAvailable(false);

        assertEquals(GallevoIssueType.WIFI_SCANNING_DISABLED,
                GooglePlayHelper.checkHighAccuracyLocation(app).type);
    }

    @Test
    public void namesTheLocationModeWhenSettingsCannotBeChangedAndWifiIsOn() {
        // Without GPS the location mode cannot be high accuracy.
        shadowOf(locationManager).removeProvider(LocationManager.GPS_PROVIDER);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);

        // With Wi-Fi on, Wi-Fi scanning is not the cause, so the general location settings issue
        // is named.
        assertEquals(GallevoIssueType.LOCATION_SETTINGS_ERROR,
                GooglePlayHelper.checkHighAccuracyLocation(app).type);
    }

    @Test
    public void givesTheConnectionResultWhenPlayServicesIsUnavailable() {
        // An update-required result makes Play services unavailable to the check.
        GoogleApiAvailability.getInstance()
                .setAvailability(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);

        GallevoSettingError error = GooglePlayHelper.checkHighAccuracyLocation(app);

        assertTrue(error instanceof GooglePlayConnectionError);
        // The error code set above comes back in the connection result.
        assertEquals(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED,
                ((GooglePlayConnectionError) error).connectionResult.getErrorCode());
    }
}
