/*
 * Holds a single int constant, resId, for other code to read.
 */
package app.billing;

public abstract class IconRes {
    public static final int resId = 2131034168;
}
