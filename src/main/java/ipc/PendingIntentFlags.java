package ipc;

import android.app.PendingIntent;
import android.os.Build;

/** PendingIntent mutability flag for the running platform version. */
public abstract class PendingIntentFlags {
    // FLAG_MUTABLE from API 31 (S) on, no flag below
    public static final int MUTABLE_FLAG = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? PendingIntent.FLAG_MUTABLE : 0);
}
