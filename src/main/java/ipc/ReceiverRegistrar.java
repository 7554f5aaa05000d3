/*
 * Registers a receiver with Context.RECEIVER_EXPORTED when VersionCheck reports the flag is
 * supported, and with the two-argument overload otherwise. It returns whatever registerReceiver
 * returns: the first matching sticky broadcast, or null.
 */
package ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

public abstract class ReceiverRegistrar extends ContextCompat {

    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        Intent intent;
        if (VersionCheck.supportsReceiverExportFlag()) {
            int flag = VersionCheck.supportsReceiverExportFlag() ? Context.RECEIVER_EXPORTED : 0;
            intent = context.registerReceiver(receiver, filter, flag);
        } else {
            intent = context.registerReceiver(receiver, filter);
        }
        return intent;
    }
}
