package billing;

import net.valsarex.onlinegamewithbillingml.R;

/**
 * The settings screen's preference XML.
 */
public abstract class PreferenceRes {
    /**
     * Refers to the R class imported from the app's package, not a package-local one.
     */
    public static final int preferences = R.xml.preferences;
}
