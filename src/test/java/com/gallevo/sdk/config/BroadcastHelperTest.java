/*
 * Checks that the helper's in-process broadcast bus hands a sent intent only to receivers whose
 * filter matches its action. Delivery happens later, when the main looper runs, not inside
 * sendBroadcast. After unregistering, the receiver gets nothing more.
 */
package com.gallevo.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BroadcastHelperTest {

    @Test
    public void deliversMatchingIntentsOnTheMainLooperUntilUnregistered() {
        Context context = RuntimeEnvironment.getApplication();
        // The same helper instance is used to register, send and unregister, so the receiver and
        // the broadcasts meet on one bus.
        BroadcastHelper helper = BroadcastHelper.getInstance(context);
        final List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        helper.registerReceiver(receiver, new IntentFilter("com.gallevo.sdk.GPS"));

        helper.sendBroadcast(new Intent("com.gallevo.sdk.GPS"));
        // The Motion action does not match the GPS filter, so only one action is expected after
        // the looper idles.
        helper.sendBroadcast(new Intent("com.gallevo.sdk.Motion"));
        // Nothing is delivered until the main looper runs.
        assertEquals(0, received.size());
        // Under Robolectric, idle runs every message queued on the main looper; that is where both
        // queued broadcasts are dispatched.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals("com.gallevo.sdk.GPS", received.get(0));

        helper.unregisterReceiver(receiver);
        // The receiver is gone, so this GPS broadcast is queued but reaches nobody and the count
        // stays at 1.
        helper.sendBroadcast(new Intent("com.gallevo.sdk.GPS"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }
}
