/*
 * Checks GallevoLogger's level filter on its in-memory buffers. It also checks that the stored SDK
 * config's save level lowers the minimum, and that a task failing on GallevoScheduledExecutor is
 * logged as an error. Each LogLevel owns a buffer that all tests share. Before empties those
 * buffers, and After restores the static minimum to INFO.
 */
package com.gallevo.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GallevoLoggerTest {

    @Before
    public void clearBuffers() {
        for (LogLevel level : LogLevel.values()) {
            level.buffer.clear();
        }
    }

    @After
    public void restoreDefaultLevel() {
        GallevoLogger.minLogLevel = Log.INFO;
    }

    @Test
    public void linesBelowTheMinimumLevelStayOutOfTheBuffers() throws Exception {
        GallevoLogger.minLogLevel = Log.INFO;

        GallevoLogger.verbose("Tag", "method", "verbose");
        GallevoLogger.debug("Tag", "method", "debug");
        GallevoLogger.info("Tag", "method", "info");
        // A formatted log call counts at INFO, which gives INFO its second entry.
        GallevoLogger.log("Tag", "method", "count %d", 3);
        GallevoLogger.warn("Tag", "method", "warn");
        GallevoLogger.error("Tag", "method", "error");
        GallevoLogger.always("Tag", "method", "always");

        assertEquals(0, LogLevel.VERBOSE.buffer.size());
        assertEquals(0, LogLevel.DEBUG.buffer.size());
        // INFO holds the info line and the formatted log line.
        assertEquals(2, LogLevel.INFO.buffer.size());
        assertEquals(1, LogLevel.WARN.buffer.size());
        // The two ERROR entries come from the error call and the always call; always is kept even
        // though nothing else sets its level.
        assertEquals(2, LogLevel.ERROR.buffer.size());

        // Index 1 is the log call, added after the info line.
        SdkLogEntry entry = LogLevel.INFO.buffer.get(1);
        // json is filled only by cacheJson, so it must run before the field is read.
        entry.cacheJson();
        JSONObject json = new JSONObject(entry.json);
        assertEquals("Tag", json.getString("component_class"));
        assertEquals("method", json.getString("component_method"));
        // The %d is formatted with 3 before the message is stored.
        assertEquals("count 3", json.getString("message"));
    }

    @Test
    public void theSaveLevelOfTheStoredSdkConfigSetsTheMinimum() {
        Context context = RuntimeEnvironment.getApplication();
        SdkLogConfig.SdkLogConfigBuilder logConfig = new SdkLogConfig.SdkLogConfigBuilder();
        logConfig.saveLevel = LogCategory.Debug;
        SdkConfig.SdkConfigBuilder config = new SdkConfig.SdkConfigBuilder();
        config.sdkLogConfig = logConfig.build();
        // The config travels in binary form, as a server response would carry it, with status 200.
        AuthenticateResponse response =
                new AuthenticateResponse(SdkConfigSerializer.toBinary(config.build()), 200);
        response.fromNetwork = true;
        // Applying the response sets the minimum from saveLevel Debug, so the debug line is kept
        // and the verbose line is not.
        GallevoSharedPreferences.getInstance(context).applyAuthenticateResponse(response);

        GallevoLogger.verbose("Tag", "method", "verbose");
        GallevoLogger.debug("Tag", "method", "debug");

        assertEquals(0, LogLevel.VERBOSE.buffer.size());
        assertEquals(1, LogLevel.DEBUG.buffer.size());
    }

    @Test
    public void aTaskThatFailsOnTheSdkExecutorIsLoggedAsAnError() throws Exception {
        GallevoScheduledExecutor executor = new GallevoScheduledExecutor(Executors.defaultThreadFactory());
        // The cast picks submit(Runnable), since a lambda that only throws would also fit
        // submit(Callable).
        executor.submit((Runnable) () -> {
            throw new IllegalStateException();
        });
        executor.shutdown();
        // Waiting for termination ensures the failed task has finished and been handled before the
        // buffer is read.
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));

        assertEquals(1, LogLevel.ERROR.buffer.size());
    }
}
