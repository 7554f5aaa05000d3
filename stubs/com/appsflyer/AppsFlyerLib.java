package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AppsFlyer attribution service (the calls the app makes). Nothing leaves the
 * device: it keeps and logs what it is given.
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public String devKey;
    public AppsFlyerConversionListener listener;
    public boolean started;
    public String customerUserId;
    public final List<String> loggedEvents = new ArrayList<>();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /** A fixed id once initialised, null before. */
    public String getAppsFlyerUID(Context context) {
        return devKey == null ? null : "appsflyer-stand-in-uid";
    }

    public void setDebugLog(boolean debug) {
    }

    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.listener = listener;
    }

    public void start(Context context, String devKey) {
        started = true;
        Log.d("AppsFlyer", "start");
    }

    public void logEvent(Context context, String eventName, Map<String, Object> values) {
        loggedEvents.add(eventName);
        Log.d("AppsFlyer", "logEvent " + eventName + " " + values);
    }

    public void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
    }
}
