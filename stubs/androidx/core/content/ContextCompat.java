package androidx.core.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Stand-in for androidx.core's ContextCompat. androidx.core is served only as an .aar, which this
 * Maven build cannot put on javac's classpath; this does the same through the framework.
 */
public final class ContextCompat {
    private ContextCompat() {}

    /** Starts a foreground service from API 26 on, a plain service before. */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
