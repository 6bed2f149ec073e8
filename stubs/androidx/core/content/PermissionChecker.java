package androidx.core.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Stand-in for androidx.core's PermissionChecker. androidx.core is served only as an .aar, which
 * this Maven build cannot put on javac's classpath; this asks the framework whether this process
 * holds the permission.
 */
public final class PermissionChecker {
    public static final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;

    private PermissionChecker() {}

    /** PERMISSION_GRANTED, or PackageManager.PERMISSION_DENIED. */
    public static int checkSelfPermission(Context context, String permission) {
        // Checks only the grant, never app ops, unlike androidx, which can also answer
        // PERMISSION_DENIED_APP_OP.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
