/*
 * Keeps receivers and their filters in a map guarded by that map's own lock. sendBroadcast matches
 * filters under the lock on the caller's thread, then posts one runnable to the main looper. That
 * runnable delivers to the matched receivers after checking that each is still registered. One
 * instance per process, built on the application context, so every caller shares a single
 * registry.
 */
package com.gallevo.sdk.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's in-process broadcast bus. Intents sent here never leave the process: they reach only
 * the receivers registered here whose filter matches, on the main looper.
 */
public final class BroadcastHelper {
    /**
     * Created lazily and guarded by getInstance's class lock.
     */
    private static BroadcastHelper instance;

    private final Context appContext;
    private final Handler mainHandler;
    /**
     * A receiver maps to every filter it was registered with; it is still called at most once per
     * broadcast.
     */
    private final Map<BroadcastReceiver, List<IntentFilter>> receivers = new HashMap<>();

    private BroadcastHelper(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized BroadcastHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BroadcastHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            List<IntentFilter> filters = receivers.get(receiver);
            if (filters == null) {
                filters = new ArrayList<>();
                receivers.put(receiver, filters);
            }
            // Registering the same receiver again adds one more filter rather than replacing the
            // old ones, and duplicate filters are kept.
            filters.add(filter);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            // Drops all of the receiver's filters at once.
            receivers.remove(receiver);
        }
    }

    /**
     * Receivers are matched now and called later on the main looper; one unregistered in between
     * is skipped.
     */
    public void sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matched = new ArrayList<>();
        synchronized (receivers) {
            for (Map.Entry<BroadcastReceiver, List<IntentFilter>> entry : receivers.entrySet()) {
                for (IntentFilter filter : entry.getValue()) {
                    // A negative result means no match. With resolve false, only a type already
                    // set on the intent is compared.
                    if (filter.match(appContext.getContentResolver(), intent, false,
                            "BroadcastHelper") >= 0) {
                        matched.add(entry.getKey());
                        // Stops at the first matching filter, so the receiver is added once.
                        break;
                    }
                }
            }
        }
        // Nothing is posted when no receiver matched.
        if (matched.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : matched) {
                    synchronized (receivers) {
                        if (!receivers.containsKey(receiver)) {
                            continue;
                        }
                    }
                    // onReceive runs outside the lock, so a slow receiver does not hold up
                    // register or send calls on other threads.
                    receiver.onReceive(appContext, intent);
                }
            }
        });
    }
}
