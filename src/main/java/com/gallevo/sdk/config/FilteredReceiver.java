/*
 * Base receiver that registers and unregisters itself through a BroadcastHelper and passes
 * broadcasts to the subclass's handleIntent only while its registered flag is set. onReceive is
 * final, so subclasses cannot skip that check. The flag is raised before registering and cleared
 * only after unregistering.
 */
package com.gallevo.sdk.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * BroadcastReceiver that only handles intents while it is registered.
 */
public abstract class FilteredReceiver extends BroadcastReceiver {
    private boolean registered;

    public final void register(BroadcastHelper helper, IntentFilter filter) {
        registered = true;
        helper.registerReceiver(this, filter);
    }

    public final void unregister(BroadcastHelper helper) {
        helper.unregisterReceiver(this);
        registered = false;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (registered)
            handleIntent(context, intent);
    }

    public abstract void handleIntent(Context context, Intent intent);
}
