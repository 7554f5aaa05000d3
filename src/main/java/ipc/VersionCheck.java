package ipc;

import android.os.Build;

public abstract class VersionCheck {
    /** Context.RECEIVER_EXPORTED exists from API 33 (TIRAMISU) on. */
    public static boolean supportsReceiverExportFlag() {
        // Below this level there is no such flag, so callers have to branch on this check before
        // using it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
