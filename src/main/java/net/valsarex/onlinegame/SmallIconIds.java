/*
 * Holds the fixed resource id that AlarmReceiver passes to setSmallIcon for its notifications.
 */
package net.valsarex.onlinegame;

public abstract class SmallIconIds {
    public static final int smallIconId
            = 2131296260;
};
