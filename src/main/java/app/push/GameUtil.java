/*
 * Static helpers for the push code: a network presence check, a seconds clock that stays steady
 * between wall-clock reads, and integer parsing that logs failures and falls back to zero.
 */
package app.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import logging.ErrorLogger;

public abstract class GameUtil {
    private static long baseSeconds = 0;
    private static long baseNanos = 0;

    /**
     * True whenever an active network entry exists, without checking that it is connected.
     */
    public static boolean isOnline(Context context) {
        // Checking connection
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        return netInfo != null;
    }

    public static long getServerTime() {
        // Wall clock seconds, resynchronized every 600 seconds and advanced by the monotonic clock in between
        long nowSeconds = System.currentTimeMillis() / 1000;
        if (baseSeconds == 0 || (baseSeconds > 0 && nowSeconds - baseSeconds > 600)) {
            baseSeconds = nowSeconds;
            baseNanos = System.nanoTime();
        }
        long nowNanos = System.nanoTime();
        // Integer division drops the fraction before rounding, so 250.7 seconds of elapsed time
        // adds 250 to the base.
        long elapsedSeconds = Math.round((nowNanos - baseNanos) / 1000000000L);
        return baseSeconds + elapsedSeconds;
    }

    public static int parseIntSafe(String val, String source) {
        // Returns 0 for null or non-numeric input, and logs the failure under source.
        int parsed = 0;
        try {
            parsed = Integer.parseInt(val);
        } catch (Exception e) {
            ErrorLogger.logError("WSK:OnlineGame.Util", source, e);
        }
        return parsed;
    }

}
