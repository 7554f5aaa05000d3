/*
 * Maps the tracking keys to app.tracking's R: every resource except one adds _key_ after the
 * tracking_ prefix, and defaultLanguage points at the same resource as StringIds.defaultLanguage.
 */
package app.tracking;

/**
 * String resources read by the application, the install receiver and the settings screen.
 */
public abstract class StringKeys {
    public static final int adjustToken = R.string.tracking_key_adjust_token;
    public static final int adjustEnvironment = R.string.tracking_key_adjust_environment;
    public static final int trackerHelperKey = R.string.tracking_key_tracker_helper_key;
    public static final int myTrackerKey = R.string.tracking_key_my_tracker_key;
    public static final int myTrackerEnabled = R.string.tracking_key_my_tracker_enabled;
    public static final int appbrainChannel = R.string.tracking_key_appbrain_channel;
    public static final int defaultLanguage = R.string.tracking_default_language;
    public static final int appTitle = R.string.tracking_key_app_title;
}
