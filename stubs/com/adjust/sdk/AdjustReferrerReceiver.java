package com.adjust.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Stand-in for the Adjust attribution service's install-referrer receiver: it keeps and logs the referrer. */
public class AdjustReferrerReceiver {
    public static String lastReferrer;

    public void onReceive(Context context, Intent intent) {
        lastReferrer = intent.getStringExtra("referrer");
        Log.d("Adjust", "referrer " + lastReferrer);
    }
}
