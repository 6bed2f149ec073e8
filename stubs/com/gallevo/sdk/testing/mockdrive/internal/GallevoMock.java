package com.gallevo.sdk.testing.mockdrive.internal;

import com.gallevo.sdk.GallevoDriveDetectionMode;

/**
 * Stand-in for the SDK maker's mock-drive testing library, which is not served. In mock-drive mode
 * MockDriveManager reaches it by reflection, to hand it the app's receiver, notification provider,
 * session id and detection mode; this keeps what it is given.
 */
public final class GallevoMock {
    private static final GallevoMock INSTANCE = new GallevoMock();

    private volatile Class<?> appBroadcastReceiver;
    private volatile String appNotificationProvider;
    public volatile String sessionId;
    public volatile GallevoDriveDetectionMode driveDetectionMode;

    public static GallevoMock getInstance() {
        return INSTANCE;
    }

    /** The app's broadcast receiver class, null until it is set. */
    public Object getAppBroadcastReceiver() {
        return appBroadcastReceiver;
    }

    /** The class name of the app's notification provider, null until it is set. */
    public Object getAppNotificationProvider() {
        return appNotificationProvider;
    }

    public void setAppBroadcastReceiver(Class<?> receiverClass) {
        appBroadcastReceiver = receiverClass;
    }

    public void setAppNotificationProvider(String className) {
        appNotificationProvider = className;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setDriveDetectionMode(GallevoDriveDetectionMode mode) {
        driveDetectionMode = mode;
    }
}
