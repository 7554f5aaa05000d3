/*
 * Collects the tracking activity's string ids from app.tracking's own R, which is what the
 * unqualified R in this package resolves to; each resource name is the constant's camelCase name
 * turned into snake_case with a tracking_ prefix. The constants form groups: locale settings,
 * event server settings, referrer values, and the texts of the new-version, language and
 * external-version dialogs. The external-version note and rejected texts each come as one plain id
 * plus one id per language suffix.
 */
package app.tracking;

/**
 * String resources read by the tracking activity.
 */
public abstract class StringIds {
    /**
     * The four locale lists are read together: TrackingJobsTest expects a "uk" system locale to
     * land on the in-app "ru" through the aliases, and a "de" one, served by a separate app, to
     * fall back to "en".
     */
    public static final int localeAliases = R.string.tracking_locale_aliases;
    public static final int localeCodes = R.string.tracking_locale_codes;
    public static final int localeNames = R.string.tracking_locale_names;
    public static final int supportedLocales = R.string.tracking_supported_locales;
    public static final int externalLocales = R.string.tracking_external_locales;
    /**
     * The same resource is also exported as StringKeys.defaultLanguage, so both classes read one
     * value.
     */
    public static final int defaultLanguage = R.string.tracking_default_language;
    public static final int useJsUserId = R.string.tracking_use_js_user_id;
    public static final int applyLocaleCode = R.string.tracking_apply_locale_code;
    public static final int newVersionDisabled = R.string.tracking_new_version_disabled;
    public static final int tutorialUrl = R.string.tracking_tutorial_url;
    /**
     * These three line up with EventTracker.init's three arguments; init turns a null into an
     * empty string, and flush keeps every event queued while the URL is empty.
     */
    public static final int eventServerUrl = R.string.tracking_event_server_url;
    public static final int eventAppId = R.string.tracking_event_app_id;
    public static final int eventSecret = R.string.tracking_event_secret;
    public static final int adjustEventTokens = R.string.tracking_adjust_event_tokens;
    /**
     * Named after three of EventTracker's reply keys: referrer_channel, referrer_extra and
     * referrer_url.
     */
    public static final int defaultReferrerChannel = R.string.tracking_default_referrer_channel;
    public static final int defaultReferrerExtra = R.string.tracking_default_referrer_extra;
    public static final int defaultReferrerUrl = R.string.tracking_default_referrer_url;
    public static final int restrictedUrlPrefix = R.string.tracking_restricted_url_prefix;
    public static final int restrictedUrlMessage = R.string.tracking_restricted_url_message;
    public static final int newVersionTitle = R.string.tracking_new_version_title;
    public static final int newVersionMessage = R.string.tracking_new_version_message;
    public static final int newVersionToast = R.string.tracking_new_version_toast;
    public static final int newVersionButtonText = R.string.tracking_new_version_button_text;
    public static final int later = R.string.tracking_later;
    public static final int update = R.string.tracking_update;
    public static final int ok = R.string.tracking_ok;
    public static final int cancel = R.string.tracking_cancel;
    public static final int languageDialogTitle = R.string.tracking_language_dialog_title;
    public static final int languageChangeTitle = R.string.tracking_language_change_title;
    public static final int languageChangeMessage = R.string.tracking_language_change_message;
    public static final int externalVersionTitle = R.string.tracking_external_version_title;
    public static final int externalVersionMessage = R.string.tracking_external_version_message;
    public static final int externalVersionNote = R.string.tracking_external_version_note;
    /**
     * Each language has its own note resource; the suffix list is the same nine here and in the
     * rejected texts below, so a new language needs a line in both groups.
     */
    public static final int externalVersionNoteRu = R.string.tracking_external_version_note_ru;
    public static final int externalVersionNoteDe = R.string.tracking_external_version_note_de;
    public static final int externalVersionNotePl = R.string.tracking_external_version_note_pl;
    public static final int externalVersionNoteIt = R.string.tracking_external_version_note_it;
    public static final int externalVersionNoteEs = R.string.tracking_external_version_note_es;
    public static final int externalVersionNotePt = R.string.tracking_external_version_note_pt;
    public static final int externalVersionNoteFr = R.string.tracking_external_version_note_fr;
    public static final int externalVersionNoteVn = R.string.tracking_external_version_note_vn;
    public static final int externalVersionNoteIn = R.string.tracking_external_version_note_in;
    public static final int externalVersionRejected = R.string.tracking_external_version_rejected;
    public static final int externalVersionRejectedRu = R.string.tracking_external_version_rejected_ru;
    public static final int externalVersionRejectedDe = R.string.tracking_external_version_rejected_de;
    public static final int externalVersionRejectedPl = R.string.tracking_external_version_rejected_pl;
    public static final int externalVersionRejectedIt = R.string.tracking_external_version_rejected_it;
    public static final int externalVersionRejectedEs = R.string.tracking_external_version_rejected_es;
    public static final int externalVersionRejectedPt = R.string.tracking_external_version_rejected_pt;
    public static final int externalVersionRejectedFr = R.string.tracking_external_version_rejected_fr;
    public static final int externalVersionRejectedVn = R.string.tracking_external_version_rejected_vn;
    public static final int externalVersionRejectedIn = R.string.tracking_external_version_rejected_in;
}
