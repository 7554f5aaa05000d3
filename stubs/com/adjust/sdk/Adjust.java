package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Adjust attribution service (SDK v4 calls the app makes). Nothing leaves the
 * device: it keeps and logs what it is given.
 */
public class Adjust {
    public static AdjustConfig config;
    public static final List<AdjustEvent> trackedEvents = new ArrayList<>();
    public static boolean resumed;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.d("Adjust", "onCreate token=" + adjustConfig.appToken + " environment=" + adjustConfig.environment);
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    /** A fixed id once started, null before (no attribution session yet). */
    public static String getAdid() {
        return config == null ? null : "adjust-stand-in-adid";
    }

    public static void trackEvent(AdjustEvent event) {
        trackedEvents.add(event);
        Log.d("Adjust", "trackEvent " + event.eventToken + " revenue=" + event.revenue + " " + event.currency + " order=" + event.orderId);
    }
}
