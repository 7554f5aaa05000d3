package net.valsarex.onlinegame;

/**
 * Toast texts of the game activity.
 */
public abstract class Messages {
    public static final int CLEARING_CACHE = R.string.clearing_cache;
}
