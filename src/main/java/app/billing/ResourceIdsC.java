/*
 * Holds one int constant, resId, separate from the one in IconRes.
 */
package app.billing;

public abstract class ResourceIdsC {
    public static final int resId = 2131623940;
}
