/*
 * Re-arms the repeating alarm by passing the context to
 * ValsarexOnlineGameActivity.setupRepeatedAlarm. It logs the intent's action but does the same
 * thing whatever the action is.
 */
package net.valsarex.onlinegame.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.valsarex.onlinegame.ValsarexOnlineGameActivity;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context _context, Intent _intent) {
        Log.i("WSK:BootReceiver", "{BootReceiver.onReceive} action=" + _intent.getAction());
        Log.i("WSK:BootReceiver", "Boot completed! Setting up repeated alarm...");
        ValsarexOnlineGameActivity.setupRepeatedAlarm(_context);
    }
}
