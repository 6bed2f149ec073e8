/*
 * Exercises the SDK's Android-started components: the boot and package-replaced broadcasts,
 * GallevoService's start command and the content provider created at process start. Each test gets
 * a fresh process from SdkTestSupport.start and simulates reboots or updates with newProcess,
 * which keeps preferences, alarms and jobs but drops per-process state. After a new process, the
 * tests run the looper until the SDK sets itself up again or tears itself down.
 */
package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Handler;

import com.gallevo.sdk.config.GallevoImpl2;
import com.gallevo.sdk.config.GallevoSharedPreferences;
import com.gallevo.sdk.config.LogFileManager;
import com.gallevo.sdk.config.LogLevel;
import com.gallevo.sdk.config.ReceiverDispatcher;
import com.gallevo.sdk.receiver.SetupReceiver;
import com.gallevo.sdk.services.GallevoService;
import com.gallevo.sdk.utilities.GallevoContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import standin.backend.BackendStandIn;

/** The SDK's parts that Android starts: its receivers, its service and its content provider. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        SdkTestSupport.start();
    }

    @After
    public void stop() throws Exception {
        SdkTestSupport.stop();
        // The provider's context lives as long as the process.
        ReflectionHelpers.setStaticField(GallevoContentProvider.class, "appContext", null);
    }

    @Test
    public void afterEachRebootTheSetupReceiverSetsTheSetupAlarmAgain() throws Exception {
        SdkTestSupport.setup("driver-1");
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Two rounds show that the alarm set after one reboot is itself renewed by the next boot.
        for (int reboot = 0; reboot < 2; reboot++) {
            // A reboot drops the app's alarms.
            PendingIntent alarm = shadowOf(alarms).peekNextScheduledAlarm().operation;
            alarms.cancel(alarm);
            alarm.cancel();
            // The new process clears the SDK instance, so isSDKSetup stays false until a receiver
            // restores the setup.
            SdkTestSupport.newProcess();
            assertFalse(Gallevo.isSDKSetup(app));

            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // The boot broadcast is handled on ReceiverDispatcher's own looper, which plain idle
            // does not drain.
            idleWithReceivers();

            assertEquals(SetupReceiver.class.getName(), shadowOf(shadowOf(alarms)
                    .peekNextScheduledAlarm().operation).getSavedIntent().getComponent()
                    .getClassName());
            assertTrue(Gallevo.isSDKSetup(app));
        }
    }

    @Test
    public void anAppUpdateKeepsAValidSetupAndSchedulesItsJobsAgain() throws Exception {
        SdkTestSupport.setup("driver-1");
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Every job is cancelled first, so the pending job found below must have been scheduled
        // after the update.
        jobs.cancelAll();
        SdkTestSupport.newProcess();

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        SdkTestSupport.idle();

        assertTrue(Gallevo.isSDKSetup(app));
        // Job ids are the hash code of the job's tag, as SdkTestSupport.runJob looks them up.
        assertNotNull(jobs.getPendingJob("gallevo_required_UPLOAD".hashCode()));
    }

    @Test
    public void anAppUpdateWithoutTheReceiverClassTearsTheSdkDown() throws Exception {
        SdkTestSupport.setup("driver-1");
        // The updated app no longer has the receiver class it set up with.
        app.getSharedPreferences("com.gallevo.sdk._prefs", 0).edit()
                .putString("gallevo_app_intent_service", "example.RemovedReceiver").commit();
        SdkTestSupport.newProcess();

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        SdkTestSupport.idle();

        assertNull(GallevoSharedPreferences.getInstance(app).getConfiguration());
        // The teardown leaves no configuration, no pending jobs and no alarms.
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void anAppUpdateOverSettingsItCannotReadSignsInAgain() throws Exception {
        SdkTestSupport.setup("driver-1");
        oldSettingsInANewProcess();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // The sign-in runs on the SDK's executor.
        for (int i = 0; i < 500 && !Gallevo.isSDKSetup(app); i++) {
            SdkTestSupport.idle();
        }
        assertTrue(Gallevo.isSDKSetup(app));

        // A sign-in the backend refuses tears the SDK down.
        oldSettingsInANewProcess();
        // Set after newProcess, because the process reset restores accepted sign-ins.
        BackendStandIn.rejectSignIn();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(app);
        for (int i = 0; i < 500 && prefs.getConfiguration() != null; i++) {
            SdkTestSupport.idle();
        }
        assertNull(prefs.getConfiguration());
        assertFalse(Gallevo.isSDKSetup(app));
    }

    @Test
    public void theServiceWakesASetupWaitingForIt() throws Exception {
        // Android starts it with the SDK's command, or with none when it restarts it (sticky).
        for (Intent intent : new Intent[] {
                new Intent(app, GallevoService.class).putExtra("calledFrom", 1), null}) {
            final CountDownLatch waiting = new CountDownLatch(1);
            // The thread holds setupLock until wait releases it, so any notify the service sends,
            // which also needs the lock, can only come after the thread is waiting.
            Thread setup = new Thread(() -> {
                synchronized (GallevoImpl2.setupLock) {
                    waiting.countDown();
                    try {
                        GallevoImpl2.setupLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            });
            setup.start();
            waiting.await();

            GallevoService service = Robolectric.buildService(GallevoService.class).create().get();
            // The service asks to be restarted whether it was given the SDK's intent or a null
            // one.
            assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1));

            // A thread still alive after the bounded join was never woken by the service.
            setup.join(60_000L);
            assertFalse(setup.isAlive());
        }
    }

    @Test
    public void theProviderLetsTheSdkLogBeforeItIsSetUp() throws Exception {
        // Android creates the provider when the process starts.
        Robolectric.setupContentProvider(GallevoContentProvider.class,
                app.getPackageName() + ".gallevocontentprovider");

        // An empty driver id is rejected with INVALID_DRIVER_ID, so the SDK logs an error while it
        // is still not set up.
        assertEquals(GallevoErrorCode.INVALID_DRIVER_ID, SdkTestSupport.call(cb -> Gallevo.setup(
                app, new GallevoConfiguration("standin-sdk-key", ""),
                SdkTestSupport.HostReceiver.class, SdkTestSupport.Provider.class, cb))
                .getErrorCode());

        // The error log's directory is taken from the driver id stored in the preferences, at
        // ERROR level.
        File log = new File(LogFileManager.getLogLevelDir(app,
                GallevoSharedPreferences.getInstance(app).getDriverId(), LogLevel.ERROR),
                "current.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
                .contains("Invalid value supplied for driver id"));
    }

    /**
     * The updated app starts a new process over SDK settings kept in a form this SDK does not
     * read, as an older SDK kept them.
     */
    private void oldSettingsInANewProcess() throws Exception {
        // Removing the binary config key leaves the stored settings in the older form only.
        app.getSharedPreferences("com.gallevo.sdk._prefs", 0).edit()
                .remove("gallevo_binary_sdk_config").commit();
        SdkTestSupport.newProcess();
    }

    /** Lets the receivers' own thread finish its work as well. */
    private static void idleWithReceivers() {
        SdkTestSupport.idle();
        // The dispatcher's handler is a private static, read by reflection.
        Handler receivers = ReflectionHelpers.getStaticField(ReceiverDispatcher.class, "handler");
        shadowOf(receivers.getLooper()).idle();
        // A second idle runs any work the receiver thread handed back to the main looper or to
        // services.
        SdkTestSupport.idle();
    }
}
