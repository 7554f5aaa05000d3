/*
 * Extends the billing game activity with language selection, install and referrer attribution,
 * deep-link routing, version-update prompts and analytics reporting. onStartGame picks the UI
 * language from saved prefs, locale aliases and the supported and external locale lists, then
 * builds the EventTracker and the Adjust token table that later methods use without null checks.
 * Broadcasts reach processLocalMessage, which collects referrer channels for resolveReferrer to
 * choose from, saving the result to prefs and tracker params. Deep links become handler message
 * 500, which waits until the UI and start page are ready. JavaScript actions from the game page
 * drive level, registration, training and user-id tracking.
 */
package app.tracking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.billing.BillingGameActivity;
import logging.ErrorLogger;
import app.push.GameUtil;
import app.push.PushRecord;
import billing.purchase.PurchaseActivity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.valsarex.onlinegame.GameStringIds;
import net.valsarex.onlinegame.ValsarexOnlineGameActivity;
import net.valsarex.onlinegamewithbillingml.GlobalApplication;
import net.valsarex.onlinegamewithbillingml.PreferencesML;

import org.json.JSONObject;

public abstract class OnlineGameActivity extends BillingGameActivity {
    /**
     * Candidate referrer channels. This class adds entries only in processLocalMessage: at most
     * one install-receiver channel (type 1) and one Adjust channel (type 2). resolveReferrer then
     * picks one of them in list order.
     */
    protected ArrayList<ReferrerChannel> referrerChannels;
    /**
     * Created in onStartGame and released in onDestroy. Most callers below use it without a null
     * check, so they depend on onStartGame having run first.
     */
    protected EventTracker eventTracker = null;
    /**
     * Shared by every instance. The static initializer at the end of the class sets it at class
     * load, so it is non-null before any instance method runs.
     */
    public static TrackerFacade tracker;
    /**
     * Filled by onStartGame from the system locale: the language is stored lower case and the
     * country upper case. Both stay empty when no system locale is available.
     */
    protected String systemLanguage = "";
    protected String systemCountry = "";
    /**
     * Day (yyyyMMdd), time in seconds and user id of the last visit event sent by parseCookies.
     * They are loaded lazily from prefs, and a new visit is sent when the day or the user differs
     * from these.
     */
    protected String lastVisitTime = "";
    protected String lastVisitDate = "";
    protected String lastVisitUser = "";
    /**
     * Set by onStartGame when the system language matches a locale served by a separate package.
     * They are read by dialog 302 and offerExternalVersion.
     */
    protected String suitableExternalLocale = "";
    protected String suitableExternalPackage = "";
    protected String suitableExternalName = "";
    /**
     * One-shot flag: offerExternalVersion clears it before showing dialog 302, so the offer
     * appears at most once per onStartGame detection.
     */
    protected boolean externalVersionAvailable = false;
    /**
     * The language picked in dialog 301. It is kept in fields because the confirm dialogs'
     * listeners run later and read it from here.
     */
    protected String pendingLocale = "";
    protected String pendingLocaleName = "";
    protected String pendingExternalPackage = "";
    /**
     * Raw referrer string from the INSTALL_RECEIVER broadcast. Being private, it shadows the base
     * field of the same name: registerAppInstallation sends super.installReferrer as version_extra
     * and this one as referrer.
     */
    private String installReferrer = "";
    /**
     * Maps an event name to an Adjust token. It is parsed in onStartGame and stays null until
     * then. The keys looked up here are "level<N>", "purchase" and "reg"; a missing key or an
     * empty token sends no Adjust event.
     */
    private Bundle adjustEventTokens = null;
    /**
     * Highest level seen, persisted as last_level. Only a level above it triggers trackLevelEvent.
     */
    protected int lastLevel = 0;
    /**
     * Set by the "start" JS action, then consumed and reset by processPageFinished after every
     * finished page.
     */
    protected boolean startPageDetected = false;
    /**
     * Server time of the first registration and of the first training; 0 means not yet recorded.
     * They are persisted as app_user_register and app_user_training, which keeps the reg and
     * training events one-time.
     */
    protected long registrationTime = 0L;
    protected long trainingTime = 0L;
    /**
     * User id reported by the "user" JS action. getGameUserId returns it only when useGameUserId
     * is set, which comes from the useJsUserId resource being "1".
     */
    protected String gameUserId = "";
    protected boolean useGameUserId = false;
    /**
     * When true, applyLocale also stores the applied code upper-cased in localeCode.
     */
    protected boolean applyLocaleUpper = true;
    /**
     * Last id passed to setupUserId; checkUserIdChanged compares getGameUserId against it.
     */
    public String currentUserId = "";
    /**
     * Page name and server time of the last deep link handled by processDeeplink. onPurchaseDone
     * uses them to attribute a purchase.
     */
    protected String deeplinkPage = "";
    protected long deeplinkTime = 0L;
    /**
     * Mirrors the prefs new_version_code, new_version_name and new_version_alert. The alert flag
     * allows dialog 303; either dialog button clears and persists it.
     */
    protected int newVersionCode = 0;
    protected String newVersionName = "";
    protected boolean newVersionAlert = false;
    /**
     * From the newVersionDisabled resource; when true, every version-update notice, dialog and
     * button change is skipped.
     */
    protected boolean newVersionDisabled = false;
    /**
     * URL prefix whose first navigation marks the tutorial as started. prepareLinks may rewrite it
     * to https.
     */
    protected String tutorialUrl = "";
    /**
     * Becomes true once the app_install_registered pref is set. It stops repeat install
     * registration, and parseCookies sends visit events only after it is true.
     */
    protected boolean installRegistered = false;
    /**
     * Browser error reports are counted per activity instance, and onWebError stops sending them
     * once the count reaches maxErrors.
     */
    protected int browserErrorCount = 0;
    protected int maxErrors = 20;
    /**
     * Set once by shouldOverrideNavigation so onTutorialStarted fires only on the first matching
     * navigation.
     */
    public boolean tutorialStarted = false;
    // The UI language code; gameLanguage (the language Billing sends) is kept equal to it.
    protected String language = "";
    protected boolean languageCheck = true;
    // Per-language pref keys of the game session, login and uid; the base reads them as its *CookieKey.
    protected String gameSessionKey = "game_session";
    protected String gameLoginKey = "game_login";
    protected String gameUidKey = "game_uid";
    // Set once initUI has built the screens; deep-link pages (message 500) wait for it.
    protected boolean uiReady = false;
    // The API secret stored as current_xid for AlarmReceiver (configure(url, project, secret)).
    protected String currentXid = "";

    /**
     * Every editor in this class is committed through here, which delegates to the base's
     * applySharedPreferences; a subclass can override this one method to change how preference
     * writes are flushed.
     */
    protected void commitPreferences(final SharedPreferences.Editor editor) {
        this.applySharedPreferences(editor);
    }

    /**
     * The game runs in the browser view, so deep-link and actions-page handling switch to it
     * before opening pages.
     */
    protected void showGameView() {
        this.showBrowserView();
    }

    /**
     * The base text is formatted with the locale's display name, and a note picked by locale code
     * is appended after a blank line and framed by asterisks. For "de" the German note replaces
     * the generic one; for an unlisted code such as "en" the generic note is used. An empty note
     * appends nothing.
     */
    private String buildLocalizedMessage(final String locale, final String localeName) {
        String message = this.getString(StringIds.externalVersionMessage, localeName);
        String langpackUpdateMessage = this.getString(StringIds.externalVersionNote);
        if (locale.equals("ru")) {
            langpackUpdateMessage = this.getString(StringIds.externalVersionNoteRu);
        }
        if (locale.equals("de")) {
            langpackUpdateMessage = this.getString(StringIds.externalVersionNoteDe);
        }
        if (locale.equals("pl")) {
            langpackUpdateMessage = this.getString(StringIds.externalVersionNotePl);
        }
        if (locale.equals("it")) {
            langpackUpdateMessage = this.getString(StringIds.externalVersionNoteIt);
        }
        if (locale.equals("es")) {
            langpackUpdateMessage = this.getString(StringIds.externalVersionNoteEs);
        }
        if (locale.equals("pt")) {
            langpackUpdateMessage = this.getString(StringIds.externalVersionNotePt);
        }
        if (locale.equals("fr")) {
            langpackUpdateMessage = this.getString(StringIds.externalVersionNoteFr);
        }
        if (locale.equals("vn")) {
            langpackUpdateMessage = this.getString(StringIds.externalVersionNoteVn);
        }
        if (locale.equals("in")) {
            langpackUpdateMessage = this.getString(StringIds.externalVersionNoteIn);
        }
        if (langpackUpdateMessage.length() > 0) {
            message = message + "\n\n*** " + langpackUpdateMessage + " ***";
        }
        return message;
    }
    
    /**
     * Returns the toast text for declining the external version. A localized string is used for
     * the nine listed codes, and the generic one for every other code.
     */
    private String localizedUpdateText(final String locale) {
        String text = this.getString(StringIds.externalVersionRejected);
        if (locale.equals("ru")) {
            text = this.getString(StringIds.externalVersionRejectedRu);
        }
        if (locale.equals("de")) {
            text = this.getString(StringIds.externalVersionRejectedDe);
        }
        if (locale.equals("pl")) {
            text = this.getString(StringIds.externalVersionRejectedPl);
        }
        if (locale.equals("it")) {
            text = this.getString(StringIds.externalVersionRejectedIt);
        }
        if (locale.equals("es")) {
            text = this.getString(StringIds.externalVersionRejectedEs);
        }
        if (locale.equals("pt")) {
            text = this.getString(StringIds.externalVersionRejectedPt);
        }
        if (locale.equals("fr")) {
            text = this.getString(StringIds.externalVersionRejectedFr);
        }
        if (locale.equals("vn")) {
            text = this.getString(StringIds.externalVersionRejectedVn);
        }
        if (locale.equals("in")) {
            text = this.getString(StringIds.externalVersionRejectedIn);
        }
        return text;
    }
    
    @Override
    protected void selfHandleMessage(final Message msg) {
        // Posted by prepareOnCreate with a 50 s delay; registerAppInstallation itself returns
        // early when the install is already recorded.
        if (msg.what == 300) {
            this.registerAppInstallation();
            return;
        }
        if (msg.what == 500) {
            // arg1 carries the deeplink page id set in processDeeplink
            final int page = msg.arg1;
            // The page can only be opened once the UI is ready, referrer waiting is over, the
            // activity is visible and the start page has been opened (it would replace the page).
            // Until then, the same message is re-posted every 500 ms with no retry limit.
            if (!this.uiReady || this.referrerWaitRunning || !this.pageLoaded || this.isFinishing() || this.currentUrl.length() == 0) {
                if (this.debug) {
                    Log.v("WSK:OnlineGameActivity", "[MyTracker] Need to resend self-message for page: " + page);
                }
                final Message message = Message.obtain();
                message.what = 500;
                message.arg1 = page;
                this.handler.sendMessageDelayed(message, 500L);
                return;
            }
            if (this.debug) {
                Log.v("WSK:OnlineGameActivity", "[MyTracker] Processing open deeplink-page: " + page);
            }
            // Page ids come from processDeeplink: 1 (main) and 7 (game) both open the main page
            // button, and 2 opens the profile.
            if (page == 1 || page == 7) {
                this.showGameView();
                this.BrowserButtonClick((ImageButton)this.findViewById(ViewIds.mainPageButton));
            }
            if (page == 2) {
                this.showGameView();
                this.BrowserButtonClick((ImageButton)this.findViewById(ViewIds.profileButton));
            }
            // Page 3 (buy) opens the game view and starts the in-app purchase flow.
            if (page == 3) {
                this.showGameView();
                this.purchaseViaGoogle();
            }
            // Pages 4 and 5 use the native main view, opening the more-games screen or the login
            // view.
            if (page == 4) {
                this.showMainView();
                this.mainMenuMoreClick(null);
            }
            if (page == 5) {
                this.showMainView();
                this.showLoginView(false);
            }
            // Page 6 (action) goes through openActionsPage, which falls back to the purchase flow
            // when no action URL is stored.
            if (page == 6) {
                this.openActionsPage();
                return;
            }
        }
        else {
            super.selfHandleMessage(msg);
        }
    }
    
    /**
     * Returns true and pushes the new id to the trackers when getGameUserId differs from
     * currentUserId. Because currentUserId starts empty, the first call reports a change unless
     * the id is empty too.
     */
    protected boolean checkUserIdChanged() {
        final String newUserId = this.getGameUserId();
        if (!newUserId.equals(this.currentUserId)) {
            if (this.debug) {
                Log.w("WSK:OnlineGameActivity", "{checkUserIdChanged} User ID changed: " + this.currentUserId + " => " + newUserId);
            }
            this.setupUserId(this.currentUserId = newUserId);
            return true;
        }
        return false;
    }
    
    /**
     * The tracker user key is the language code joined with the game user id, with no separator:
     * language "de" and user "12345" give "de12345", and an unknown js user gives "de0".
     */
    public String buildUserKey() {
        String id = this.language + this.getGameUserId();
        if (this.debug) {
            Log.d("WSK:OnlineGameActivity", "[MyTracker] User ID: " + id);
        }
        return id;
    }
    
    @Override
    public void ButtonAboutSiteClick(final View v) {
        if (this.debug) {
            Log.i("WSK:OnlineGameActivity", "{ButtonAboutSiteClick}");
        }
        // Builds the site URL by adding device, package, version, language, country and user id as
        // query parameters. A URL without '?' gets '?device=android…', and one that already has a
        // query gets '&device=android…'.
        String url = this.getString(GameStringIds.aboutSiteUrl);
        url += ((url.indexOf("?") >= 0) ? "&" : "?");
        url = url + "device=android&package=" + this.packageName;
        url = url + "&version=" + this.versionCode;
        url = url + "&lang=" + this.language;
        url = url + "&country=" + this.systemCountry;
        url = url + "&uid=" + this.getGameUserId();
        // If no activity can handle the VIEW intent, the failure is only logged.
        final Intent siteIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        try {
            this.startActivity(siteIntent);
        }
        catch (Exception e) {
            ErrorLogger.error("WSK:OnlineGameActivity", "Can't open external url! URL=" + url, e);
        }
    }
    
    @Override
    public void onWebError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        if (this.debug) {
            Log.v("WSK:OnlineGameActivity", "[ML] {onBrowserReceivedError} Processing browser error...");
        }
        // The check comes before the increment, so with maxErrors 20 errors 1 to 20 are reported
        // and the 21st and later ones are dropped.
        if (this.browserErrorCount >= this.maxErrors) {
            if (this.debug) {
                Log.v("WSK:OnlineGameActivity", "[ML] {onBrowserReceivedError} Too much errors!");
            }
            return;
        }
        ++this.browserErrorCount;
        // Each report carries the failing URL, the code, the device and OS data and a numbered
        // description such as "timeout (#3)".
        final TrackerEvent event = new TrackerEvent("error");
        event.put("error", "browser");
        event.put("description", description + " (#" + this.browserErrorCount + ")");
        event.put("url", failingUrl);
        event.put("error_code", String.valueOf(errorCode));
        event.put("os_version", Build.VERSION.RELEASE);
        event.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        event.put("brand", Build.BRAND);
        event.put("model", Build.MODEL);
        // Without history only the last URL is sent; with history, up to ten entries are joined
        // with a trailing ';' after each.
        String urls = this.lastUrl;
        if (this.historyEnabled) {
            // last 10 visited urls, newest first
            urls = "";
            int n = 0;
            for (int i = this.historyList.size() - 1; i >= 0; --i) {
                urls = urls + this.historyList.get(i) + ";";
                ++n;
                if (n >= 10) {
                    break;
                }
            }
        }
        event.put("history", urls);
        this.eventTracker.send(event);
    }
    
    /**
     * Returns the deep-link string or null. With the tracker facade enabled, reading is delegated
     * to tracker.readDeepLink; otherwise the intent's data URI is used. A missing intent or
     * missing data yields null.
     */
    public String handleDeeplinkIntent(final Intent intent) {
        if (intent == null) {
            if (this.debug) {
                Log.d("WSK:OnlineGameActivity", "[ML]{handleDeeplinkIntent} Intent undefined!");
            }
            return null;
        }
        if (GlobalApplication.isMyTrackerEnabled()) {
            if (this.debug) {
                Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] {handleDeeplinkIntent} Using tracker method...");
            }
            return tracker.readDeepLink(intent);
        }
        final String action = intent.getAction();
        if (this.debug) {
            Log.d("WSK:OnlineGameActivity", "[ML]{handleDeeplinkIntent} Action: " + action);
        }
        final Uri data = intent.getData();
        if (data == null) {
            if (this.debug) {
                Log.d("WSK:OnlineGameActivity", "[ML]{handleDeeplinkIntent} App link data (URI) undefined!");
            }
            return null;
        }
        final String uri = data.toString();
        if (this.debug) {
            Log.d("WSK:OnlineGameActivity", "[ML]{handleDeeplinkIntent} URI: " + uri);
        }
        if (intent.getExtras() != null && this.debug) {
            Log.d("WSK:OnlineGameActivity", "[ML]{handleDeeplinkIntent} Extras: " + intent.getExtras().toString());
        }
        return uri;
    }
    
    @Override
    public void prepareOnCreate() {
        // The base runs first, and then the event tracker gets the session-wide params that later
        // events rely on.
        super.prepareOnCreate();
        this.eventTracker.setParam("platform", "android");
        this.eventTracker.setParam("version", this.versionName);
        this.eventTracker.setParam("version_code", String.valueOf(this.versionCode));
        this.eventTracker.setParam("lang", this.language.toUpperCase());
        this.eventTracker.setParam("slang", this.systemLanguage.toUpperCase());
        this.eventTracker.setParam("country", this.systemCountry.toUpperCase());
        this.eventTracker.setParam("app", this.getPackageName());
        this.eventTracker.setParam("guid", this.guid);
        this.eventTracker.setParam("uid", this.getGameUserId());
        this.eventTracker.setParam("debug", this.debug ? "1" : "0");
        this.eventTracker.setParam("apk", this.serverApkMode ? "1" : "0");
        this.eventTracker.setParam("currency", this.currencyCode);
        // itime is the saved install time. Before registerAppInstallation has saved one, the
        // current server time is sent instead and installRegistered stays false.
        long iTime = this.preferences.getLong("app_install_registered", 0L);
        if (iTime > 0L) {
            this.installRegistered = true;
        }
        if (iTime == 0L) {
            iTime = GameUtil.getServerTime();
        }
        this.eventTracker.setParam("itime", String.valueOf(iTime));
        this.registrationTime = this.preferences.getLong("app_user_register", 0L);
        this.trainingTime = this.preferences.getLong("app_user_training", 0L);
        if (this.registrationTime > 0L) {
            this.eventTracker.setParam("rtime", String.valueOf(this.registrationTime));
        }
        if (this.trainingTime > 0L) {
            this.eventTracker.setParam("ttime", String.valueOf(this.trainingTime));
        }
        // Referrer params at this point are whatever the base loaded; resolveReferrer and the
        // attribution handlers overwrite them later.
        this.eventTracker.setParam("referrer_source", this.referrerSource);
        this.eventTracker.setParam("referrer_channel", this.getReferrerChannel());
        this.eventTracker.setParam("referrer_extra", this.referrerExtra);
        this.eventTracker.setParam("referrer_url", this.referrerUrl);
        this.eventTracker.setParam("referrer_friend", this.referrerFriend);
        this.eventTracker.setParam("referrer_method", this.referrerMethod);
        // When no advertising id is known yet, the one saved by setAdvertisingId on an earlier run
        // is used.
        if (this.advertisingId.length() == 0) {
            final String adId = this.preferences.getString("ad_id", "");
            this.eventTracker.setParam("adid", adId);
        }
        if (GlobalApplication.isAdjustEnabled()) {
            try {
                final String adid = Adjust.getAdid();
                if (this.debug) {
                    Log.i("WSK:OnlineGameActivity", "[ML] Adjust ADID: " + adid);
                }
                this.eventTracker.setParam("adadid", adid);
            }
            catch (Exception e) {
                ErrorLogger.error("WSK:OnlineGameActivity", "[ML] Problem getting Adjust ADID!", e);
            }
        }
        // The id from trackerHelper is added only when it is non-null and non-empty.
        final String afid = GlobalApplication.trackerHelper.getAppsFlyerUid(this);
        if (afid != null && afid.length() > 0) {
            this.eventTracker.setParam("afid", afid);
        }
        // Flushing sends the collected params at once when any are set.
        if (this.eventTracker.params.size() > 0) {
            this.eventTracker.flush();
        }
        // Install registration is delayed 50 seconds (message 300) so that referrer broadcasts
        // have time to arrive first; mainMenuPlayClick can trigger it sooner.
        this.handler.sendEmptyMessageDelayed(300, 50000L);
        // The push subscription is re-requested when its tags differ from the upper-cased
        // language, unless the tags are "TEST".
        if (this.pushEnabled && !this.getGameClient().tags.equals(this.language.toUpperCase()) && !this.getGameClient().tags.equals("TEST")) {
            if (this.debug) {
                Log.i("WSK:OnlineGameActivity", "[ML] Updating push-subscription for current language: " + this.language.toUpperCase());
            }
            this.getGameClient().requestStatus(1, this.language.toUpperCase());
        }
        // The tracker facade gets the user key and language, and its instance id is sent as
        // mtadid. A failure here is only logged.
        if (GlobalApplication.isMyTrackerEnabled()) {
            if (this.debug) {
                Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Preparing custom parametes...");
            }
            try {
                final CustomParams customParams = OnlineGameActivity.tracker.getCustomParams();
                customParams.setCustomUserId(this.buildUserKey());
                customParams.setLanguage(this.language.toUpperCase());
                final String instanceId = OnlineGameActivity.tracker.getTrackingId(this);
                if (this.debug) {
                    Log.i("WSK:OnlineGameActivity", "[ML] MyTracker InstanceID: " + instanceId);
                }
                this.eventTracker.setParam("mtadid", instanceId);
            }
            catch (Exception e) {
                ErrorLogger.error("WSK:OnlineGameActivity", "[ML][MyTracker] Problem preparing custom parameters!", e);
            }
        }
        // The user id is synced before the launch deep link is handled. A failing deep link is
        // caught so that creation continues.
        this.checkUserIdChanged();
        try {
            final String url = this.handleDeeplinkIntent(this.getIntent());
            if (url != null) {
                this.processDeeplink(url, "onCreate");
            }
        }
        catch (Exception e) {
            ErrorLogger.error("WSK:OnlineGameActivity", "[ML] Problem processing with deeplink!", e);
        }
        GlobalApplication.trackerHelper.setCustomerUserId(this.guid);
    }
    
    /**
     * Shows a toast or dialog 303 only when server APK mode is on, the notice is not disabled,
     * this is not the first run and the known version is newer. For example, installed 40 and
     * known 41 passes; with onlyToast false it still needs newVersionAlert.
     */
    public void notifyAppVersionUpdate(final boolean onlyToast) {
        if (!this.serverApkMode) {
            return;
        }
        if (this.newVersionDisabled) {
            return;
        }
        if (this.firstRun) {
            return;
        }
        if (this.versionCode >= this.newVersionCode) {
            return;
        }
        if (this.debug) {
            Log.i("WSK:OnlineGameActivity", "{notifyAppVersionUpdate} Preparing new version info (onlyToast=" + onlyToast + ") (alert=" + this.newVersionAlert + ")");
        }
        if (onlyToast) {
            this.showToast(this.getString(StringIds.newVersionToast, this.newVersionName));
            return;
        }
        if (!this.newVersionAlert) {
            return;
        }
        this.showDialog(303);
    }
    
    @Override
    protected void onSetupViews() {
        // Dialog 301 is the language picker built in onCreateDialog.
        this.showDialog(301);
    }
    
    /**
     * Shows dialog 302 once when onStartGame found an external package for the system language.
     * Both scheduleDelayedTask and initMainUrl call this, and the cleared flag keeps the second
     * call silent.
     */
    protected void offerExternalVersion() {
        if (this.debug) {
            Log.d("WSK:OnlineGameActivity", "[ML] {offerExternalVersion}");
        }
        if (this.externalVersionAvailable) {
            if (this.debug) {
                Log.d("WSK:OnlineGameActivity", "[ML] suitableExternalPackage=" + this.suitableExternalPackage);
            }
            this.externalVersionAvailable = false;
            this.showDialog(302);
        }
        else if (this.debug) {
            Log.d("WSK:OnlineGameActivity", "[ML] No external verision to offer");
        }
    }
    
    @Override
    protected void showMainView() {
        // After the base shows the main view, the update notice is checked with a dialog allowed.
        super.showMainView();
        this.notifyAppVersionUpdate(false);
    }
    
    /**
     * Only the tracker facade gets an install event here; the event server's install event is sent
     * by registerAppInstallation.
     */
    protected void sendInstallEvent() {
        if (GlobalApplication.isMyTrackerEnabled()) {
            if (this.debug) {
                Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Sending install event...");
            }
            try {
                OnlineGameActivity.tracker.trackEvent("install");
            }
            catch (Exception e) {
                ErrorLogger.error("WSK:OnlineGameActivity", "[ML][MyTracker] Problem sending install event!", e);
            }
        }
    }
    
    @Override
    protected void scheduleDelayedTask() {
        if (this.debug) {
            Log.d("WSK:OnlineGameActivity", "[ML] {openStartUrl}");
        }
        this.offerExternalVersion();
        super.scheduleDelayedTask();
    }
    
    /**
     * Looks up the Adjust token named "level" plus the number, so level 5 uses key "level5".
     * Levels without a token send no Adjust event, but the tracker facade and trackerHelper are
     * still notified.
     */
    protected void trackLevelEvent(final int level) {
        if (this.debug) {
            Log.v("WSK:OnlineGameActivity", "[ML] Application event: level=" + level);
        }
        final String adjustEventToken = "level" + level;
        if (GlobalApplication.isAdjustEnabled() && this.adjustEventTokens.containsKey(adjustEventToken)) {
            final String token = this.adjustEventTokens.getString(adjustEventToken);
            if (token != null && token.length() > 0) {
                if (this.debug) {
                    Log.v("WSK:OnlineGameActivity", "[ML] Sending Adjust event with token: " + token);
                }
                try {
                    final AdjustEvent ae = new AdjustEvent(token);
                    Adjust.trackEvent(ae);
                }
                catch (Exception e) {
                    ErrorLogger.error("WSK:OnlineGameActivity", "Problem sending Adjust event!", e);
                }
            }
        }
        if (GlobalApplication.isMyTrackerEnabled()) {
            if (this.debug) {
                Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Sending level event...");
            }
            try {
                OnlineGameActivity.tracker.trackCount(level, null);
            }
            catch (Exception e) {
                ErrorLogger.error("WSK:OnlineGameActivity", "[ML][MyTracker] Problem sending level event!", e);
            }
        }
        GlobalApplication.trackerHelper.logLevelEvent(this, level);
    }
    
    /**
     * Sends only the Adjust "purchase" event, with summa as revenue in the given currency and the
     * order id when it is non-empty.
     */
    protected void trackPurchaseEvent(final double summa, final String currency, final String orderId, final String productId, final String googleOrderId) {
        if (this.debug) {
            Log.v("WSK:OnlineGameActivity", "[ML] Application event: purchase (summa=" + summa + "; currency=" + currency + "; orderId=" + orderId + "; productId=" + productId + "; googleId=" + googleOrderId + ")");
        }
        final String adjustEventToken = "purchase";
        if (GlobalApplication.isAdjustEnabled() && this.adjustEventTokens.containsKey(adjustEventToken)) {
            final String token = this.adjustEventTokens.getString(adjustEventToken);
            if (token != null && token.length() > 0) {
                if (this.debug) {
                    Log.v("WSK:OnlineGameActivity", "[ML] Sending Adjust event with token: " + token);
                }
                try {
                    final AdjustEvent ae = new AdjustEvent(token);
                    ae.setRevenue(summa, currency);
                    if (orderId != null && orderId.length() > 0) {
                        ae.setOrderId(orderId);
                    }
                    Adjust.trackEvent(ae);
                }
                catch (Exception e) {
                    ErrorLogger.error("WSK:OnlineGameActivity", "Problem sending Adjust event!", e);
                }
            }
        }
    }
    
    @Override
    protected void loadGameParams() {
        if (this.debug) {
            Log.d("WSK:OnlineGameActivity", "{ValsarexOnlineGameWithBillingMLActivity.prepareGameParams} lang=" + this.language);
        }
        this.gameSessionKey = "game_session_lang_" + this.language;
        this.gameLoginKey = "game_login_lang_" + this.language;
        this.gameUidKey = "game_uid_lang_" + this.language;
        this.sessionCookieKey = this.gameSessionKey;
        this.loginCookieKey = this.gameLoginKey;
        this.uidCookieKey = this.gameUidKey;
        if (this.debug) {
            Log.d("WSK:OnlineGameActivity", "Game key: session=" + this.gameSessionKey);
        }
        if (this.debug) {
            Log.d("WSK:OnlineGameActivity", "Game key: login=" + this.gameLoginKey);
        }
        if (this.debug) {
            Log.d("WSK:OnlineGameActivity", "Game key: uid=" + this.gameUidKey);
        }
        super.loadGameParams();
    }
    
    /**
     * Runs the registration fan-out only once per install: registrationTime, persisted as
     * app_user_register, blocks repeats. The rtime param is set before sending "reg", so the new
     * time goes with later events.
     */
    protected void trackRegistration() {
        if (this.debug) {
            Log.v("WSK:OnlineGameActivity", "[ML] Application event: registration");
        }
        if (this.registrationTime > 0L) {
            if (this.debug) {
                Log.w("WSK:OnlineGameActivity", "[ML] WARNING: Registration already recorded!");
            }
        }
        else {
            this.registrationTime = GameUtil.getServerTime();
            try {
                final SharedPreferences.Editor ed = this.preferences.edit();
                ed.putLong("app_user_register", this.registrationTime);
                this.commitPreferences(ed);
            }
            catch (Exception e) {
                ErrorLogger.error("WSK:OnlineGameActivity", "Problem saving registration time!", e);
            }
            this.eventTracker.setParam("rtime", String.valueOf(this.registrationTime));
            this.eventTracker.send(new TrackerEvent("reg"));
            final String adjustEventToken = "reg";
            if (GlobalApplication.isAdjustEnabled() && this.adjustEventTokens.containsKey(adjustEventToken)) {
                final String token = this.adjustEventTokens.getString(adjustEventToken);
                if (token != null && token.length() > 0) {
                    if (this.debug) {
                        Log.v("WSK:OnlineGameActivity", "[ML] Sending Adjust event with token: " + token);
                    }
                    try {
                        final AdjustEvent ae = new AdjustEvent(token);
                        Adjust.trackEvent(ae);
                    }
                    catch (Exception e2) {
                        ErrorLogger.error("WSK:OnlineGameActivity", "Problem sending Adjust event!", e2);
                    }
                }
            }
            if (GlobalApplication.isMyTrackerEnabled()) {
                if (this.debug) {
                    Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Sending registration event...");
                }
                try {
                    OnlineGameActivity.tracker.trackKeyValue(this.buildUserKey(), "");
                }
                catch (Exception e) {
                    ErrorLogger.error("WSK:OnlineGameActivity", "[ML][MyTracker] Problem sending MyTracker registration event!", e);
                }
            }
            GlobalApplication.trackerHelper.logRegistrationEvent(this);
        }
    }
    
    @Override
    public void addReceiverActions(final IntentFilter filter) {
        super.addReceiverActions(filter);
        if (this.debug) {
            Log.d("WSK:OnlineGameActivity", "Adding intent filter: ADJUST_ATTRIBUTION");
        }
        filter.addAction("ADJUST_ATTRIBUTION");
        if (this.debug) {
            Log.d("WSK:OnlineGameActivity", "Adding intent filter: EVENT_MANAGER_FEEDBACK");
        }
        filter.addAction("EVENT_MANAGER_FEEDBACK");
        if (this.debug) {
            Log.d("WSK:OnlineGameActivity", "Adding intent filter: MYTRACKER_ATTRIBUTION");
        }
        filter.addAction("MYTRACKER_ATTRIBUTION");
    }
    
    /**
     * Same one-time scheme as trackRegistration, using trainingTime and the app_user_training
     * pref, with a "training" event.
     */
    protected void trackTraining() {
        if (this.trainingTime > 0L) {
            if (this.debug) {
                Log.w("WSK:OnlineGameActivity", "[ML] WARNING: Training already recorded!");
            }
        }
        else {
            this.trainingTime = GameUtil.getServerTime();
            try {
                final SharedPreferences.Editor ed = this.preferences.edit();
                ed.putLong("app_user_training", this.trainingTime);
                this.commitPreferences(ed);
            }
            catch (Exception e) {
                ErrorLogger.error("WSK:OnlineGameActivity", "Problem saving training time!", e);
            }
            this.eventTracker.setParam("ttime", String.valueOf(this.trainingTime));
            this.eventTracker.send(new TrackerEvent("training"));
            if (GlobalApplication.isMyTrackerEnabled()) {
                if (this.debug) {
                    Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Sending training event...");
                }
                try {
                    OnlineGameActivity.tracker.trackEvent("training");
                }
                catch (Exception e) {
                    ErrorLogger.error("WSK:OnlineGameActivity", "[ML][MyTracker] Problem sending MyTracker training event!", e);
                }
            }
            GlobalApplication.trackerHelper.logTutorialEvent(this);
        }
    }
    
    /**
     * Empty here; shouldOverrideNavigation calls it once when the tutorial URL is first reached,
     * so a subclass can override it.
     */
    protected void onTutorialStarted() {
    }
    
    /**
     * Called by parseCookies for each new visit; sends the user key to the tracker facade and a
     * login event through trackerHelper.
     */
    protected void trackLogin() {
        if (GlobalApplication.isMyTrackerEnabled()) {
            if (this.debug) {
                Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Sending login event...");
            }
            try {
                OnlineGameActivity.tracker.trackPair(this.buildUserKey(), "");
            }
            catch (Exception e) {
                ErrorLogger.error("WSK:OnlineGameActivity", "[ML][MyTracker] Problem sending login event!", e);
            }
        }
        GlobalApplication.trackerHelper.logLoginEvent(this);
    }
    
    /**
     * The tracker's custom user id is rebuilt with buildUserKey, which reads getGameUserId;
     * callers have just stored that same id in currentUserId.
     */
    protected void setupUserId(final String userId) {
        if (this.debug) {
            Log.i("WSK:OnlineGameActivity", "[ML] EVENT: User ID changed : " + userId);
        }
        if (GlobalApplication.isMyTrackerEnabled()) {
            if (this.debug) {
                Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Setup user ID...");
            }
            try {
                OnlineGameActivity.tracker.getCustomParams().setCustomUserId(this.buildUserKey());
            }
            catch (Exception e) {
                ErrorLogger.error("WSK:OnlineGameActivity", "[ML][MyTracker] Problem setup user ID!", e);
            }
        }
    }
    
    /**
     * With no stored current_action_url the purchase flow opens instead. Otherwise links are
     * prepared, error mode is turned on and the campaign-formatted URL is opened in the game view.
     */
    public void openActionsPage() {
        final String url = this.preferences.getString("current_action_url", "");
        if (this.debug) {
            Log.i("WSK:OnlineGameActivity", "{openActionsPage} Action url: " + url);
        }
        if (url.equals("")) {
            this.showGameView();
            this.purchaseViaGoogle();
        }
        else {
            this.prepareLinks();
            this.setErrorMode(true);
            this.openBrowserUrl(this.formatCampaign(url));
            this.showGameView();
        }
    }
    
    @Override
    protected void setAdvertisingId(final String advertisingId) {
        super.setAdvertisingId(advertisingId);
        this.eventTracker.setParam("adid", this.advertisingId);
        try {
            final SharedPreferences.Editor ed = this.preferences.edit();
            ed.putString("ad_id", this.advertisingId);
            this.commitPreferences(ed);
        }
        catch (Exception e) {
            ErrorLogger.error("WSK:OnlineGameActivity", "Problem saving advertising id!", e);
        }
    }
    
    @Override
    protected void onStartGame() {
        if (this.debug) {
            Log.i("WSK:OnlineGameActivity", "[ML] processBasePrepare");
        }
        this.tutorialUrl = this.getStringOrDefault(StringIds.tutorialUrl, "");
        this.languageCheck = false;
        this.useGameUserId = this.getString(StringIds.useJsUserId).equals("1");
        this.applyLocaleUpper = this.getString(StringIds.applyLocaleCode).equals("1");
        Locale myLocale = null;
        // The system locale is read from the system resources, not from the app's own
        // configuration, because applyLocale changes the app's locale.
        if (this.getResources() != null) {
            myLocale = Resources.getSystem().getConfiguration().locale;
        }
        this.systemLanguage = ((myLocale == null) ? "" : myLocale.getLanguage().toLowerCase());
        this.systemCountry = ((myLocale == null) ? "" : myLocale.getCountry().toUpperCase());
        if (this.debug) {
            Log.i("WSK:OnlineGameActivity", "[ML] System language: " + this.systemLanguage);
        }
        if (this.debug) {
            Log.i("WSK:OnlineGameActivity", "[ML] System country: " + this.systemCountry);
        }
        // "alias:locale" pairs separated by '|'
        final String[] aliases = this.getString(StringIds.localeAliases).split("\\|");
        // Entries that do not split into exactly two parts are skipped. For example "uk:ru|by:ru"
        // maps both uk and by to ru.
        Bundle localeAliases = new Bundle();
        for (final String alias : aliases) {
            final String[] parts = alias.split(":");
            if (parts.length == 2) {
                final String localeAlias = parts[0];
                final String localeAliased = parts[1];
                localeAliases.putString(localeAlias, localeAliased);
                if (this.debug) {
                    Log.w("WSK:OnlineGameActivity", "[ML] Locale alias: " + localeAlias + " -> " + localeAliased);
                }
            }
        }
        int localeIndex = 0;
        final String[] locales = this.getString(StringIds.localeCodes).split("\\|");
        final String[] localeNames = this.getString(StringIds.localeNames).split("\\|");
        final String[] supportedLocales = this.getString(StringIds.supportedLocales).split("\\|");
        // Each supported code is looked up in localeCodes to find its display name at the same
        // index. Unknown codes are skipped, and a missing name becomes "?".
        for (String locale : supportedLocales) {
            localeIndex = -1;
            for (int j = 0; j < locales.length; ++j) {
                if (locales[j].equals(locale)) {
                    localeIndex = j;
                    break;
                }
            }
            if (localeIndex < 0) {
                if (this.debug) {
                    Log.w("WSK:OnlineGameActivity", "[ML] WARNING: Locale [" + locale + "] unknown!");
                }
            }
            else {
                String localeName = "?";
                if (localeIndex < localeNames.length) {
                    localeName = localeNames[localeIndex];
                }
                this.languages.add(new PushRecord(locale, "", localeName, ""));
            }
        }
        // "locale:package" pairs of locales served by a separate app
        final String[] externalLocales = this.getString(StringIds.externalLocales).split("\\|");
        // External locales are added to the same list with their package name and "-" as the last
        // field. The non-empty package name is what later marks a record as external.
        final Bundle externalKeys = new Bundle();
        for (final String externalLocale : externalLocales) {
            final String[] parts = externalLocale.split(":");
            if (parts.length == 2) {
                final String localeKey = parts[0];
                final String packageName = parts[1];
                localeIndex = -1;
                for (int j = 0; j < locales.length; ++j) {
                    if (locales[j].equals(localeKey)) {
                        localeIndex = j;
                        break;
                    }
                }
                if (localeIndex < 0) {
                    if (this.debug) {
                        Log.w("WSK:OnlineGameActivity", "[ML] WARNING: External locale [" + localeKey + "] unknown!");
                    }
                }
                else {
                    String localeName = "?";
                    if (localeIndex < localeNames.length) {
                        localeName = localeNames[localeIndex];
                    }
                    this.languages.add(new PushRecord(localeKey, packageName, localeName, "-"));
                    externalKeys.putString(localeKey, packageName);
                    if (this.debug) {
                        Log.i("WSK:OnlineGameActivity", "[ML] External locale supported: [" + localeKey + "] " + packageName);
                    }
                }
            }
        }
        // The saved "lang" pref wins. gameLanguage is kept equal so Billing sends the same
        // language.
        String defaultLocale = this.getString(StringIds.defaultLanguage);
        this.language = this.preferences.getString("lang", "");
        this.gameLanguage = this.language;
        if (this.debug) {
            Log.i("WSK:OnlineGameActivity", "[ML] Current language version: " + this.language + " / Default language: " + defaultLocale);
        }
        // With no saved language, session, login or uid state under the current key names means an
        // older install, which keeps the default language instead of switching to the system one.
        if (this.language.equals("")) {
            this.gameSession = this.preferences.getString(this.gameSessionKey, "");
            this.gameLogin = this.preferences.getString(this.gameLoginKey, "");
            this.gameUid = this.preferences.getString(this.gameUidKey, "");
            if (!this.gameSession.equals("") || !this.gameLogin.equals("") || !this.gameUid.equals("")) {
                if (this.debug) {
                    Log.i("WSK:OnlineGameActivity", "[ML] Old game detected - using default language!");
                }
                this.saveCurrentLanguage(defaultLocale);
            }
        }
        // For a fresh install the system language, after alias mapping, is matched against the
        // list. For example system "uk" with alias uk→ru and "ru" in the app selects "ru". If "ru"
        // exists only as an external package, the offer flag is set and the default language is
        // used.
        if (this.language.equals("")) {
            if (this.debug) {
                Log.i("WSK:OnlineGameActivity", "[ML] Preparing suitable language version...");
            }
            if (this.debug) {
                Log.i("WSK:OnlineGameActivity", "[ML] System language: " + this.systemLanguage);
            }
            String targetLocale = this.systemLanguage;
            final String aliasLocale = localeAliases.getString(targetLocale);
            if (aliasLocale != null) {
                if (this.debug) {
                    Log.i("WSK:OnlineGameActivity", "[ML] Using alias language: " + aliasLocale);
                }
                targetLocale = aliasLocale;
            }
            String inAppLocale = null;
            for (final PushRecord record : (ArrayList<PushRecord>) this.languages) {
                if (targetLocale.equals(record.code)) {
                    if (record.packageName.length() > 0) {
                        this.suitableExternalLocale = record.code;
                        this.suitableExternalPackage = record.packageName;
                        this.suitableExternalName = record.name;
                        this.externalVersionAvailable = true;
                        if (this.debug) {
                            Log.i("WSK:OnlineGameActivity", "[ML] Suitable external locale: [" + this.suitableExternalLocale + "] " + this.suitableExternalPackage);
                        }
                    }
                    else {
                        inAppLocale = record.code;
                    }
                }
            }
            if (inAppLocale == null) {
                if (this.debug) {
                    Log.i("WSK:OnlineGameActivity", "[ML] Using default language: " + defaultLocale);
                }
            }
            else {
                defaultLocale = inAppLocale;
            }
            this.saveCurrentLanguage(defaultLocale);
        }
        // applyLocale, loadGameParams and the tracker setup come after the language is final, so
        // resources and pref keys follow it.
        this.applyLocale(this.language);
        this.loadGameParams();
        this.referrerChannels = new ArrayList<ReferrerChannel>();
        this.eventTracker = new EventTracker(this);
        this.eventTracker.init(this.getString(StringIds.eventServerUrl), this.getString(StringIds.eventAppId), PurchaseActivity.unpackString(this.getString(StringIds.eventSecret)));
        this.adjustEventTokens = new Bundle();
        // Pairs use ';' here, unlike the '|' lists above; for example "level5:abc;reg:def" gives
        // two tokens.
        final String[] adjustPairs = this.getString(StringIds.adjustEventTokens).split(";");
        for (final String adjustPair : adjustPairs) {
            final String[] parts = adjustPair.split(":");
            if (parts.length == 2) {
                final String adjustEvent = parts[0];
                final String adjustToken = parts[1];
                this.adjustEventTokens.putString(adjustEvent, adjustToken);
                if (this.debug) {
                    Log.i("WSK:OnlineGameActivity", "[ML] Adjust event token: " + adjustEvent + " -> " + adjustToken);
                }
            }
        }
        this.lastLevel = this.preferences.getInt("last_level", 0);
        if (this.debug) {
            Log.i("WSK:OnlineGameActivity", "[ML] Last level on start: " + this.lastLevel);
        }
        // The version-update state saved by processLocalMessage is restored so the notice survives
        // restarts.
        this.newVersionCode = this.preferences.getInt("new_version_code", 0);
        this.newVersionName = this.preferences.getString("new_version_name", "");
        this.newVersionAlert = this.preferences.getBoolean("new_version_alert", false);
        if (this.debug) {
            Log.i("WSK:OnlineGameActivity", "[ML] newVersionCode = " + this.newVersionCode);
        }
        if (this.debug) {
            Log.i("WSK:OnlineGameActivity", "[ML] newVersionName = " + this.newVersionName);
        }
        if (this.debug) {
            Log.i("WSK:OnlineGameActivity", "[ML] newVersionAlert = " + this.newVersionAlert);
        }
        this.newVersionDisabled = this.getString(StringIds.newVersionDisabled).equals("1");
        if (this.debug) {
            Log.i("WSK:OnlineGameActivity", "[ML] newVersionDisabled = " + this.newVersionDisabled);
        }
    }
    
    /**
     * Chooses the referrer channel once. A non-final call proceeds only when both channel types
     * have arrived (two entries); a final call, from initMainUrl or registerAppInstallation,
     * decides with whatever exists. Once a channel is set, later calls return immediately.
     */
    public void resolveReferrer(final boolean finalResolve) {
        if (this.debug) {
            Log.d("WSK:OnlineGameActivity", "Processing current referrer data. Final: " + finalResolve);
        }
        if (this.referrerChannel != null && this.referrerChannel.length() > 0) {
            if (this.debug) {
                Log.d("WSK:OnlineGameActivity", "Referrer channel already defiled!");
            }
            return;
        }
        // wait for both Google and Adjust data unless this is the final attempt
        else if (!finalResolve && this.referrerChannels.size() == 2) {
            if (this.debug) {
                Log.d("WSK:OnlineGameActivity", "All referrer data ready!");
            }
        }
        else if (!finalResolve) {
            if (this.debug) {
                Log.d("WSK:OnlineGameActivity", "No need to do final referrer define...");
            }
            return;
        }
        // All fields are cleared so that the chosen channel or the defaults replace them as a
        // whole.
        this.referrerChannel = "";
        this.referrerExtra = "";
        this.referrerUrl = "";
        this.referrerFriend = "";
        this.referrerSource = "";
        this.referrerMethod = "";
        // Later accepted entries overwrite earlier ones, but an Adjust entry (type 2) is skipped
        // once anything was accepted. So [Adjust, install] picks install, [install, Adjust] keeps
        // install, and Adjust wins only when it is the sole valid channel or listed first with no
        // valid install channel after it.
        int topPriority = 0;
        for (final ReferrerChannel channel : this.referrerChannels) {
            if (!channel.isChannelValid()) {
                if (this.debug) {
                    Log.d("WSK:OnlineGameActivity", "Ignoring referrer channel: " + channel.channel + " [method: " + channel.getMethodName() + "]");
                }
            }
            else if (channel.type == 2 && topPriority != 0) {
                if (!this.debug) {
                    continue;
                }
                Log.d("WSK:OnlineGameActivity", "Ignoring Adjust because low priority!");
            }
            else {
                if (this.debug) {
                    Log.d("WSK:OnlineGameActivity", "Accepted channel: " + channel.channel + " [method: " + channel.getMethodName() + "]");
                }
                this.referrerChannel = channel.channel;
                this.referrerExtra = channel.extra;
                this.referrerUrl = channel.url;
                this.referrerFriend = channel.friend;
                this.referrerSource = channel.source;
                this.referrerMethod = channel.getMethodName();
                topPriority = channel.type;
            }
        }
        // With no valid channel the defaults come from resources, and the method is marked with
        // sourceName(0).
        if (this.referrerChannel.length() == 0) {
            this.referrerChannel = this.getString(StringIds.defaultReferrerChannel);
            this.referrerExtra = this.getString(StringIds.defaultReferrerExtra);
            this.referrerUrl = this.getString(StringIds.defaultReferrerUrl);
            this.referrerFriend = "";
            this.referrerSource = "";
            this.referrerMethod = ReferrerChannel.sourceName(0);
            if (this.debug) {
                Log.d("WSK:OnlineGameActivity", "Using default channel!");
            }
        }
        // The choice is persisted, so a later run starts with a non-empty channel and skips
        // resolution.
        try {
            final SharedPreferences.Editor ed = this.preferences.edit();
            ed.putString("referrer_channel", this.referrerChannel);
            ed.putString("referrer_extra", this.referrerExtra);
            ed.putString("referrer_url", this.referrerUrl);
            ed.putString("referrer_friend", this.referrerFriend);
            ed.putString("referrer_source", this.referrerSource);
            ed.putString("referrer_method", this.referrerMethod);
            this.commitPreferences(ed);
        }
        catch (Exception e) {
            ErrorLogger.error("WSK:OnlineGameActivity", "Can't save referrer params!", e);
        }
        this.eventTracker.setParam("referrer_channel", this.getReferrerChannel());
        this.eventTracker.setParam("referrer_extra", this.referrerExtra);
        this.eventTracker.setParam("referrer_url", this.referrerUrl);
        this.eventTracker.setParam("referrer_friend", this.referrerFriend);
        this.eventTracker.setParam("referrer_source", this.referrerSource);
        this.eventTracker.setParam("referrer_method", this.referrerMethod);
    }
    
    /**
     * Always reports a "deeplink" event. A recognized page query parameter is also remembered with
     * its time and queued as message 500 with a page id; an unknown page name maps to 0, which
     * queues nothing.
     */
    public void processDeeplink(final String deeplink, final String source) {
        if (this.debug) {
            Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Processing deeplink: " + deeplink + " Source: " + source);
        }
        if (deeplink == null) {
            return;
        }
        final Uri data = Uri.parse(deeplink);
        final String page = data.getQueryParameter("page");
        final TrackerEvent event = new TrackerEvent("deeplink");
        event.put("deeplink", deeplink);
        event.put("source", source);
        if (page != null) {
            event.put("page", page);
        }
        this.eventTracker.send(event);
        if (page != null) {
            this.deeplinkPage = page;
            this.deeplinkTime = GameUtil.getServerTime();
            // Mapping: main 1, profile 2, buy 3, moregames 4, about 5, action 6 and game 7,
            // matching the cases in selfHandleMessage.
            int pageId = 0;
            if (page.equals("main")) {
                pageId = 1;
            }
            if (page.equals("profile")) {
                pageId = 2;
            }
            if (page.equals("buy")) {
                pageId = 3;
            }
            if (page.equals("action")) {
                pageId = 6;
            }
            if (page.equals("moregames")) {
                pageId = 4;
            }
            if (page.equals("about")) {
                pageId = 5;
            }
            if (page.equals("game")) {
                pageId = 7;
            }
            if (pageId != 0) {
                if (this.debug) {
                    Log.v("WSK:OnlineGameActivity", "[MyTracker] Sending self-message for page: " + pageId);
                }
                final Message message = Message.obtain();
                message.what = 500;
                message.arg1 = pageId;
                this.handler.sendMessageDelayed(message, 500L);
            }
        }
    }
    
    @Override
    public boolean shouldInterceptUrl(final WebView view, final String url) {
        final String restrictedPrefix = this.getStringOrDefault(StringIds.restrictedUrlPrefix, "");
        if (restrictedPrefix.length() > 0) {
            if (url.startsWith(restrictedPrefix)) {
                this.showToast(this.getString(StringIds.restrictedUrlMessage));
                return false; // the warning replaces the page: the base does not open it
            }
        }
        return true;
    }
    
    /**
     * Hook called by processPageFinished after every finished page, with whether a "start" JS
     * action arrived during that page; here it only logs.
     */
    protected void processStartPage(final boolean startPage) {
        if (this.debug) {
            Log.v("WSK:OnlineGameActivity", "[ML] {processStartPage} Start page=" + startPage);
        }
    }
    
    /**
     * Records the install time once and, on first run only, sends the install event. If the pref
     * is already set, only installRegistered is refreshed. installRegistered stays false when the
     * save throws, so a later call tries again.
     */
    protected void registerAppInstallation() {
        if (this.installRegistered) {
            if (this.debug) {
                Log.i("WSK:OnlineGameActivity", "{registerAppInstallation} Application already registered!");
            }
            return;
        }
        if (this.preferences == null) {
            return;
        }
        if (this.preferences.getLong("app_install_registered", 0L) > 0L) {
            this.installRegistered = true;
            if (this.debug) {
                Log.i("WSK:OnlineGameActivity", "{registerAppInstallation} Application already registered!");
            }
            return;
        }
        final long iTime = GameUtil.getServerTime();
        try {
            final SharedPreferences.Editor ed = this.preferences.edit();
            ed.putLong("app_install_registered", iTime);
            this.commitPreferences(ed);
            this.installRegistered = true;
        }
        catch (Exception e) {
            ErrorLogger.error("WSK:OnlineGameActivity", "Problem saving install time!", e);
        }
        // On later runs the time is stored but no install event is sent.
        if (!this.firstRun) {
            if (this.debug) {
                Log.i("WSK:OnlineGameActivity", "{registerAppInstallation} Skipping [install] event on next run (not first run)!");
            }
            return;
        }
        // If attribution has not resolved yet, a final resolve is forced so the install event
        // carries a referrer.
        if (this.referrerChannel.equals("")) {
            if (this.debug) {
                Log.w("WSK:OnlineGameActivity", "WARNING: Referrer params stil undefined!");
            }
            this.resolveReferrer(true);
        }
        // The install event is built after resolution, and the referrer params are set again just
        // before sending so they match the resolved values.
        final TrackerEvent event = new TrackerEvent("install");
        event.put("version_code", String.valueOf(this.versionCode));
        event.put("version_extra", super.installReferrer);
        event.put("os_version", Build.VERSION.RELEASE);
        event.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        event.put("brand", Build.BRAND);
        event.put("model", Build.MODEL);
        event.put("referrer", this.installReferrer);
        this.eventTracker.setParam("itime", String.valueOf(iTime));
        this.eventTracker.setParam("referrer_source", this.referrerSource);
        this.eventTracker.setParam("referrer_channel", this.getReferrerChannel());
        this.eventTracker.setParam("referrer_extra", this.referrerExtra);
        this.eventTracker.setParam("referrer_url", this.referrerUrl);
        this.eventTracker.setParam("referrer_friend", this.referrerFriend);
        this.eventTracker.setParam("referrer_method", this.referrerMethod);
        this.eventTracker.send(event);
        this.sendInstallEvent();
    }
    
    /**
     * Saving a language also switches the pref keys through loadGameParams and updates the tracker
     * facade's language. It does not apply the resources locale; callers call applyLocale as well.
     */
    protected void saveCurrentLanguage(final String newLocale) {
        if (this.debug) {
            Log.i("WSK:OnlineGameActivity", "[ML] Save current language:" + newLocale);
        }
        this.language = newLocale;
        this.gameLanguage = newLocale;
        try {
            final SharedPreferences.Editor ed = this.preferences.edit();
            ed.putString("lang", newLocale);
            this.commitPreferences(ed);
        }
        catch (Exception e) {
            ErrorLogger.error("WSK:OnlineGameActivity", "[ML] Problem saving current language!", e);
        }
        this.loadGameParams();
        if (GlobalApplication.isMyTrackerEnabled()) {
            if (this.debug) {
                Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Setup language...");
            }
            try {
                OnlineGameActivity.tracker.getCustomParams().setLanguage(this.language.toUpperCase());
            }
            catch (Exception e) {
                ErrorLogger.error("WSK:OnlineGameActivity", "[ML][MyTracker] Problem setup language!", e);
            }
        }
    }
    
    @Override
    public void processJsAction(final String action, final Bundle data) {
        super.processJsAction(action, data);
        if (action.equals("user")) {
            // A missing "user" value becomes "0", which getGameUserId also uses for an empty id.
            final int level = ValsarexOnlineGameActivity.getBundleInt(data, "level");
            this.gameUserId = ValsarexOnlineGameActivity.getBundleStringOrDefault(data, "user", "0");
            if (this.useGameUserId) {
                if (this.debug) {
                    Log.v("WSK:OnlineGameActivity", "[ML] Updating user ID from js event: " + this.gameUserId);
                }
                // The uid param is refreshed here because getGameUserId reads gameUserId when
                // useGameUserId is set.
                this.eventTracker.setParam("uid", this.getGameUserId());
            }
            this.eventTracker.setParam("level", String.valueOf(level));
            this.checkUserIdChanged();
            // Only a higher level counts. With lastLevel 4, an event with level 6 stores 6 and
            // sends one level event for 6; level 5 is never reported. An event with level 4 or
            // lower sends nothing.
            if (level > this.lastLevel) {
                if (this.debug) {
                    Log.v("WSK:OnlineGameActivity", "[ML] Level up: " + level);
                }
                this.lastLevel = level;
                try {
                    final SharedPreferences.Editor ed = this.preferences.edit();
                    ed.putInt("last_level", level);
                    this.commitPreferences(ed);
                }
                catch (Exception e) {
                    ErrorLogger.error("WSK:OnlineGameActivity", "Problem saving level value!", e);
                }
                this.trackLevelEvent(level);
            }
        }
        if (action.equals("start")) {
            if (this.debug) {
                Log.v("WSK:OnlineGameActivity", "[ML] Start page detected!");
            }
            this.startPageDetected = true;
        }
        if (action.equals("training")) {
            if (this.debug) {
                Log.v("WSK:OnlineGameActivity", "[ML] JS-Event: training");
            }
            this.trackTraining();
        }
        if (action.equals("register")) {
            if (this.debug) {
                Log.v("WSK:OnlineGameActivity", "[ML] JS-Event: register");
            }
            this.trackRegistration();
        }
    }
    
    /**
     * Called from onResume on non-first runs in server APK mode.
     */
    protected void sendPingEvent() {
        if (this.debug) {
            Log.i("WSK:OnlineGameActivity", "[ML] Sending PING event...");
        }
        this.eventTracker.send(new TrackerEvent("ping"));
    }
    
    @Override
    protected void processLocalMessage(final Context context, final Intent intent) {
        super.processLocalMessage(context, intent);
        if (intent != null && intent.getAction().equals("EVENT_MANAGER_FEEDBACK")) {
            if (this.debug) {
                Log.d("WSK:OnlineGameActivity", "[ML] Processing event manager feedback...");
            }
            final Bundle params = intent.getExtras();
            final String event = ValsarexOnlineGameActivity.getBundleString(params, "event");
            final String feedback = ValsarexOnlineGameActivity.getBundleString(params, "feedback");
            if (this.debug) {
                Log.d("WSK:OnlineGameActivity", "[ML] Feedback: [" + event + "] > " + feedback);
            }
            try {
                // "feedback" lists extras keys separated by commas. Their values are saved as one
                // JSON object, so "a,b" stores {"a":…, "b":…} under the pref "feedback".
                final JSONObject data = new JSONObject();
                final String[] feedbacks = feedback.split(",");
                for (final String feedbackDataKey : feedbacks) {
                    data.put(feedbackDataKey, ValsarexOnlineGameActivity.getBundleString(params, feedbackDataKey));
                }
                final String feedbackData = data.toString();
                if (this.debug) {
                    Log.d("WSK:OnlineGameActivity", "[ML] Saving feedback: " + feedbackData);
                }
                final SharedPreferences.Editor ed = this.preferences.edit();
                ed.putString("feedback", feedbackData);
                this.commitPreferences(ed);
            }
            catch (Exception e) {
                ErrorLogger.error("WSK:OnlineGameActivity", "[ML] Problem saving feedback params!", e);
            }
            final String process = ValsarexOnlineGameActivity.getBundleString(params, "process");
            if (this.debug) {
                Log.d("WSK:OnlineGameActivity", "[ML] Process: [" + process + "]");
            }
            // A "reset" overwrites channel, extra, url, source and method from the extras, even
            // when a channel was already resolved. The friend value is left as it was.
            if (process.equals("reset")) {
                this.referrerChannel = ValsarexOnlineGameActivity.getBundleString(params, "referrer_channel");
                this.referrerExtra = ValsarexOnlineGameActivity.getBundleString(params, "referrer_extra");
                this.referrerUrl = ValsarexOnlineGameActivity.getBundleString(params, "referrer_url");
                this.referrerSource = ValsarexOnlineGameActivity.getBundleString(params, "referrer_source");
                this.referrerMethod = ValsarexOnlineGameActivity.getBundleString(params, "referrer_method");
                if (this.debug) {
                    Log.d("WSK:OnlineGameActivity", "[ML] Reset: referrer_channel=" + this.referrerChannel);
                }
                if (this.debug) {
                    Log.d("WSK:OnlineGameActivity", "[ML] Reset: referrer_extra=" + this.referrerExtra);
                }
                if (this.debug) {
                    Log.d("WSK:OnlineGameActivity", "[ML] Reset: referrer_url=" + this.referrerUrl);
                }
                if (this.debug) {
                    Log.d("WSK:OnlineGameActivity", "[ML] Reset: referrer_source=" + this.referrerSource);
                }
                try {
                    final SharedPreferences.Editor ed = this.preferences.edit();
                    ed.putString("referrer_channel", this.referrerChannel);
                    ed.putString("referrer_extra", this.referrerExtra);
                    ed.putString("referrer_url", this.referrerUrl);
                    ed.putString("referrer_source", this.referrerSource);
                    ed.putString("referrer_method", this.referrerMethod);
                    this.commitPreferences(ed);
                }
                catch (Exception e) {
                    ErrorLogger.error("WSK:OnlineGameActivity", "[ML] Problem saving referrer params!", e);
                }
                this.eventTracker.setParam("referrer_channel", this.getReferrerChannel());
                this.eventTracker.setParam("referrer_extra", this.referrerExtra);
                this.eventTracker.setParam("referrer_url", this.referrerUrl);
                this.eventTracker.setParam("referrer_source", this.referrerSource);
                this.eventTracker.setParam("referrer_method", this.referrerMethod);
            }
            // A non-numeric limit is logged and 0 is passed on.
            final String rateRequestsLimit = ValsarexOnlineGameActivity.getBundleString(params, "rate_requests_limit");
            if (rateRequestsLimit.length() > 0) {
                if (this.debug) {
                    Log.d("WSK:OnlineGameActivity", "[ML] Rate requests limit: " + rateRequestsLimit);
                }
                int limitValue = 0;
                try {
                    limitValue = Integer.parseInt(rateRequestsLimit);
                }
                catch (Exception e2) {
                    ErrorLogger.error("WSK:OnlineGameActivity", "Can't parse {rate_requests_limit_value} value!", e2);
                }
                this.setRateRequestsLimit(limitValue);
            }
            final String newVersionCodeString = ValsarexOnlineGameActivity.getBundleString(params, "new_version_code");
            final String newVersionNameString = ValsarexOnlineGameActivity.getBundleString(params, "new_version_name");
            // New-version info is taken only in server APK mode, when the notice is enabled and
            // the name differs from the stored one.
            if (this.serverApkMode && !this.newVersionName.equals(newVersionNameString) && !this.newVersionDisabled) {
                if (this.debug) {
                    Log.d("WSK:OnlineGameActivity", "[ML] New app version detected: " + newVersionNameString);
                }
                final int newVersionCodeValue = GameUtil.parseIntSafe(newVersionCodeString, "Can't parse {new_version_code} value!");
                // The alert is raised when the code beats either the stored code or the installed
                // one. Installed 40, stored 0 and server 41 alerts. Installed 40, stored 45 and
                // server 39 does not alert, yet 39 still replaces the stored values.
                if (newVersionCodeValue > this.newVersionCode || newVersionCodeValue > this.versionCode) {
                    this.newVersionName = newVersionNameString;
                    this.newVersionCode = newVersionCodeValue;
                    this.newVersionAlert = true;
                }
                else {
                    if (this.debug) {
                        Log.d("WSK:OnlineGameActivity", "[ML] New app version not alerted! (obsoleted)");
                    }
                    this.newVersionName = newVersionNameString;
                    this.newVersionCode = newVersionCodeValue;
                    this.newVersionAlert = false;
                }
                try {
                    final SharedPreferences.Editor ed = this.preferences.edit();
                    ed.putInt("new_version_code", this.newVersionCode);
                    ed.putString("new_version_name", this.newVersionName);
                    ed.putBoolean("new_version_alert", this.newVersionAlert);
                    this.commitPreferences(ed);
                }
                catch (Exception e3) {
                    ErrorLogger.error("WSK:OnlineGameActivity", "Problem saving new version params!", e3);
                }
                // The button and info views are refreshed at once so the new version shows without
                // a restart.
                this.updateNewVersionButton();
                this.updateInfoViews();
            }
        }
        else if (intent != null && intent.getAction().equals("ADJUST_ATTRIBUTION")) {
            if (this.debug) {
                Log.d("WSK:OnlineGameActivity", "[ML] Processing Adjust attribution...");
            }
            final Bundle params = intent.getExtras();
            if (params == null) {
                return;
            }
            // The Adjust device id may become available only after attribution, so it is re-read
            // here.
            if (GlobalApplication.isAdjustEnabled()) {
                try {
                    final String adid = Adjust.getAdid();
                    if (this.debug) {
                        Log.i("WSK:OnlineGameActivity", "[ML] Adjust ADID: " + adid);
                    }
                    this.eventTracker.setParam("adadid", adid);
                }
                catch (Exception e2) {
                    ErrorLogger.error("WSK:OnlineGameActivity", "[ML] Problem getting Adjust ADID!", e2);
                }
            }
            String network = ValsarexOnlineGameActivity.getBundleString(params, "network");
            final String campaign = ValsarexOnlineGameActivity.getBundleString(params, "campaign");
            final String creative = ValsarexOnlineGameActivity.getBundleString(params, "creative");
            final String adgroup = ValsarexOnlineGameActivity.getBundleString(params, "adgroup");
            String realCampaign = campaign;
            String realCreative = creative;
            String realAdgroup = adgroup;
            String realNetwork = network;
            // The literal "{NULL}" in any of the four values is treated as empty.
            if (campaign.equals("{NULL}")) {
                realCampaign = "";
            }
            if (creative.equals("{NULL}")) {
                realCreative = "";
            }
            if (adgroup.equals("{NULL}")) {
                realAdgroup = "";
            }
            if (network.equals("{NULL}")) {
                realNetwork = "";
            }
            if (this.debug) {
                Log.d("WSK:OnlineGameActivity", "[ML] Values: " + realCampaign + " / " + realCreative + " / " + realAdgroup + " / " + realNetwork);
            }
            // The Adjust data is only recorded when no channel is resolved yet and no Adjust
            // channel exists; the event below is sent in every case.
            boolean alreadyDefined = false;
            final boolean isLocked = this.referrerChannel.length() > 0;
            if (isLocked) {
                if (this.debug) {
                    Log.w("WSK:OnlineGameActivity", "[ML] Referrer channel already set! Ignoring Adjust attribution...");
                }
            }
            for (final ReferrerChannel channel : this.referrerChannels) {
                if (channel.type == 2) {
                    if (this.debug) {
                        Log.w("WSK:OnlineGameActivity", "[ML] WARNING: Adjust referrer data alredy defined!");
                    }
                    alreadyDefined = true;
                }
            }
            // a campaign that is not a numeric channel id moves into the network value
            boolean channelFixed = false;
            // A campaign that is not a number from 1 to 999999 with no leading zero is moved into
            // the source. For example network "" and campaign "summer" give source "-.summer" and
            // the default channel; "0123" and "1234567" are moved too.
            if (!realCampaign.equals("") && !realCampaign.matches("[1-9][0-9]{0,5}")) {
                if (this.debug) {
                    Log.w("WSK:OnlineGameActivity", "[ML] WARNING: Need to fix Adjust channel!");
                }
                channelFixed = true;
                if (realNetwork.equals("")) {
                    realNetwork = "-";
                }
                realNetwork = realNetwork + "." + realCampaign;
                realCampaign = this.getString(StringIds.defaultReferrerChannel);
                if (this.debug) {
                    Log.d("WSK:OnlineGameActivity", "[ML] Fixed values: " + realCampaign + " / " + realCreative + " / " + realAdgroup + " / " + realNetwork);
                }
            }
            if (!isLocked && !alreadyDefined) {
                final ReferrerChannel adjustChannel = new ReferrerChannel(2);
                adjustChannel.channel = realCampaign;
                adjustChannel.extra = realCreative;
                adjustChannel.url = realAdgroup;
                adjustChannel.source = realNetwork;
                this.referrerChannels.add(adjustChannel);
                this.resolveReferrer(false);
            }
            // The report lists every extra as key=value joined by ';', followed by IGNORED, EXISTS
            // or FIXED flags and WAIT with the referrer-wait state.
            final TrackerEvent event = new TrackerEvent("adjust");
            String valuesString = "";
            for (final String key : params.keySet()) {
                if (valuesString.length() > 0) {
                    valuesString += ";";
                }
                valuesString = valuesString + key + "=" + ValsarexOnlineGameActivity.getBundleString(params, key);
            }
            if (isLocked) {
                valuesString += ";IGNORED";
            }
            if (alreadyDefined) {
                valuesString += ";EXISTS";
            }
            if (channelFixed) {
                valuesString += ";FIXED";
            }
            valuesString = valuesString + ";WAIT=" + this.referrerWaitRunning;
            event.put("adjust", valuesString);
            if (this.debug) {
                Log.i("WSK:OnlineGameActivity", "# Adjust: " + valuesString);
            }
            this.eventTracker.send(event);
        }
        else if (intent != null && intent.getAction().equals("INSTALL_RECEIVER")) {
            if (this.debug) {
                Log.d("WSK:OnlineGameActivity", "[ML] Processing install receiver message...");
            }
            final Bundle params = intent.getExtras();
            if (params == null) {
                return;
            }
            final String channelName = ValsarexOnlineGameActivity.getBundleString(params, "channel");
            final String channelExtra = ValsarexOnlineGameActivity.getBundleString(params, "extra");
            final String channelUrl = ValsarexOnlineGameActivity.getBundleString(params, "url");
            final String channelFriend = ValsarexOnlineGameActivity.getBundleString(params, "friend");
            final String channelSource = ValsarexOnlineGameActivity.getBundleString(params, "source");
            final String channelReferrer = ValsarexOnlineGameActivity.getBundleString(params, "referrer");
            if (this.debug) {
                Log.d("WSK:OnlineGameActivity", "[ML] Values: " + channelName + " / " + channelExtra + " / " + channelUrl + " / " + channelFriend + " / " + channelSource);
            }
            // The install-receiver data is ignored once a channel is resolved or an
            // install-receiver channel is already listed.
            boolean alreadyDefined = false;
            if (this.referrerChannel.length() > 0) {
                if (this.debug) {
                    Log.w("WSK:OnlineGameActivity", "[ML] Referrer channel already set! Ignoring Google attribution...");
                }
            }
            else {
                for (final ReferrerChannel channel : this.referrerChannels) {
                    if (channel.type == 1) {
                        alreadyDefined = true;
                    }
                }
                if (alreadyDefined) {
                    if (this.debug) {
                        Log.w("WSK:OnlineGameActivity", "[ML] WARNING: Google referrer data alredy defined!");
                    }
                }
                else {
                    // Besides queuing the channel, the raw referrer is kept for the install event
                    // and installReferrerProcessed is set after the resolve attempt.
                    final ReferrerChannel googleChannel = new ReferrerChannel(1);
                    googleChannel.channel = channelName;
                    googleChannel.extra = channelExtra;
                    googleChannel.url = channelUrl;
                    googleChannel.friend = channelFriend;
                    googleChannel.source = channelSource;
                    googleChannel.referrer = channelReferrer;
                    this.referrerChannels.add(googleChannel);
                    this.installReferrer = channelReferrer;
                    this.resolveReferrer(false);
                    this.installReferrerProcessed = true;
                }
            }
        }
        else if (intent != null && intent.getAction().equals("MYTRACKER_ATTRIBUTION")) {
            if (this.debug) {
                Log.d("WSK:OnlineGameActivity", "[ML][MyTracker] Processing MyTracker attribution...");
            }
            final Bundle params = intent.getExtras();
            if (params == null) {
                return;
            }
            // The deep link goes through processDeeplink with source "attribution", the same
            // routing as intent deep links.
            final String deeplink = ValsarexOnlineGameActivity.getBundleString(params, "deeplink");
            if (deeplink != null) {
                this.processDeeplink(deeplink, "attribution");
            }
        }
    }
    
    /**
     * Sets the JVM default locale and the app resources' configuration to the given language.
     */
    protected void applyLocale(final String locale) {
        if (this.debug) {
            Log.i("WSK:OnlineGameActivity", "[ML] Set locale language: " + locale);
        }
        String newLocale = locale;
        // Android uses the legacy "in" code for Indonesian
        if (locale.equals("id") || locale.equals("ID")) {
            newLocale = "in";
            if (this.debug) {
                Log.w("WSK:OnlineGameActivity", "[ML] Locale language changed: " + newLocale);
            }
        }
        try {
            final Locale myLocale = new Locale(newLocale);
            Locale.setDefault(myLocale);
            final Configuration config = new Configuration();
            config.setToDefaults();
            config.setLocale(myLocale);
            this.getResources().updateConfiguration(config, this.getResources().getDisplayMetrics());
        }
        catch (Exception e) {
            ErrorLogger.error("WSK:OnlineGameActivity", "[ML] Problem setting locale language!", e);
        }
        // localeCode gets the mapped code, so "id" becomes "IN" when upper-casing is on.
        if (this.applyLocaleUpper) {
            this.localeCode = newLocale.toUpperCase();
        }
    }
    
    @Override
    public boolean shouldOverrideNavigation(final WebView view, final String url) {
        if (url.startsWith(this.tutorialUrl) && !this.tutorialStarted) {
            if (this.debug) {
                Log.i("WSK:OnlineGameActivity", "Tutorial started!");
            }
            this.tutorialStarted = true;
            this.onTutorialStarted();
        }
        return super.shouldOverrideNavigation(view, url);
    }
    
    /**
     * Shows the resource label, plus an HTML character reference and the new version name when a
     * newer server version is known. The text goes through Html.fromHtml.
     */
    protected void updateNewVersionButton() {
        if (this.newVersionDisabled) {
            return;
        }
        final Button newVersionButton = (Button)this.findViewById(ViewIds.newVersionButton);
        String newVersionText = this.getStringOrDefault(StringIds.newVersionButtonText, "");
        if (this.serverApkMode && this.newVersionCode > 0 && this.newVersionCode > this.versionCode) {
            newVersionText += " &#10148; ";
            newVersionText += this.newVersionName;
        }
        newVersionButton.setText(Html.fromHtml(newVersionText));
    }
    
    @Override
    protected void processPageFinished() {
        super.processPageFinished();
        if (this.startPageDetected) {
            this.processStartPage(true);
        }
        else {
            this.processStartPage(false);
        }
        this.startPageDetected = false;
        final String newUserId = this.getGameUserId();
        // Compares with the stored current_uid pref rather than currentUserId, so the user,
        // project, session and secret are saved again whenever the persisted user differs.
        if (!newUserId.equals(this.preferences.getString("current_uid", ""))) {
            if (this.debug) {
                Log.w("WSK:OnlineGameActivity", "{processPageFinished} User ID changed: " + this.currentUserId + " => " + newUserId);
            }
            this.setupUserId(this.currentUserId = newUserId);
            final String currentProject = this.getString(GameStringIds.projectId);
            this.currentXid = this.valsarexSecret;
            if (this.debug) {
                Log.i("WSK:OnlineGameActivity", "{processPageFinished} Current project: " + currentProject);
            }
            // The session is the first regex group of the last match in the payment URL's cookies.
            // The ';' appended to the cookie string gives the last cookie the same ending as the
            // others.
            String cookies = this.cookieManager.getCookie(this.paymentUrl) + ";";
            final Pattern sessionPattern = Pattern.compile(this.sessionIdRegex);
            final Matcher sessionMatcher = sessionPattern.matcher(cookies);
            String currentSession = "";
            while (sessionMatcher.find()) {
                currentSession = sessionMatcher.group(1);
            }
            // When the user id doubles as the session, it replaces the cookie value.
            if (this.userIdAsSession) {
                currentSession = this.getGameUserId();
            }
            if (this.debug) {
                Log.i("WSK:OnlineGameActivity", "{processPageFinished} Current session: " + currentSession);
            }
            try {
                final SharedPreferences.Editor ed = this.preferences.edit();
                ed.putString("current_uid", this.currentUserId);
                ed.putString("current_pid", currentProject);
                ed.putString("current_sid", currentSession);
                ed.putString("current_xid", this.currentXid);
                this.commitPreferences(ed);
            }
            catch (Exception e) {
                ErrorLogger.error("WSK:OnlineGameActivity", "{processPageFinished} Problem saving current game parameters!", e);
            }
        }
    }
    
    @Override
    public void onLoginStateChanged(final boolean loginResult) {
        if (this.debug) {
            Log.i("WSK:OnlineGameActivity", "[ML] (DISABLED) Checking languages... again:" + loginResult);
        }
    }
    
    @Override
    public void onRateEvent(final Bundle params) {
        if (this.debug) {
            Log.v("WSK:OnlineGameActivity", "[rate] {processRateEvent} Sending rate event!");
        }
        if (params == null) {
            return;
        }
        final TrackerEvent event = new TrackerEvent("rate");
        for (final String key : params.keySet()) {
            final String value = params.getString(key);
            if (value != null) {
                event.put(key, value);
            }
        }
        this.eventTracker.send(event);
    }
    
    @Override
    public void refreshCurrency() {
        super.refreshCurrency();
        if (this.eventTracker != null) {
            this.eventTracker.setParam("currency", this.currencyCode);
        }
    }
    
    @Override
    public void initMainUrl() {
        if (this.debug) {
            Log.i("WSK:OnlineGameActivity", "[ML] Processing referrer params after waiting...");
        }
        this.resolveReferrer(true);
        this.offerExternalVersion();
    }
    
    @Override
    protected void onPurchaseDone(final Bundle params, final String purchaseJson, final String purchaseSignature) {
        final String testSku = "android.test.purchased";
        super.onPurchaseDone(params, purchaseJson, purchaseSignature);
        if (this.debug) {
            Log.i("WSK:OnlineGameActivity", "Sending purchase event...");
        }
        final TrackerEvent event = new TrackerEvent("purchase");
        String productId = "unknown";
        // Each param except json_sku_details is sent with a "purchase_" prefix, and productId is
        // taken from the "productId" key; otherwise it stays "unknown".
        if (params != null) {
            for (final String key : params.keySet()) {
                if (!key.equals("json_sku_details")) {
                    final String name = "purchase_" + key;
                    final String value = ValsarexOnlineGameActivity.getBundleString(params, key);
                    if (this.debug) {
                        Log.i("WSK:OnlineGameActivity", "Purchase param: " + name + "=" + value);
                    }
                    event.put(name, value);
                    if (!key.equals("productId")) {
                        continue;
                    }
                    productId = value;
                }
            }
        }
        // attribute the purchase to a deeplink opened within the last hour
        if (this.deeplinkPage.length() > 0 && this.deeplinkTime > 0L) {
            final long elapsed = GameUtil.getServerTime() - this.deeplinkTime;
            if (elapsed < 3600L) {
                if (this.debug) {
                    Log.i("WSK:OnlineGameActivity", "Purchase deeplink page: " + this.deeplinkPage);
                }
                event.put("dl_page", this.deeplinkPage);
                event.put("dl_interval", String.valueOf(GameUtil.getServerTime() - this.deeplinkTime));
            }
        }
        this.eventTracker.send(event);
        // An empty or unparsable server_price leaves the revenue at 0.0.
        final String price = ValsarexOnlineGameActivity.getBundleString(params, "server_price");
        final String orderId = ValsarexOnlineGameActivity.getBundleString(params, "order_id");
        double summa = 0.0;
        try {
            if (!price.equals("")) {
                summa = Double.parseDouble(price);
            }
        }
        catch (Exception e) {
            ErrorLogger.error("WSK:OnlineGameActivity", "Problem parsing price value!", e);
        }
        // The order id from the purchase JSON defaults to "undefined"; the test SKU uses the SKU
        // name itself as order id.
        String googleOrderId = "";
        try {
            final JSONObject jObj = new JSONObject(purchaseJson);
            googleOrderId = jObj.optString("orderId", "undefined");
            if (productId.equals(testSku)) {
                googleOrderId = testSku;
            }
        }
        catch (Exception e2) {
            ErrorLogger.error("WSK:OnlineGameActivity", "[ML][MyTracker] Problem detecting Google order ID!", e2);
        }
        // The revenue is always reported in "USD" here, regardless of currencyCode.
        this.trackPurchaseEvent(summa, "USD", orderId, productId, googleOrderId);
        // The tracker facade gets the SKU details, the purchase JSON and the signature, then a
        // custom "purchase_<productId>" event; each step is caught separately so the second runs
        // even if the first fails.
        if (GlobalApplication.isMyTrackerEnabled()) {
            if (this.debug) {
                Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Sending purchase event...");
            }
            try {
                final String purchaseSkuDetails = params.getString("json_sku_details", "");
                if (this.debug) {
                    Log.i("WSK:OnlineGameActivity", "# purchaseSkuDetails = " + purchaseSkuDetails);
                }
                if (this.debug) {
                    Log.i("WSK:OnlineGameActivity", "# purchaseJson = " + purchaseJson);
                }
                if (this.debug) {
                    Log.i("WSK:OnlineGameActivity", "# purchaseSignature = " + purchaseSignature);
                }
                final JSONObject skuParams = new JSONObject(purchaseSkuDetails);
                final JSONObject purchaseParams = new JSONObject(purchaseJson);
                OnlineGameActivity.tracker.trackJson(skuParams, purchaseParams, purchaseSignature);
            }
            catch (Exception e3) {
                ErrorLogger.error("WSK:OnlineGameActivity", "[ML][MyTracker] Problem sending purchase event!", e3);
            }
            if (this.debug) {
                Log.v("WSK:OnlineGameActivity", "[ML][MyTracker] Sending custom purchase event...");
            }
            try {
                OnlineGameActivity.tracker.trackEvent("purchase_" + productId);
            }
            catch (Exception e3) {
                ErrorLogger.error("WSK:OnlineGameActivity", "[ML][MyTracker] Problem sending custom purchase event!", e3);
            }
        }
        GlobalApplication.trackerHelper.logPurchaseEvent(this, price, "USD", productId, googleOrderId);
    }
    
    @Override
    protected String buildExtraData(final String srcExtra) {
        String newExtra = srcExtra + "|" + this.language;
        final Date now = new Date();
        newExtra = newExtra + "|" + String.format(Locale.getDefault(), "%04d%02d%02d%02d%02d%02d%d", now.getYear() + 1900, now.getMonth() + 1, now.getDate(), now.getHours(), now.getMinutes(), now.getSeconds(), now.getTimezoneOffset());
        if (this.debug) {
            Log.i("WSK:OnlineGameActivity", "[ML]{preparePurchaseExtra} Updated extra: " + newExtra);
        }
        return newExtra;
    }
    
    @Override
    protected String buildSupportBody() {
        String body = super.buildSupportBody();
        body = body + "Lang: " + this.language + "\n";
        return body;
    }
    
    @Override
    protected void updateInfoViews() {
        super.updateInfoViews();
        if (this.serverApkMode && this.newVersionCode > 0 && this.newVersionCode > this.versionCode && !this.newVersionDisabled) {
            final TextView patchVersionText = (TextView)this.findViewById(ViewIds.newVersionText);
            if (patchVersionText != null) {
                String text = this.getStringOrDefault(GameStringIds.versionLabel, "?") + ": " + "<b>";
                text += this.versionName;
                text += " &#10148; ";
                text += this.newVersionName;
                text += "</b>";
                patchVersionText.setText(Html.fromHtml(text));
            }
        }
    }
    
    @Override
    protected String getGameLinkChannel() {
        String linkChannel = super.getGameLinkChannel();
        if (this.language.equals("pl")) {
            linkChannel = "20718";
            if (this.debug) {
                Log.i("WSK:OnlineGameActivity", "[ML] Game channel corrected:" + linkChannel);
            }
        }
        return linkChannel;
    }
    
    @Override
    public void mainMenuAboutClick(final View v) {
        // The About screen shows only the version toast, not the dialog.
        super.mainMenuAboutClick(v);
        this.notifyAppVersionUpdate(true);
    }
    
    @Override
    public void mainMenuMoreClick(final View v) {
        // Opening more games also sends a "moregames" event.
        super.mainMenuMoreClick(v);
        this.eventTracker.send(new TrackerEvent("moregames"));
    }
    
    @Override
    public void mainMenuPlayClick(final View v) {
        // Starting play registers the install right away instead of waiting for message 300.
        super.mainMenuPlayClick(v);
        this.registerAppInstallation();
        this.notifyAppVersionUpdate(false);
    }
    
    @Override
    public void mainMenuPreferencesClick(final View v) {
        if (this.debug) {
            Log.i("WSK:OnlineGameActivity", "[ML] Menu button: Preferences (overrided)");
        }
        final Intent prefs = new Intent(this, PreferencesML.class);
        this.startActivityForResult(prefs, 100);
    }
    
    @Override
    public void mainMenuShareClick(final View v) {
        // trackerHelper gets the URL last shared by the base.
        super.mainMenuShareClick(v);
        GlobalApplication.trackerHelper.logShareEvent(this, this.lastShareUrl);
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 101) {
            if (this.debug) {
                Log.i("WSK:OnlineGameActivity", "{onActivityResult} Updating locale after purchase activity! @{ValsarexOnlineGameWithBillingMLActivity}");
            }
            this.applyLocale(this.language);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog d = super.onCreateDialog(id);
        if (d != null) {
            return d;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            // Items follow the languages list order, so the clicked position indexes the same
            // record.
            case 301: {
                final ArrayList<String> languageNames = new ArrayList<String>();
                for (final PushRecord record : (ArrayList<PushRecord>) this.languages) {
                    languageNames.add(record.name);
                }
                builder.setTitle(StringIds.languageDialogTitle);
                builder.setNegativeButton(StringIds.cancel, null);
                builder.setItems(languageNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int position) {
                        if (OnlineGameActivity.this.debug) {
                            Log.i("WSK:OnlineGameActivity", "Language index selected: " + position);
                        }
                        if (position >= OnlineGameActivity.this.languages.size()) {
                            return;
                        }
                        final PushRecord record = (PushRecord) OnlineGameActivity.this.languages.get(position);
                        if (OnlineGameActivity.this.language.equals(record.code)) {
                            return;
                        }
                        OnlineGameActivity.this.pendingLocale = record.code;
                        OnlineGameActivity.this.pendingLocaleName = record.name;
                        OnlineGameActivity.this.pendingExternalPackage = record.packageName;
                        // An external language cannot be switched in place: after confirmation,
                        // the market page of its package opens.
                        if (OnlineGameActivity.this.pendingExternalPackage.length() > 0) {
                            final AlertDialog.Builder languageBuilder = new AlertDialog.Builder(OnlineGameActivity.this);
                            final AlertDialog.Builder builder2 = languageBuilder.setTitle(StringIds.languageChangeTitle);
                            final String message = OnlineGameActivity.this.buildLocalizedMessage(OnlineGameActivity.this.pendingLocale, OnlineGameActivity.this.pendingLocaleName);
                            final AlertDialog dialog2 = builder2.setMessage(message).setNegativeButton(StringIds.cancel, null).setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    OnlineGameActivity.this.openMarketApp(OnlineGameActivity.this.pendingExternalPackage);
                                }
                            }).create();
                            dialog2.show();
                        }
                        else {
                            final AlertDialog.Builder languageBuilder = new AlertDialog.Builder(OnlineGameActivity.this);
                            final AlertDialog.Builder builder2 = languageBuilder.setTitle(StringIds.languageChangeTitle).setMessage(StringIds.languageChangeMessage).setNegativeButton(StringIds.cancel, null);
                            final AlertDialog dialog2;
                            dialog2 = builder2.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // applyLocale runs before saving so that localeCode is already
                                    // updated when the push status is requested. recreate then
                                    // rebuilds the screens with the new resources and pref keys.
                                    OnlineGameActivity.this.applyLocale(OnlineGameActivity.this.pendingLocale);
                                    OnlineGameActivity.this.saveCurrentLanguage(OnlineGameActivity.this.pendingLocale);
                                    if (OnlineGameActivity.this.pushEnabled) {
                                        OnlineGameActivity.this.getGameClient().requestStatus(1, OnlineGameActivity.this.localeCode);
                                    }
                                    if (OnlineGameActivity.this.debug) {
                                        Log.w("WSK:OnlineGameActivity", "Recreating activity!...");
                                    }
                                    OnlineGameActivity.this.recreate();
                                }
                            }).create();
                            dialog2.show();
                        }
                    }
                });
                return builder.create();
            }
            // Not cancelable, so the user must choose: OK opens the market for the suitable
            // package, and Cancel shows the localized rejection toast.
            case 302: {
                builder.setTitle(StringIds.externalVersionTitle);
                final String message = this.buildLocalizedMessage(this.suitableExternalLocale, this.suitableExternalName);
                builder.setMessage(message);
                DialogInterface.OnClickListener negativeListener;
                negativeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (OnlineGameActivity.this.debug) {
                            Log.i("WSK:OnlineGameActivity", "Reject selection siutable version - notification toast");
                        }
                        OnlineGameActivity.this.showToast(OnlineGameActivity.this.localizedUpdateText(OnlineGameActivity.this.suitableExternalLocale));
                    }
                };
                builder.setNegativeButton(StringIds.cancel, negativeListener);
                DialogInterface.OnClickListener positiveListener;
                positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        OnlineGameActivity.this.openMarketApp(OnlineGameActivity.this.suitableExternalPackage);
                    }
                };
                builder.setPositiveButton(StringIds.ok, positiveListener);
                builder.setCancelable(false);
                return builder.create();
            }
            // Both buttons clear and persist new_version_alert. After either choice,
            // notifyAppVersionUpdate shows no dialog again until new-version info raises the
            // alert.
            case 303: {
                builder.setTitle(StringIds.newVersionTitle);
                builder.setMessage(this.getString(StringIds.newVersionMessage, this.newVersionName));
                DialogInterface.OnClickListener negativeListener;
                negativeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final String text = OnlineGameActivity.this.getString(StringIds.newVersionToast, OnlineGameActivity.this.newVersionName);
                        OnlineGameActivity.this.showToast(text);
                        OnlineGameActivity.this.newVersionAlert = false;
                        try {
                            final SharedPreferences.Editor ed = OnlineGameActivity.this.preferences.edit();
                            ed.putBoolean("new_version_alert", OnlineGameActivity.this.newVersionAlert);
                            OnlineGameActivity.this.commitPreferences(ed);
                        }
                        catch (Exception e) {
                            ErrorLogger.error("WSK:OnlineGameActivity", "Problem saving {newVersionAlert} parameter!", e);
                        }
                    }
                };
                builder.setNegativeButton(StringIds.later, negativeListener);
                DialogInterface.OnClickListener positiveListener;
                positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Update opens the site built by ButtonAboutSiteClick.
                        OnlineGameActivity.this.ButtonAboutSiteClick(null);
                        OnlineGameActivity.this.newVersionAlert = false;
                        try {
                            final SharedPreferences.Editor ed = OnlineGameActivity.this.preferences.edit();
                            ed.putBoolean("new_version_alert", OnlineGameActivity.this.newVersionAlert);
                            OnlineGameActivity.this.commitPreferences(ed);
                        }
                        catch (Exception e) {
                            ErrorLogger.error("WSK:OnlineGameActivity", "Problem saving {newVersionAlert} parameter!", e);
                        }
                    }
                };
                builder.setPositiveButton(StringIds.update, positiveListener);
                builder.setCancelable(false);
                return builder.create();
            }
            default: {
                return null;
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        if (this.debug) {
            Log.d("WSK:OnlineGameActivity", "[onDestroy]");
        }
        if (this.eventTracker != null) {
            this.eventTracker.release();
        }
        super.onDestroy();
    }
    
    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        try {
            final String url = this.handleDeeplinkIntent(intent);
            if (url != null) {
                this.processDeeplink(url, "onNewIntent");
            }
        }
        catch (Exception e) {
            ErrorLogger.error("WSK:OnlineGameActivity", "[ML] {onNewIntent} Problem processing with deeplink!", e);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (GlobalApplication.isAdjustEnabled()) {
                Adjust.onPause();
            }
        }
        catch (Exception e) {
            ErrorLogger.error("WSK:OnlineGameActivity", "Problem calling Adjust method {onPause}!", e);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (GlobalApplication.isAdjustEnabled()) {
                Adjust.onResume();
            }
        }
        catch (Exception e) {
            ErrorLogger.error("WSK:OnlineGameActivity", "Problem calling Adjust method {onResume}!", e);
        }
        if (this.debug) {
            Log.d("WSK:OnlineGameActivity", "{onResume} Trying to fix language locale...");
        }
        // The locale is reapplied on every resume, because the configuration may have been reset
        // while the activity was in the background.
        this.applyLocale(this.language);
        if (!this.firstRun && this.serverApkMode) {
            this.sendPingEvent();
        }
        this.notifyAppVersionUpdate(false);
    }
    
    @Override
    public String getGameUserId() {
        String userId;
        if (this.useGameUserId) {
            userId = this.gameUserId;
            if (userId == null || userId.equals("")) {
                userId = "0";
            }
            if (this.debug) {
                Log.d("WSK:OnlineGameActivity", "Game user ID (by js-event): " + userId);
            }
        }
        else {
            userId = super.getGameUserId();
        }
        return userId;
    }
    
    @Override
    protected void initUI() {
        if (this.debug) {
            Log.d("WSK:OnlineGameActivity", "[ML] {initUI} Preparing locale...");
        }
        this.applyLocale(this.language);
        if (!this.firstRun) {
            this.notifyAppVersionUpdate(true);
        }
        super.initUI();
        this.uiReady = true;
    }
    
    @Override
    protected void initExtraUi() {
        super.initExtraUi();
        if (this.serverApkMode && this.newVersionCode > 0 && this.newVersionCode > this.versionCode && !this.newVersionDisabled) {
            this.updateNewVersionButton();
        }
    }
    
    @Override
    protected void parseCookies(final boolean onResume) {
        super.parseCookies(onResume);
        this.eventTracker.setParam("uid", this.getGameUserId());
        this.checkUserIdChanged();
        if (this.preferences == null) {
            return;
        }
        // The last visit is read from prefs only when it is not yet loaded in memory.
        if (this.lastVisitDate.length() == 0) {
            this.lastVisitDate = this.preferences.getString("last_visit_date", "");
            this.lastVisitTime = this.preferences.getString("last_visit_time", "");
            this.lastVisitUser = this.preferences.getString("last_visit_user", "");
        }
        if (!this.checkInternalUrlAt(this.lastUrl, "{ParseCookies} (lastUrl)")) {
            return;
        }
        // Calendar fields 1, 2 and 5 are YEAR, MONTH (zero-based, hence +1) and DAY_OF_MONTH,
        // which give a yyyyMMdd key.
        final Calendar c = Calendar.getInstance();
        final long t = c.getTimeInMillis();
        final long secs = Math.round(t / 1000L);
        final String today = String.format("%04d%02d%02d", c.get(1), c.get(2) + 1, c.get(5));
        // one visit event per day and user
        if ((!today.equals(this.lastVisitDate) || !this.getGameUserId().equals(this.lastVisitUser)) && !this.getGameUserId().equals("") && !this.getGameUserId().equals("0") && this.installRegistered) {
            if (this.debug) {
                Log.d("WSK:OnlineGameActivity", "New visit: " + today + " = " + secs + " / " + t + " User=" + this.gameUid);
            }
            // Visits require a known user other than "0" and a registered install; the visit is
            // persisted before the "visit" and login events go out.
            this.lastVisitDate = today;
            this.lastVisitTime = String.valueOf(secs);
            this.lastVisitUser = this.getGameUserId();
            try {
                final SharedPreferences.Editor ed = this.preferences.edit();
                ed.putString("last_visit_date", this.lastVisitDate);
                ed.putString("last_visit_time", this.lastVisitTime);
                ed.putString("last_visit_user", this.lastVisitUser);
                this.commitPreferences(ed);
            }
            catch (Exception e) {
                ErrorLogger.error("WSK:OnlineGameActivity", "Problem saving last date!", e);
            }
            this.eventTracker.send(new TrackerEvent("visit"));
            this.trackLogin();
        }
    }
    
    @Override
    protected void prepareLinks() {
        if (this.forceHttps) {
            this.tutorialUrl = this.toHttpsUrl(this.tutorialUrl);
        }
        super.prepareLinks();
    }
    
    static {
        // The facade is created once when the class loads and is shared by every activity
        // instance.
        OnlineGameActivity.tracker = new TrackerFacade();
    }
}
