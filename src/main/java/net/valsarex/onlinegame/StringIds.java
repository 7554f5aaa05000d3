/*
 * Gathers string resource ids as static int constants so that other classes can name them through
 * one class. The first field is a literal number, and every field after it copies an id from the
 * generated R.string class. The class is abstract and has only static constants, so code reads the
 * fields directly and never needs an instance. Most field names match their resource names. Where
 * they differ, code that reads the field gets the resource the field points to, not one named
 * after the field.
 */
package net.valsarex.onlinegame;

public abstract class StringIds {
    /**
     * This value is a literal, unlike the fields below, so it stays the same whatever ids the
     * generated R class holds.
     */
    public static final int stringId
            = 2131623940;

    // String resources read by the game activity
    public static final int aboutTitle = R.string.aboutTitle;
    public static final int appbrainChannel = R.string.appbrainChannel;
    public static final int browserReady = R.string.browserReady;
    public static final int cancel = R.string.cancel;
    public static final int channelId = R.string.channelId;
    public static final int codeLabel = R.string.codeLabel;
    public static final int codeValue = R.string.codeValue;
    public static final int cookieStorageKey = R.string.cookieStorageKey;
    public static final int defaultSite = R.string.defaultSite;
    public static final int defaultTitle = R.string.defaultTitle;
    public static final int default_host = R.string.default_host;
    public static final int delete_account_message = R.string.delete_account_message;
    public static final int delete_account_title = R.string.delete_account_title;
    public static final int dialog_cancel = R.string.dialog_cancel;
    public static final int dialog_confirm = R.string.dialog_confirm;
    public static final int exchangeUrl1 = R.string.exchangeUrl1;
    public static final int exchangeUrl2 = R.string.exchangeUrl2;
    public static final int extra_button = R.string.extra_button;
    public static final int extra_button_landscape = R.string.extra_button_landscape;
    /**
     * The gameRules fields, and the agreement and neutral URLs among them, are separate resources.
     * Each one can be translated or replaced on its own.
     */
    public static final int gameRulesAgreementUrl = R.string.gameRulesAgreementUrl;
    public static final int gameRulesMessage = R.string.gameRulesMessage;
    public static final int gameRulesNegative = R.string.gameRulesNegative;
    public static final int gameRulesNeutral = R.string.gameRulesNeutral;
    public static final int gameRulesNeutralUrl = R.string.gameRulesNeutralUrl;
    public static final int gameRulesPositive = R.string.gameRulesPositive;
    public static final int gameRulesTitle = R.string.gameRulesTitle;
    public static final int gameServerUrl = R.string.gameServerUrl;
    /**
     * The field name and the resource name differ, so a search for gameUrl in the resource files
     * finds nothing. The resource is rate_requests_page_url.
     */
    public static final int gameUrl = R.string.rate_requests_page_url; // one resource for the rate page URL
    public static final int infoMessageFormat = R.string.infoMessageFormat;
    public static final int infoTitle = R.string.infoTitle;
    public static final int internalUrl = R.string.internalUrl;
    public static final int inverseBackground = R.string.inverseBackground;
    public static final int languageTitle = R.string.languageTitle;
    public static final int main_url = R.string.main_url;
    public static final int moreGamesTitle = R.string.moreGamesTitle;
    public static final int more_games_url = R.string.more_games_url;
    public static final int not_ready_message = R.string.not_ready_message;
    public static final int ok = R.string.ok;
    public static final int paymentUrl = R.string.paymentUrl;
    /**
     * The three push fields only carry resource ids. The connection string, hub name and sender id
     * themselves live in the string resources.
     */
    public static final int pushConnectionString = R.string.pushConnectionString;
    public static final int pushHubName = R.string.pushHubName;
    public static final int pushSenderId = R.string.pushSenderId;
    public static final int rateMessage = R.string.rateMessage;
    public static final int rateTitle = R.string.rateTitle;
    public static final int reviewDisabled = R.string.reviewDisabled;
    /**
     * Each share field points at its own resource. Changing one share text does not affect the
     * others.
     */
    public static final int shareChooserTitle = R.string.shareChooserTitle;
    public static final int shareLink = R.string.shareLink;
    public static final int shareOmParams = R.string.shareOmParams;
    public static final int shareSubject = R.string.shareSubject;
    public static final int shareWithParams = R.string.shareWithParams;
    public static final int siteAddress = R.string.siteAddress;
    public static final int siteLabel = R.string.siteLabel;
    public static final int site_url = R.string.site_url;
    public static final int userUrl = R.string.userUrl;
    public static final int versionLabel = R.string.versionLabel;
    public static final int waitPageHtml = R.string.waitPageHtml;
};
