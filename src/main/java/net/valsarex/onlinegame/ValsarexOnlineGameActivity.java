/*
 * Hosts an online game in a WebView inside an abstract activity whose subclasses supply the URL
 * and event hooks. onCreate reads flags from string resources and state from two SharedPreferences
 * stores, builds the WebView, then either starts at once when the install referrer channel is
 * known or runs ReferrerWaitTask first. Both paths end in openStartPageTask, which writes the
 * session cookies and opens the start URL, and in RegisterAppTask, which reports each new app
 * version once. BrowserViewClient routes every clicked link (internal, external, rate page,
 * payment), keeps a local history and reads the session cookies back after each page. The screen
 * shown is the activityState value (main menu, about, browser) redrawn by updateView, and the rate
 * request overlay takes priority over all three.
 */
package net.valsarex.onlinegame;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.fragment.app.FragmentActivity;
import com.android.installreferrer.api.InstallReferrerClient;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;
import logging.ErrorLogger;
import net.valsarex.onlinegame.util.AlarmReceiver;
import net.valsarex.onlinegame.util.BootReceiver;
import support.SupportClient;
import support.SupportListener;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import java.util.Locale;
import java.util.Random;
import app.push.GameUtil;
import app.push.PushRecord;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import java.nio.charset.StandardCharsets;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.preference.PreferenceManager;
import app.push.PushManager;
import java.util.regex.Matcher;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.MotionEvent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.webkit.WebViewFeature;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.KeyEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;
import java.util.Calendar;
import android.util.Base64;
import android.view.Surface;
import android.widget.ProgressBar;
import java.util.UUID;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import app.push.ValsarexApi;
import net.valsarex.onlinegamewithbilling.Preferences;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import java.io.IOException;

/**
 * Base activity that hosts the game in a WebView; configuration comes from string resources ("1"
 * means enabled) and persisted state from two SharedPreferences stores, so subclasses supply the
 * abstract hooks called from onCreate.
 *
 * The base activity hosting the game WebView. It tracks the lifecycle state, collects device
 * identifiers and registers each new app version once.
 */
public abstract class ValsarexOnlineGameActivity extends FragmentActivity {

	//-------------------------------------------------------------------------
	//## Options

	protected static boolean debugMessages = false;

	// Default max number of rate requests (per one game time).
	public static int defaultRateLimit = 10;

	// Cache max age in seconds.
	protected static long cacheMaxAgeSeconds = 604800L;

	// Delay between consecutive rate requests.
	protected static int rateDelayMs = 5000;

	// Limit of history entries.
	protected static int maxEntries = 20;

	//---------------------------------------------------------------------------------------------
	protected ImageButton homeButton;
	/**
	 * Created in onCreate from the WebView's context. onResume starts syncing and onPause syncs
	 * and stops it, and the finishing pause that removes all cookies syncs that removal too.
	 */
	protected CookieSyncManager cookieSyncManager;
	protected ImageButton centerButton;
	/**
	 * Shared CookieManager instance. openStartPageTask writes the session, login and uid cookies
	 * to cookieUrl through it, and parseCookies reads them back for internalUrl.
	 */
	protected CookieManager cookieManager;
	protected ImageButton forwardButton;
	/**
	 * Set in onCreate from the game_id resource. An empty name turns off both writing this cookie
	 * at start and reading it back in parseCookies; the login and uid names below work the same
	 * way.
	 */
	protected String sessionCookieName;
	protected ImageButton backButton2;
	protected String loginCookieName;
	protected ImageButton forwardButton2;
	protected String uidCookieName;
	/**
	 * Created once in onCreate. initUI attaches this same instance to the freshly inflated browser
	 * container each time it runs, and every load goes through openBrowserUrl or the client's own
	 * loadUrl calls.
	 */
	public WebView webView;
	public WebSettings webSettings;
	/**
	 * Private store named after the package plus "_preferences", opened in onCreate. It holds the
	 * session, login and uid, the referrer values, the rate counters and log, the GUID, the rules
	 * flag and the registered version key.
	 */
	public SharedPreferences prefs;
	public SharedPreferences preferences; // the same store as prefs, the name the tracking layer reads
	/**
	 * Created in onCreate on the main thread. The task runnables, the delayed rate request and the
	 * advertising ID result posted from a worker thread all run through it, so their code reaches
	 * the views on the main thread.
	 */
	public Handler handler;
	/**
	 * Stored session, login and uid. loadGameParams fills them from prefs, openStartPageTask turns
	 * them into cookies, and parseCookies replaces them when the cookies read back differ.
	 */
	protected String gameSession;
	protected String gameLogin;
	protected String gameUid; // User ID for the current game
	/**
	 * From the app_key resource. A clicked URL containing it is treated as a start-page request in
	 * shouldOverrideUrlLoading, and processBackButton refuses WebView back when the current URL
	 * matches it by checkURLEquality.
	 */
	protected String appKey = "";
	/**
	 * Set by prepareLinks. checkInternalUrl prefix-matches against it when no server domain is
	 * configured, and parseCookies reads the cookies stored for it.
	 */
	protected String internalUrl;
	protected String localeCode = "";
	/**
	 * From a string resource in prepareLinks. A current URL starting with it blocks history back
	 * in processBackButton and goBack, and makes the More games button just show the browser
	 * instead of reloading.
	 */
	protected String channelId;
	/**
	 * Default WebView font size from the font_size preference; onResume compares the stored
	 * preference with it and reapplies only on a change.
	 */
	protected int fontSize;
	/**
	 * Title of DIALOG_MESSAGE; onCreateDialog puts "Message" here when it is empty at build time.
	 */
	protected String lastError = "";
	private Dialog activeDialog;
	protected boolean notifyEnabled;
	protected boolean soundsEnabled;
	protected boolean customUserAgentEnabled = false;
	/**
	 * The app's default SharedPreferences. The cache, font, about-on-exit, browser menu, notify
	 * and sound flags are read from here, while prefs keeps the game and referrer state.
	 */
	protected SharedPreferences defaultPreferences;
	protected int loadCount;
	/**
	 * True keeps the WebView cache and saved form data. onResume compares the fresh preference
	 * with this value so cache modes switch only on a real change.
	 */
	protected boolean cacheEnabled;
	/**
	 * When true, clearCacheTask wipes the cache every 30 minutes, and onDestroy wipes it too while
	 * cacheEnabled is also true.
	 */
	protected boolean cacheClean;
	protected boolean loadingProgressEnabled = false; // Loading state enabled flag
	/**
	 * Guards the window progress indicator, so showLoadingProgress and hideLoadingProgress each
	 * act only on a real change of visibility.
	 */
	protected boolean loadingProgressShown;   // Loading state visibility flag
	protected boolean landscapeEnabled;
	protected boolean fullscreenEnabled;
	/**
	 * Page openStartPageTask opens when no session template applies. prepareMainUrl sets it
	 * together with baseUrl and mainUrl.
	 */
	protected String startUrl;
	protected String baseUrl;
	/**
	 * Last intercepted URL containing cookieStorageKey. The Logout button opens it, or
	 * cookieStorageKey itself while this is still empty.
	 */
	protected String baseUrl2 = "";
	/**
	 * From the cookie_url resource, rewritten to HTTPS when forceHttps is set. openStartPageTask
	 * writes the game cookies for this URL.
	 */
	protected String cookieUrl;
	protected RelativeLayout rootLayout;
	protected String loginUrl;
	protected RelativeLayout browserLayout;
	protected String logoutUrl = "";
	protected LinearLayout errorWaitLayout;
	protected String sessionCookiePattern;
	protected LinearLayout contentLayout;
	protected String packageName;
	protected LinearLayout loadingLayout;
	protected String versionName;
	protected LinearLayout errorLayout;
	/**
	 * Non-null only while the install referrer connection is open. The setup callback and
	 * onDestroy each end the connection and set the field back to null.
	 */
	InstallReferrerClient installReferrerClient;
	protected LinearLayout toolbarLayout;
	protected LinearLayout bottomLayout;
	protected LinearLayout menuLayout;
	/**
	 * Host fragments checked in shouldOverrideUrlLoading: a non-internal URL containing one is
	 * redirected to the More games page unless all URLs are allowed.
	 */
	protected String[] allowedHosts;
	protected LinearLayout footerLayout;
	protected LinearLayout headerLayout;
	protected String[] externalUrls;
	protected ImageButton backButton;
    /*IO:* Current screen: 1 - main, 2 - login, 3 - browser */
	protected int activityState = 1;
	/**
	 * Set by initUI from the main layout's tag. It turns button margins vertical in
	 * setButtonMargins and changes which taps count in MainImageClick.
	 */
	private boolean landscape = false;
	/**
	 * True while the About screen is shown in exit mode. Back then does not return to the main
	 * menu, and the menu key does not leave About either.
	 */
	private boolean backLocked = false;
	/**
	 * True between onResume and onPause. SoftKeyboardLayout toggles the browser toolbar only while
	 * it is set, so a paused activity keeps its layout.
	 */
	protected boolean pageLoaded = false;
	/**
	 * Last finished non-data page, set in onPageFinished.
	 */
	protected String lastUrl = "";
	protected String lastReferrer = "";
	protected String lastCookie = "";
	/**
	 * While true, the next finished real page clears WebView history and resets
	 * browserHistoryCount. mainMenuPlayClick sets it again before loading the main URL.
	 */
	protected boolean firstPageLoad = true;
	/**
	 * Passed to the clearCache calls as their include-disk-files argument.
	 */
	protected boolean checkPassed = true;
	/**
	 * Pages reached through shouldOverrideUrlLoading and counted in doUpdateVisitedHistory.
	 * processBackButton allows WebView back only while it is above zero and lowers it by one per
	 * step.
	 */
	protected int browserHistoryCount = 0;
	/**
	 * Finished page loads since this activity started; processPageFinished compares it with
	 * rateRequestsAutoPagesCount.
	 */
	protected int pageCount = 0;
	/**
	 * Loading state set by setErrorMode(true) and cleared when a page finishes or the connection
	 * is lost. While it holds, updateView shows the header panel instead of the page.
	 */
	protected boolean isLoading = false;
	/**
	 * Error state. setConnectionState changes it only on a real change, while showErrorPanel and
	 * setErrorMode write it directly.
	 */
	protected boolean connectionLost = false;
	/**
	 * Picks the retry wording over the default one on the error panel. onReceivedError sets it;
	 * the offline check in openBrowserUrl does not.
	 */
	protected boolean connectionRetry = false;
	/**
	 * A non-empty value found inside a clicked URL exempts that URL from the More games redirect
	 * in shouldOverrideUrlLoading.
	 */
	public String deviceId = "";
	/**
	 * Sent as version_extra by RegisterAppTask.
	 */
	public String installReferrer = "";
	protected String userAgent = "";
	/**
	 * URL fragment read in prepareLinks. A visited URL containing it clears local history when
	 * clearHistoryOnLogout is set, a clicked one opens the info dialog, and it is also the
	 * fallback Logout URL.
	 */
	protected String cookieStorageKey = "";
	/**
	 * True when its resource is "1"; More games then opens in the external browser instead of the
	 * WebView.
	 */
	public boolean browserReady = false;
	/**
	 * When false, openStartPageTask never passes the stored session, whatever the other values
	 * say.
	 */
	public boolean autoLoginEnabled = true;
	/**
	 * Keys under which the session, login and uid are kept in prefs.
	 */
	protected String sessionCookieKey = "game_session";
	protected String loginCookieKey = "game_login";
	protected String uidCookieKey = "game_uid";
	/**
	 * Compared with gameSession and gameLogin by openStartPageTask when it decides whether to pass
	 * the session.
	 */
	protected String savedSession = "";
	protected String savedLogin = "";
	protected String savedUid = "";
    /*IO:* Debug enabled mode */
	protected boolean debugLogging = false;
	protected boolean debug = false; // kept equal to debugLogging, the name the tracking layer reads
	protected boolean clearCookiesOnExit = false;
	/**
	 * Filled through handler message 330 from AdvertisingIdTask. A failed lookup leaves a marker
	 * starting with "#" instead of an ID, and RegisterAppTask passes the value to the registrar.
	 */
	public String advertisingId = "";
	/**
	 * Sent as the billing parameter of the app registration.
	 */
	public String billingStatus = "no";
	/**
	 * Install referrer site, read from prefs or taken from a default through sanitizeHost. Market
	 * referrers, the share link and the More games URL all carry it.
	 */
	public String referrerUrl = "";
	public boolean limitAdTracking = false;
	/**
	 * When true, checkGameRules reports success without showing the rules.
	 */
	protected boolean apkMode = false;
	protected boolean activityDestroyed = false;
	/**
	 * True while the WebView shows the rate page (gameUrl). Leaving that page without a vote
	 * records an ignored request, and canShowRateRequest returns false meanwhile.
	 */
	protected boolean rateActive = false;
	/**
	 * When true, openStartPageTask returns without touching the browser.
	 */
	protected boolean skipStartPage = false;
	protected boolean offlineMode = false;
	public String pushToken = "";
	/**
	 * Records listed by DIALOG_LANG: each item is a PushRecord whose label is shown and whose
	 * second value is the package opened in the market.
	 */
	public ArrayList pendingMessages = null;
	public ArrayList languages = null; // the same list as pendingMessages, the name the tracking layer reads
	public boolean messagesShown = false;
	public SupportClient supportClient = null;
	protected SupportListener supportListener = null;
	protected String pushMessage = "";
	protected String pushUrl = "";
	protected boolean pushReceived = false;
	protected boolean pushOpened = false;
	protected boolean notificationsInitialized = false;
	protected boolean notificationsEnabled = true;
	protected int notificationMode = 1;
	protected String notificationTitle = "";
	protected String notificationText = "";
	protected boolean waitEnabled = false;
	/**
	 * Keeps waitProcessTask rescheduling itself. stopWaiting clears it, which ends the loop at the
	 * next tick and lets updateProgressIndicator hide the waiting layout.
	 */
	protected boolean waitProcessRunning = false;
	/**
	 * Ticks (about one per second) of the current wait. updateProgressIndicator picks its stage
	 * from it, and waitProcessTask cancels when it reaches waitTimeout.
	 */
	protected int waitIndex = 0;
	protected int retryCount = 0;
	protected String waitMessage = "";
	protected String waitUrl = "";
	/**
	 * Set by processRateMoment while a rate request waits to be shown and cleared by
	 * showRateRequest. While set, new rate moments are ignored and the next clicked link that
	 * passes canShowRateRequest brings the request up.
	 */
	protected boolean rateEnabled = false;
	protected boolean rateShown = false;
	protected boolean rateDone = false;
	protected Button rateYesButton = null;
	protected Button rateNoButton = null;
	protected boolean historyNavigation = false;
	protected boolean localHistoryEnabled = true;
	protected ArrayList localHistory = new ArrayList<>();
	protected boolean shareEnabled = false;
	protected boolean fileUploadEnabled = false;
	protected boolean cameraEnabled = false;
	protected boolean locationEnabled = false;
	protected String shareTitle = "";
	protected String shareText = "";
	protected String shareUrl = "";
	protected String urlPatternText = "";
	/**
	 * Time of the last rate answer in GameUtil.getServerTime units; processRateMoment waits
	 * cacheMaxAgeSeconds after it before asking again.
	 */
	protected long lastRateTime = 0L;
	protected int rateCount = 0;
	protected int rateLimit = ValsarexOnlineGameActivity.defaultRateLimit;
	protected int historyLimit = 20;
	protected LinearLayout ratePanel = null;
	protected boolean ratePanelVisible = false;
	protected int rateStep = 0;
	protected boolean rateRequested = false;
	protected boolean ratePageShown = false;
	protected boolean rateAccepted = false;
	protected long rateStartTime = 0L;
	protected boolean fullscreenMode = false;
	protected boolean immersiveMode = false;
	protected boolean keepScreenOn = false;
	protected boolean zoomEnabled = false;
	protected boolean javascriptInterfaceEnabled = false;
	protected boolean thirdPartyCookies = false;
	// When set, cookie values are used as they are, without URL encoding/decoding.
	protected boolean rawCookieValues = false;

	/**
	 * Every broadcast is forwarded to processLocalMessage on this activity.
	 */
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ValsarexOnlineGameActivity.this.processLocalMessage(context, intent);
		}
	};

	/**
	 * Earlier file chooser callback; onShowFileChooser answers it with null before it takes a new
	 * request.
	 */
	private ValueCallback fileUploadCallback = null;
	/**
	 * Callback of the file chooser request in progress. onActivityResult for code 102 answers it
	 * once and clears it, and a new request first answers an old one with null.
	 */
	private ValueCallback fileChooserCallback = null;

	// Periodically clears the browser cache (every 30 minutes).
	private Runnable clearCacheTask = new Runnable() {
		@Override
		public void run() {
			ValsarexOnlineGameActivity activity = ValsarexOnlineGameActivity.this;
			// With wiping off the task only reschedules itself, so turning the cache_clean
			// preference on (read again in onResume) takes effect at the next run without
			// restarting the task.
			if (!activity.cacheClean) {
				activity.handler.postDelayed(activity.clearCacheTask, 1800000L);
				return;
			}
			try {
				if (activity.webView != null) {
					activity.showToastResource(Messages.CLEARING_CACHE);
					activity.webView.clearFormData();
					// A failure here is only logged; the reschedule below still runs, so one
					// exception does not end the 30-minute cycle.
					activity.webView.clearCache(activity.checkPassed);
				}
			}
			catch (Exception e) {
				Log.d("WSK:OnlineGameActivity", "***** [6] Exception occured: " + e.getMessage());
			}
			activity.handler.postDelayed(activity.clearCacheTask, 1800000L);
		}
	};

	/**
	 * Opens the first page: hides the panels, shows the browser, decides whether the stored
	 * session is passed, writes the game cookies and loads the URL. scheduleDelayedTask posts it
	 * 500 ms after a start path (onCreate with a known referrer, or
	 * ReferrerWaitTask.onPostExecute) has settled the referrer.
	 */
	private Runnable openStartPageTask = new Runnable() {
		// URL-encodes a cookie value unless rawCookieValues is set, matching the decode in
		// getCookieValue. For example "a b;c" becomes "a+b%3Bc". On an encoding failure the value
		// goes out unchanged.
		private String prepareCookieValue(String value) {
			String prepared;
			if (!ValsarexOnlineGameActivity.this.rawCookieValues) {
				try {
					prepared = URLEncoder.encode(value, "ASCII");
				}
				catch (UnsupportedEncodingException e) {
					if (ValsarexOnlineGameActivity.this.debugLogging) {
						Log.d("WSK:OnlineGameActivity", "***** [16] Exception occured: " + e.getMessage());
					}
					if (ValsarexOnlineGameActivity.this.debugLogging) {
						e.printStackTrace();
					}
					prepared = value;
				}
			}
			else {
				prepared = value;
			}
			if (ValsarexOnlineGameActivity.this.debugLogging) {
				Log.i("WSK:OnlineGameActivity", "{prepareCookieValue}");
			}
			return prepared;
		}

		@Override
		public void run() {
			ValsarexOnlineGameActivity activity = ValsarexOnlineGameActivity.this;
			if (activity.debugLogging) {
				Log.d("WSK:OnlineGameActivity", "Task: taskOpenStartPage");
			}
			// Guards against a missing WebView, as after its creation failed in onCreate.
			if (activity.webView == null) {
				if (activity.debugLogging) {
					Log.d("WSK:OnlineGameActivity", "WARN: Browser is null!");
				}
				return;
			}
			// A subclass can set skipStartPage to keep this task from changing the browser at all.
			if (activity.skipStartPage) {
				return;
			}
			activity.hideAllPanels();
			activity.showBrowser(true);
			activity.showErrorPanel(false);

			// Decide whether the stored session should be passed to the start page.
			boolean useSession;
			// Net rule of the three checks below: pass the session when a login is stored, or when
			// gameSession is set while savedSession is empty, and autoLoginEnabled false vetoes
			// both. E.g. gameSession "s1", gameLogin "" and savedSession "" gives true; the same
			// values with autoLoginEnabled false give false.
			if (activity.isNullOrEmpty(activity.savedSession) && !activity.isNullOrEmpty(activity.gameSession)) {
				useSession = true;
			}
			else {
				useSession = false;
			}
			if (!activity.isNullOrEmpty(activity.savedSession)) {
				if (activity.isNullOrEmpty(activity.savedLogin)) {
					if (!activity.isNullOrEmpty(activity.gameLogin)) {
						useSession = true;
					}
				}
			}
			if (!activity.isNullOrEmpty(activity.gameLogin)) {
				useSession = true;
			}
			if (!activity.autoLoginEnabled) {
				useSession = false;
			}
			activity.prepareLinks(); // the links (internal URL, channel) the page callbacks need, with the known referrer
			String url = activity.startUrl;
			if (useSession && !activity.isNullOrEmpty(activity.gameSession)) {
				if (activity.debugLogging) {
					Log.d("WSK:OnlineGameActivity", "Preparing new start url...");
				}
				String template = activity.getStartUrlTemplate();
				if (!template.equals("")) {
					String sessionUrl = String.format(template, activity.gameSession);
					url = new StringBuilder().append(sessionUrl).append(sessionUrl.contains("?") ? "&" : "?").toString() + "channelId="
							+ activity.getGameLinkChannel();
					if (!activity.isNullOrEmpty(activity.referrerExtra)) {
						url = url + "&extra=" + activity.referrerExtra;
					}
				}
			}
			// The cookies go to cookieUrl before the load below, so the first request already
			// carries them. The session cookie needs a non-empty value, while the login and uid
			// cookies are written whenever their names are configured, even with an empty value.
			if (useSession) {
				if (!activity.isNullOrEmpty(activity.sessionCookieName)) {
					if (!activity.isNullOrEmpty(activity.gameSession)) {
						if (activity.debugLogging) {
							Log.d("WSK:OnlineGameActivity", "Set cookie: " + activity.sessionCookieName);
						}
						activity.cookieManager.setCookie(activity.cookieUrl,
								activity.sessionCookieName + "=" + prepareCookieValue(activity.gameSession));
					}
				}
				if (!activity.isNullOrEmpty(activity.loginCookieName)) {
					if (activity.debugLogging) {
						Log.d("WSK:OnlineGameActivity", "Set cookie: " + activity.loginCookieName);
					}
					activity.cookieManager.setCookie(activity.cookieUrl,
							activity.loginCookieName + "=" + prepareCookieValue(activity.gameLogin));
				}
				if (!activity.isNullOrEmpty(activity.uidCookieName)) {
					if (activity.debugLogging) {
						Log.d("WSK:OnlineGameActivity", "Set cookie: " + activity.uidCookieName);
					}
					activity.cookieManager.setCookie(activity.cookieUrl,
							activity.uidCookieName + "=" + prepareCookieValue(activity.gameUid));
				}
			}
			if (activity.debugLogging) {
				Log.i("WSK:OnlineGameActivity", "Starting with url: " + url);
			}
			// Goes through openBrowserUrl, so the offline check, the HTTPS rewrite and the
			// rate-page handling apply to the start page too.
			activity.navigateTo(url, true);
		}
	};

	/**
	 * Starts RegisterAppTask. It is posted one second after start, and RegisterAppTask re-posts it
	 * two minutes (120000 ms) later when a registration has to be retried.
	 */
	private Runnable delayedStartTask = new Runnable() {
		@Override
		public void run() {
			if (ValsarexOnlineGameActivity.this.debugLogging) {
				Log.d("WSK:OnlineGameActivity", "Task: RegApp");
			}
			// A fresh task object on each run, since an AsyncTask instance can execute only once.
			new RegisterAppTask().execute(new Void[0]);
		}
	};

	public Runnable socialAccessTask = new Runnable() {
		@Override
		public void run() {
			if (ValsarexOnlineGameActivity.this.debugLogging) {
				Log.d("WSK:OnlineGameActivity", "Task: Social access");
			}
		}
	};

	protected boolean firstStart = true;
	public String socialToken = "";
	public boolean socialConnected = false;
	private int backPressCount = 0;

	// Polls once per second while the wait process is running (at most waitTimeout times).
	private Runnable waitProcessTask = new Runnable() {
		@Override
		public void run() {
			Activity activity = ValsarexOnlineGameActivity.this;
			// A finishing activity ends the loop without rescheduling.
			if (activity != null && !activity.isFinishing()) {
				ValsarexOnlineGameActivity game = ValsarexOnlineGameActivity.this;
				if (!game.waitProcessRunning) {
					Log.d("WSK:OnlineGameActivity", "Wait process stopped!");
					return;
				}
				Log.d("WSK:OnlineGameActivity", "Wait process index: " + game.waitIndex);
				// cancelWaiting stops the wait and reports it through onProcessCanceled. With
				// waitTimeout 15 that happens on the sixteenth tick, about 16 seconds after
				// startWaiting, because indexes 0 to 14 each schedule one more tick.
				if (game.waitIndex >= game.waitTimeout) {
					game.cancelWaiting();
					return;
				}
				// The indicator is redrawn before the index grows, so the third tick (index 2) is
				// the first one that shows the waiting layout.
				game.updateProgressIndicator();
				++game.waitIndex;
				game.handler.postDelayed(game.waitProcessTask, 1000L);
				return;
			}
			Log.d("WSK:OnlineGameActivity", "Activity finished -> Wait process stopped!");
		}
	};

	//---------------------------------------------------------------------------------------------

	public static void setupRepeatedAlarm(Context context) {
		// Schedules a repeating inexact broadcast to AlarmReceiver with an interval of 3600000 ms
		// (one hour). onCreate calls it on every start, and a failure is only logged.
		Log.i("WSK:OnlineGameActivity", "{SetupRepeatedAlarm}");
		try {
			((AlarmManager) context.getSystemService("alarm"))
					.setInexactRepeating(2, 3600000L, 3600000L,
					PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 201326592));
		}
		catch (Exception e) {
			Log.e("WSK:OnlineGameActivity", "EXCEPTION: " + e.getMessage());
			Log.w("WSK:OnlineGameActivity", "WARNING: Problem setting up repeated alarm!");
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when no ignore fragment occurs in url and the rate page is not already open.
	 * The fragments come from rate_ignore_url_contents split at ";", and empty entries, such as
	 * the single "" an empty resource splits into, match nothing. E.g. fragments ["/pay", "/chat"]
	 * and a URL ending in "/chat/1" give false.
	 */
	private boolean canShowRateRequest(String url) {
		if (debugLogging) {
			Log.i("WSK:OnlineGameActivity", "[rate] {canShowRateRequest} url=" + url);
		}
		String[] ignoreUrls = rateIgnoreUrlContents;
		boolean allowed = true;
		boolean showRequest = false;
		if (ignoreUrls != null && ignoreUrls.length > 0) {
			for (String ignoreUrl : ignoreUrls) {
				if (ignoreUrl.length() > 0 && url.contains(ignoreUrl)) {
					if (debugLogging) {
						Log.i("WSK:OnlineGameActivity", "[rate] Rate ignore url detected: " + ignoreUrl);
					}
					allowed = false;
				}
			}
		}
		if (rateActive) {
			if (debugLogging) {
				Log.i("WSK:OnlineGameActivity", "[rate] Rate page currently shown!");
			}
		}
		else {
			showRequest = allowed;
		}
		if (debugLogging) {
			Log.i("WSK:OnlineGameActivity", "[rate] {canShowRateRequest} show_request=" + showRequest);
		}
		return showRequest;
	}

	// Compares two URLs without scheme and query part.
	private boolean checkURLEquality(String url1, String url2) {
		if (debugLogging) {
			Log.i("WSK:OnlineGameActivity", "[checkURLEquality] url1=[" + url1 + "] ? url2=[" + url2 + "]");
		}
		int schemeEnd1 = url1.indexOf("://");
		// indexOf > 0 also leaves a string that starts with "://" untouched, since a scheme needs
		// at least one character.
		if (schemeEnd1 > 0) {
			schemeEnd1 += 3;
			url1 = url1.substring(schemeEnd1);
		}
		int ampIndex1 = url1.indexOf("&");
		if (ampIndex1 > 0) {
			url1 = url1.substring(0, ampIndex1);
		}
		int queryIndex1 = url1.indexOf("?");
		if (queryIndex1 > 0) {
			url1 = url1.substring(0, queryIndex1);
		}
		if (debugLogging) {
			Log.i("WSK:OnlineGameActivity", "[checkURLEquality] url1 => [" + url1 + "]");
		}
		int schemeEnd2 = url2.indexOf("://");
		if (schemeEnd2 > 0) {
			schemeEnd2 += 3;
			url2 = url2.substring(schemeEnd2);
		}
		int ampIndex2 = url2.indexOf("&");
		if (ampIndex2 > 0) {
			url2 = url2.substring(0, ampIndex2);
		}
		int queryIndex2 = url2.indexOf("?");
		if (queryIndex2 > 0) {
			url2 = url2.substring(0, queryIndex2);
		}
		if (debugLogging) {
			Log.i("WSK:OnlineGameActivity", "[checkURLEquality] url2 => [" + url2 + "]");
		}
		boolean equals = url1.equals(url2);
		if (debugLogging) {
			Log.i("WSK:OnlineGameActivity", "[checkURLEquality] equality: " + equals);
		}
		return equals;
	}

	/**
	 * Runs AdvertisingIdTask on a new plain thread, since the ID lookup blocks. The task hands its
	 * result back through handler message 330, so setAdvertisingId runs on the main thread.
	 */
	private void requestAdvertisingId() {
		if (debugLogging) {
			Log.d("WSK:OnlineGameActivity", "Request for Advertising Id...");
		}
		AdvertisingIdTask task = new AdvertisingIdTask(this);
		new Thread(task).start();
	}

	protected static String getBundleString(Bundle bundle, String key) {
		return getBundleStringOrDefault(bundle, key, "");
	}

	/**
	 * A missing key gives defaultValue, but a null bundle gives "" whatever defaultValue is.
	 */
	protected static String getBundleStringOrDefault(Bundle bundle, String key, String defaultValue) {
		String value;
		if (bundle == null) {
			value = "";
		}
		else {
			value = bundle.getString(key);
		}
		return value != null ? value : defaultValue;
	}

	/**
	 * Parses the string under key as an int. A missing key, a null bundle or empty text gives 0,
	 * and text that is not a whole number is logged and also gives 0; e.g. "5" gives 5 and "5.0"
	 * gives 0.
	 */
	protected static int getBundleInt(Bundle bundle, String key) {
		String text = getBundleString(bundle, key);
		int value = 0;
		try {
			if (text.length() != 0) {
				value = Integer.parseInt(text);
			}
		}
		catch (Exception e) {
			ErrorLogger.logError("WSK:OnlineGameActivity", "Problem parsing string number!", e);
		}
		return value;
	}

	// Extracts the value of the named cookie from a "name=value; name2=value2" string.
	private String getCookieValue(String cookies, String name) {
		int length = cookies.length();
		int index = 0;
		String value;
		while (true) {
			if (index < length) {
				// One space is skipped per pass, so each "; " separator costs one extra loop step.
				if (cookies.indexOf(" ", index) == index) {
					index++;
					continue;
				}
				int equalsIndex = cookies.indexOf("=", index);
				if (equalsIndex >= 0) {
					String key = cookies.substring(index, equalsIndex);
					int endIndex = cookies.indexOf(";", equalsIndex);
					if (name.equals(key)) {
						equalsIndex++;
						if (endIndex < 0) {
							value = cookies.substring(equalsIndex);
							break;
						}
						value = cookies.substring(equalsIndex, endIndex);
						break;
					}
					// A non-matching pair with no ";" after it ends the search with "".
					// parseCookies appends ";" so the last cookie still has an end.
					if (endIndex >= 0) {
						index = endIndex + 1;
						continue;
					}
				}
			}
			value = "";
			break;
		}
		// Undoes the encoding prepareCookieValue applies, so a value read back equals the one
		// written; raw mode skips both sides.
		if (!rawCookieValues) {
			try {
				value = URLDecoder.decode(value, "ASCII");
			}
			catch (UnsupportedEncodingException e) {
				if (debugLogging) {
					Log.d("WSK:OnlineGameActivity", "***** [13] Exception occured: " + e.getMessage());
				}
				if (debugLogging) {
					e.printStackTrace();
				}
			}
		}
		if (debugLogging) {
			Log.i("WSK:OnlineGameActivity", "{getCookieValue} Cookie: " + name);
		}
		return value;
	}

	/**
	 * Serves the Preferences result that asks for a cache wipe: clears WebView history, form data
	 * and cache, sets cache mode 2 and then 0 when caching is on (the pair onCreate chooses
	 * between), and finally empties the local history list.
	 */
	private void clearCacheNow() {
		if (debugLogging) {
			Log.i("WSK:OnlineGameActivity", "[ClearCacheNow]");
		}
		try {
			showToastResource(Messages.CLEARING_CACHE);
			webView.clearHistory();
			webView.clearFormData();
			webView.clearCache(checkPassed);
			webSettings.setCacheMode(2);
			if (cacheEnabled) {
				webSettings.setCacheMode(0);
			}
		}
		catch (Exception e) {
			Log.d("WSK:OnlineGameActivity", "***** [11] Exception occured: " + e.getMessage());
		}
		if (localHistoryEnabled) {
			if (debugLogging) {
				Log.i("WSK:OnlineGameActivity", "[history] Clearing local history...");
			}
			historyList.clear();
		}
	}

	/**
	 * Enables the BootReceiver component through PackageManager on every onCreate; a failure is
	 * logged and startup goes on.
	 */
	private void enableBootReceiver() {
		if (debugLogging) {
			Log.i("WSK:OnlineGameActivity", "{EnableBootReceiver}");
		}
		try {
			ComponentName name = new ComponentName(this, BootReceiver.class);
			getPackageManager().setComponentEnabledSetting(name, 1, 1);
		}
		catch (Exception e) {
			Log.e("WSK:OnlineGameActivity", "EXCEPTION: " + e.getMessage());
			Log.w("WSK:OnlineGameActivity", "WARNING: Problem activating boot receiver!");
			e.printStackTrace();
		}
	}

	/**
	 * Service screen; its result arrives in onActivityResult under request code 300 with result
	 * 301, 302 or 303.
	 */
	private void openServiceActivity() {
		startActivityForResult(new Intent(this, ServiceActivity.class), 300);
	}

	// Template of the auto-login start URL: its one %s takes the stored session; "" means none.
	protected String getStartUrlTemplate() {
		return getStringOrDefault(R.string.start_url_template, "");
	}

	// Hides the browser screen's panels (error, loading, wait bar); the current screen stays.
	protected void hideAllPanels() {
		// headerLayout is the panel updateView shows while isLoading, errorWaitLayout the wait
		// bar; the next updateView may show them again.
		hideView(errorLayout);
		hideView(headerLayout);
		hideView(errorWaitLayout);
	}

	// Shows or hides the page itself, the WebView's container on the browser screen.
	protected void showBrowser(boolean show) {
		setViewVisible(browserContainer, show);
	}

	// Shows or hides the connection error panel; the error state follows it.
	protected void showErrorPanel(boolean show) {
		// Writes connectionLost directly, without the change check and redraw that
		// setConnectionState does.
		connectionLost = show;
		setViewVisible(errorLayout, show);
	}

    protected ImageButton reloadButton;
    protected ImageButton resumeButton;
    protected ImageButton refreshButton;
    public String pendingUrl = "";
    protected String pendingData;
    /**
     * About dialog built once by showInfoDialog and reused. The ButtonExit handlers dismiss it
     * before they act.
     */
    private Dialog exitDialog;
    protected boolean initialized;
    protected int errorCode;
    protected String mainUrl;
    protected String moreGamesUrl;
    protected String supportUrl;
    protected String newsUrl;
    protected RelativeLayout mainLayout;
    protected String userUrl;
    /**
     * Layout holding the WebView. initUI adds the WebView to it, and updateView hides it while the
     * error or loading panel is up.
     */
    protected LinearLayout browserContainer;
    protected LinearLayout topLayout;
    protected String[] extraLinks;
    private boolean resumed = false;
    protected boolean autoLogin = true;
    protected boolean adLoaded = false;
    protected String currentUrl = "";
    public boolean browserActive = false;
    public boolean closeEnabled = true;
    protected String referrerCode = "";
    protected String campaignName = "";
    public boolean preloadEnabled = false;
    public ArrayList pendingItems = null;
    protected String lastMessage = "";
    protected boolean firstRun = false;
    protected int launchCount = 0;
    protected String advertisingId2 = "";
    protected boolean menuVisible = false;
    protected boolean fullScreen = false;
    /**
     * Together with firstRun, hides the settings and More games buttons in updateActionButtons.
     */
    protected boolean hideFirstRunButtons = false;
    protected Button moreGamesButton = null;
    protected Button settingsButton = null;
    /**
     * Mirrors what isExtraButtonVisible returned at the last browser-view update.
     */
    protected boolean dialogVisible = false;
    /**
     * Master switch for rate requests, read from a resource in onCreate and forced off in server
     * apk mode.
     */
    protected boolean rateRequestsAllowed = false;
    /**
     * Overlay panel of the built-in rate request; showRateRequest animates it in and
     * hideRateRequest animates it out.
     */
    protected LinearLayout rateRequestLayout = null;
    /**
     * When true, the About screen hides its title, hint, status text and links.
     */
    protected boolean analyticsEnabled = false;
    /*IO:* Clicks on main image */
    private int tapCount = 0;

    /*IO:* Sanitize slash */
    private String sanitizeHost(String host) {
		if (host == null)
			return null;
		//Sanitize
		try {
			if (host.toLowerCase().startsWith("http://"))
				host = host.substring(7, host.length());
			if (host.length() > 1 && host.indexOf('/') == host.length() - 1)
				host = host.substring(0, host.length() - 1);
		}
		catch (Exception e) {
            Log.d("WSK:OnlineGameActivity", "***** [3] Exception occured: " + e.getMessage());
		}
		//Fall back to the default host if this does not look like a domain
		if (!(host.contains(".") && host.matches("[^\\.]+?\\.[^\\.]+.*") && host.matches("[\\w\\d\\.]+")))
			host = getString(StringIds.default_host);
		return host;
	}

    /*IO:* Request to delete account */
	private void requestAccountDeletion() {
		// Asks for confirmation, then opens site_url +
		// "accountdeletion/?device=android&package=…&version=…&user=…" in an external app, with
		// the game user ID as user ("0" when none is stored). Cancel does nothing, and any failure
		// is only logged.
		if (debugLogging)
            Log.i("WSK:OnlineGameActivity", "[RequestDeleteAccount]");
		try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(StringIds.delete_account_title).setMessage(Html.fromHtml(getString(StringIds.delete_account_message)))
                    .setNegativeButton(StringIds.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setPositiveButton(StringIds.dialog_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                String link = getString(StringIds.site_url) + "accountdeletion/";
                                link += "?";
                                link += "device=android&package=" + packageName;
                                link += "&version=" + versionCode;
                                link += "&user=" + getGameUserId();

                                if (debugLogging)
                                    Log.i("WSK:OnlineGameActivity", "Link: " + link);

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                startActivity(intent);
                            } catch (Exception e) {
                                Log.d("WSK:OnlineGameActivity", "***** [18] Exception occurred: " + e.getMessage());
                            }
                        }
                    });
			builder.create().show();
		}
		catch (Exception e) {
            Log.d("WSK:OnlineGameActivity", "***** [17] Exception \toccurred: " + e.getMessage());
		}
	}

    /*IO:* Perform badly arranged strings URL encoding */
	private String urlEncode(String text) {
		// UTF-8 form encoding that returns "" on any failure. openMarketApp and openAppPage apply
		// it to each value and then to the whole referrer string.
		String result = "";
		try {
			result = URLEncoder.encode(text, "UTF-8");
		}
		catch (Exception e) {
			//Silent error
		}
		return result;
	}

	/*IO:* Handle incoming messages from parent */
	protected void selfHandleMessage(Message msg) {
		// Receives every handler message the built-in cases do not consume: code 330 after it is
		// stored, a 102 while ignoreJsMessages is set, a 400 whose rate request is no longer
		// pending, and any other code.
		if (debugLogging)
            Log.d("WSK:OnlineGameActivity", "{SelfHandleMessage} Message received!...");
	}

	/*IO:* Whether the extra browser button is shown */
	protected boolean isExtraButtonVisible() {
		return false;
	}

	/*IO:* Whether the wait bar (layoutErrorWait) shows above the page in the normal browser view */
	protected boolean useDefaultLayout() {
		return false;
	}

	//****************************************************
	// Browser code
	//****************************************************
	public boolean canShowBrowser() {
		return false;
	}

    /*IO:* Process browser button click */
	public void BrowserButtonClick(View view) {
		// Dispatches the browser toolbar by the button's string tag: "1" main URL, "2" user page,
		// "3" purchaseItems, "4" reload of currentUrl, "5" notice dialog. Tags 1 to 3 first need
		// the game rules accepted; a refused check shows the rules dialog and stops here.
		String tag = (String) ((ImageButton) view).getTag();
		if (debugLogging)
            Log.i("WSK:OnlineGameActivity", "Browser button: #" + tag);
		
		//Process buttons on non full game screens
		if (tag.equals("1") || tag.equals("2") || tag.equals("3")) {
			if (!checkGameRules())
				return;
		}
		
		//Go to main launcher
		if (tag.equals("1")) {
			//Show main screen
			navigateTo(mainUrl, true);	
		}
		
		//Reload
		if (tag.equals("2")) {
			//Back to start if not at start
			if (preloadEnabled && !hasStoredReferrer()) {
				// With preload on, the user, purchase and reload actions wait until a login or uid
				// is stored (hasStoredReferrer), showing a not-ready toast until then.
				showToastResource2(StringIds.not_ready_message);
				return;
			}
			//Open main page of game:
			String link = userUrl.contains("$") ? String.format(userUrl, gameUid) : userUrl;
			openBrowserUrl(link);
		}
		
		//Resume game
		if (tag.equals("3")) {
			//Back to start if not at start
			if (preloadEnabled && !hasStoredReferrer()) {
				showToastResource2(StringIds.not_ready_message);
				return;
			}
			purchaseItems();
		}
		
		//Refresh
		if (tag.equals("4")) {
			//Rate request test!
			if (rateRequestsAllowed && debugMessages) {
                // When debugMessages is set, the refresh button fires a random rate moment id from
                // 1 to 9 instead of reloading.
                Log.i("WSK:OnlineGameActivity", "[rate] Starting TEST rate event!");
				
				//Process selected rate type
				int type = new Random().nextInt(9) + 1;
				processRateMoment(type);
				
				return;
			}
			//Back to start if not at start
			if (preloadEnabled && !hasStoredReferrer()) {
				showToastResource2(StringIds.not_ready_message);
				return;
			}
			//Open current url
			if (!GameUtil.isOnline(this)) {
				if (debugLogging)
					Log.d("WSK:OnlineGameActivity", "[BrowserOpenUrl] No network connectoin!");
				setConnectionState(true, false);
				return;
			}
			if (debugLogging)
				Log.d("WSK:OnlineGameActivity", "Refresh current page...");
			openBrowserUrl(currentUrl);
		}
		
		//Social network menu
		if (tag.equals("5")) {
			if (debugLogging)
                Log.d("WSK:OnlineGameActivity", "SN menu...");
			showNoticeDialog();
		}
	}

    /*IO:* Menu button on browser was clicked */
	public void BrowserButtonMenuClick(View view) {
		if (debugLogging)
            Log.i("WSK:OnlineGameActivity", "Browser button: Menu");
		showMainView();
	}

    /*IO:* Retry button on browser was clicked */
	public void BrowserButtonRetryClick(View view) {
		if (debugLogging)
            Log.i("WSK:OnlineGameActivity", "Browser button: Retry");
		// Clearing connectionLost first matters: setConnectionState returns early on an unchanged
		// state, so without it a second failure would not redraw the error panel.
		setErrorMode(true);
		openBrowserUrl(currentUrl);
	}

    /*IO:* Social authorization buton on browser was clicked */
	public void BrowserButtonSocialAuthClick(View view) {
		if (debugLogging)
            Log.i("WSK:OnlineGameActivity", "Browser button: Social authorization");
	}

    //****************************************************
	// Activity buttons
	//****************************************************
	/*IO:* Process buttons from 'About' screen - Back */
	public void ButtonAboutBackMenuClick(View view) {
		showMainView();
	}

    /*IO:* Process buttons from 'About' screen - Exit */
	public void ButtonAboutExitClick(View view) {
		finish();
	}

    /*IO:* External site button on 'About' screen */
	public void ButtonAboutSiteClick(View view) {
		if (debugLogging)
            Log.i("WSK:OnlineGameActivity", "{ButtonAboutSiteClick}");
		//Create activity url
		String link = getString(StringIds.site_url);
		// Appends with "&" when site_url already has a query, otherwise with "?".
		link += (link.indexOf("?") >= 0 ? "&" : "?");
		link += "device=android&package=" + packageName;
		link += "&version=" + versionCode;
		//Start default browser intent 	
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

		try {
			startActivity(intent);
		} catch (Exception e) {
            ErrorLogger.error("WSK:OnlineGameActivity", "Can't open external url! URL=" + link, e);
		}
	}

    /*IO:* Stay button */
	public void ButtonExit1Click(View view) {
		if (debugLogging)
            Log.i("WSK:OnlineGameActivity", "Exit button: Stay");
		if (exitDialog != null)
			exitDialog.dismiss();
	}

    /*IO:* Logout button */
	public void ButtonExit2Click(View view) {
		if (debugLogging)
            Log.i("WSK:OnlineGameActivity", "Exit button: Logout");
		if (exitDialog != null)
			exitDialog.dismiss();
		//Command to logout
		String url = isNullOrEmpty(baseUrl2) ? cookieStorageKey : baseUrl2;
		openBrowserUrl(url);
	}

    /*IO:* Quit button */
	public void ButtonExit3Click(View view) {
		if (debugLogging)
            Log.i("WSK:OnlineGameActivity", "Exit button: Close");
		// Quit: with aboutOnExit set, processExit switches to the About screen in exit mode
		// instead of finishing.
		if (exitDialog != null)
			exitDialog.dismiss();
		//Close application
		if (!processExit())
			finish();
	}

	/*IO:* Rate request - later */
	public void ButtonRateLaterClick(View view) {
		if (debugLogging)
            Log.i("WSK:OnlineGameActivity", "[rate] {ButtonRateLaterClick}");
		// Value 0 records the answer without touching rateValue; it still counts toward
		// rateRequestsLimit and adds a log entry.
		processRateButtonClick(0, "later");
		hideRateRequest();
	}

	/*IO:* Rate request - negative */
	public void ButtonRateNegativeClick(View view) {
		if (debugLogging)
            Log.i("WSK:OnlineGameActivity", "[rate] {ButtonRateNegativeClick}");
		// Value 1 counts as a rating and is stored in rateValue, so the About screen switches to
		// its status text.
		processRateButtonClick(1, "negative");
		hideRateRequest();
	}

	/*IO:* Rate request - positive: open this app in the market */
	public void ButtonRatePositiveClick(View view) {
		if (debugLogging)
            Log.i("WSK:OnlineGameActivity", "[rate] {ButtonRatePositiveClick}");
		// Value 5 is the top rating; the market page opens before the answer is recorded.
		openMarketApp(getPackageName());
		processRateButtonClick(5, "positive");
		hideRateRequest();
	}

	//***************************************************
	// Additional features
	//***************************************************
	/*IO:* Show login non-standard view (login screen) */
	protected void showLoginView(boolean showLoading) {
		// backLocked, set by exitGame before it calls here, decides whether updateView draws the
		// exit variant of this screen.
		activityState = ACTIVITY_ABOUT;
		updateView();
	}

    /*IO:* Show browser screen (or its error state) */
	protected void showBrowserView() {
		activityState = ACTIVITY_BROWSER;
		updateView();
	}

    /*IO:* Prepare code executes on create event */
	public void prepareOnCreate() {
		if (debugLogging)
			Log.i("WSK:OnlineGameActivity", "onCreate prepare before start...");
	}

	/*IO:* Open market page of the app from the record */
	public void openAppPage(PushRecord record) {
		// Opens the market page for the package in record.second with a campaign referrer; when no
		// app handles the market scheme, the web store URL is tried instead.
		String packageName = record.second;
		if (debugLogging)
			Log.i("WSK:OnlineGameActivity", "Open app link for: " + packageName);
		//Prepare formated referrer code
		String linkRef = "utm_source=" + urlEncode(referrerExtra);
		linkRef += "&utm_medium=app";
		linkRef += "&utm_term=" + urlEncode(referrerUrl);
		linkRef += "&utm_campaign=" + urlEncode(getChannel());
		linkRef = urlEncode(linkRef);
		//Open market application, fall back to the web store
		try {
			String marketUrl = "market://details?id=" + packageName + "&referrer=" + linkRef;
			if (debugLogging)
				Log.i("WSK:OnlineGameActivity", "Open URI: " + marketUrl);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
		} catch (ActivityNotFoundException e) {
			String marketUrl = "http://play.google.com/store/apps/details?id=" + packageName + "&referrer=" + linkRef;
			if (debugLogging)
				Log.i("WSK:OnlineGameActivity", "Open URI: " + marketUrl);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
		}
	}

	/**
	 * Returning to the main menu always unlocks back, ending any exit mode started by exitGame.
	 */
	protected void showMainView() {
		activityState = ACTIVITY_MAIN_MENU;
		backLocked = false;
		updateView();
	}

	/*IO:* Protected method to open app URL for the current market */
	protected void openMarketApp(String packageName) {
		// Builds the same referrer as openAppPage; an empty package does nothing. The market
		// intent gets the no-history and new-document flags, and any failure, not only a missing
		// app, falls back to the web store URL.
		if (packageName == null || packageName.length() == 0)
			return;
		if (debugLogging)
			Log.i("WSK:OnlineGameActivity", "Open app link for: " + packageName);
		//Prepare formated referrer code
		String linkRef = "utm_source=" + urlEncode(referrerExtra);
		linkRef += "&utm_medium=app";
		linkRef += "&utm_term=" + urlEncode(referrerUrl);
		linkRef += "&utm_campaign=" + urlEncode(getChannel());
		linkRef = urlEncode(linkRef);
		//Open market application, fall back to the web store
		try {
			String marketUrl = "market://details?id=" + packageName + "&referrer=" + linkRef;
			if (debugLogging)
				Log.i("WSK:OnlineGameActivity", "Open URI: " + marketUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));

			//IO:* Keep the market out of history, in its own document
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			startActivity(intent);
		} catch (Exception e) {
            ErrorLogger.error("WSK:OnlineGameActivity", "Problem starting market intent!", e);
			String marketUrl = "http://play.google.com/store/apps/details?id=" + packageName + "&referrer=" + linkRef;
			if (debugLogging)
				Log.i("WSK:OnlineGameActivity", "Open URI: " + marketUrl);
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
		}
	}

    //***************************************************
	// Game code
	//***************************************************
	/*IO:* Set button margins for pseudo starndard alination */
	protected void setButtonMargins(int resId, int margin) {
		// Landscape puts the margin above and below the button, portrait to its left and right; a
		// button missing from the layout is skipped.
		ImageButton button = (ImageButton) findViewById(resId);
		if (button == null)
			return;
		ViewGroup.MarginLayoutParams prams = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
		if (landscape)
			prams.setMargins(0, margin, 0, margin);
		else
			prams.setMargins(margin, 0, margin, 0);
		
		button.setLayoutParams(prams);
	}

	/*IO:* Schedule new delayed task */
	protected void scheduleDelayedTask() {
		// Posts openStartPageTask 500 ms later; each start path (onCreate with a known referrer,
		// ReferrerWaitTask.onPostExecute otherwise) calls it once.
		handler.postDelayed(openStartPageTask, 500);
	}

	//***************************************************
	// UI code
	//***************************************************
	/*IO:* Hide some buttons in the first use */
	protected void updateActionButtons() {
		//Activate hiding
		if (hideFirstRunButtons && firstRun) {
			// Hidden only on the first run and only with the flag set; every other call makes both
			// buttons visible again.
			settingsButton.setVisibility(View.GONE);
			moreGamesButton.setVisibility(View.GONE);
		}
		else {
			settingsButton.setVisibility(View.VISIBLE);
			moreGamesButton.setVisibility(View.VISIBLE);
		}
	}

	/*IO:* Any code to organize additional links */
	public void prepareAdditionalLinks() {
		if (debugLogging)
			Log.i("WSK:OnlineGameActivity", "Additional links prepare...");
	}

	/*IO:* Update view to use it on login and logout status */
    protected void updateView() {
		// Redraws from state: the rate overlay wins over everything, then activityState picks the
		// About, browser or main menu arrangement.
		if (debugLogging)
			Log.i("WSK:OnlineGameActivity", "[UpdateView] Current view: " + activityState);
		//Change title according to current view. It protect view against overlapping
		setTitle(getDefaultTitle());

		updateProgressIndicator();

		//Loading: hide everything but the loading layout
		if (rateRequestShown) {
			// While the rate request shows, all screen layouts are hidden but activityState is
			// kept, so hiding the overlay returns to the same screen.
			browserLayout.setVisibility(View.GONE);
			footerLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);

			rateRequestLayout.setVisibility(View.VISIBLE);

			return;
		}

		rateRequestLayout.setVisibility(View.GONE);

		//Decide what next
		switch (activityState) {
			//Show login/menu options and other options according to info screen
			case ACTIVITY_ABOUT:
				browserLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.GONE);

				LinearLayout linksLayout = (LinearLayout) findViewById(ViewIds.login_links_layout);

				// Three About variants: analytics mode hides all texts and links, no rating yet
				// (rateValue 0) shows title, hint and links, and a stored rating shows only the
				// status text.
				if (analyticsEnabled) {
					((TextView) findViewById(ViewIds.login_status_text)).setVisibility(View.GONE);
					((TextView) findViewById(ViewIds.login_title_text)).setVisibility(View.GONE);
					((TextView) findViewById(ViewIds.login_hint_text)).setVisibility(View.GONE);
					linksLayout.setVisibility(View.GONE);
				}
				else if (rateValue == 0) {
					((TextView) findViewById(ViewIds.login_status_text)).setVisibility(View.GONE);
					((TextView) findViewById(ViewIds.login_title_text)).setVisibility(View.VISIBLE);
					((TextView) findViewById(ViewIds.login_hint_text)).setVisibility(View.VISIBLE);
					linksLayout.setVisibility(View.VISIBLE);
				} else {
					((TextView) findViewById(ViewIds.login_title_text)).setVisibility(View.GONE);
					((TextView) findViewById(ViewIds.login_hint_text)).setVisibility(View.GONE);
					((TextView) findViewById(ViewIds.login_status_text)).setVisibility(View.VISIBLE);
					linksLayout.setVisibility(View.GONE);
				}

				//Extra button text and additional cross button
				Button extraButton = (Button) findViewById(ViewIds.extra_button);
				// In exit mode the extra button takes its landscape text on a landscape
				// configuration, and a close button appears.
				if (backLocked) {
					boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
					extraButton.setText(isLandscape ? StringIds.extra_button_landscape : StringIds.extra_button);
					//Additional cross button
					((Button) findViewById(ViewIds.close_button)).setVisibility(View.VISIBLE);
				} else {
					extraButton.setText(StringIds.extra_button);
					((Button) findViewById(ViewIds.close_button)).setVisibility(View.GONE);
				}

				footerLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);

				updateActionButtons();

				break;
			//Show browser screen or its alternative
			case ACTIVITY_BROWSER:
				if (debugLogging)
					Log.i("WSK:OnlineGameActivity", "[UpdateView] Browser view >>>");
					
				// Precedence on the browser screen: the error panel first, then the wait header
				// while isLoading, then the page itself.
				bottomLayout.setVisibility(View.GONE);
				//Show errors, the wait panel or the browser interface
				if (connectionLost) {
					if (debugLogging)
						Log.i("WSK:OnlineGameActivity", "[UpdateView] Error browser view");
					
					browserContainer.setVisibility(View.GONE);
					((TextView) findViewById(ViewIds.error_text_default)).setVisibility(connectionRetry ? View.GONE : View.VISIBLE);
					((TextView) findViewById(ViewIds.error_text_retry)).setVisibility(connectionRetry ? View.VISIBLE : View.GONE);

					headerLayout.setVisibility(View.GONE);
					errorWaitLayout.setVisibility(View.GONE);

					errorLayout.setVisibility(View.VISIBLE);
				}
				else if (isLoading) {
					if (debugLogging)
						Log.i("WSK:OnlineGameActivity", "[UpdateView] Browser wait view");

					errorLayout.setVisibility(View.GONE);
					errorWaitLayout.setVisibility(View.GONE);
					browserContainer.setVisibility(View.GONE);
					headerLayout.setVisibility(View.VISIBLE);
				}
				else {
					if (debugLogging)
						Log.i("WSK:OnlineGameActivity", "[UpdateView] Browser normal view");
						
					errorLayout.setVisibility(View.GONE);
					headerLayout.setVisibility(View.GONE);

					browserContainer.setVisibility(View.VISIBLE);
					errorWaitLayout.setVisibility(useDefaultLayout() ? View.VISIBLE : View.GONE);
				}
				
				browserLayout.setVisibility(View.VISIBLE);

				//Special button updates - for portrait mode
				int minSize = getResources().getDisplayMetrics().widthPixels;
				int height = getResources().getDisplayMetrics().heightPixels;
				if (minSize > height) minSize = height;
				if (debugLogging)
		            Log.d("WSK:OnlineGameActivity", "Minimum display size: " + minSize);
				if (minSize > 320) {
					if (debugLogging)
		                Log.d("WSK:OnlineGameActivity", "Changing buttons margins...");
					//Check resolution and add a small spaces to buttons
					int margin = 8;
					if (minSize > 400)
						margin = 10;
					//Apply new parameters
					setButtonMargins(ViewIds.browser_button_1, margin);
					setButtonMargins(ViewIds.browser_button_2, margin);
					setButtonMargins(ViewIds.browser_button_3, margin);
					setButtonMargins(ViewIds.browser_button_4, margin);
					setButtonMargins(ViewIds.browser_button_extra, margin);
					setButtonMargins(ViewIds.browser_button_6, margin);
				}

				//Show or hide extra button
				ImageButton btn = (ImageButton) findViewById(ViewIds.browser_button_extra);
				// dialogVisible is assigned inside the expression, recording what
				// isExtraButtonVisible returned.
				if (btn != null)
					btn.setVisibility((dialogVisible = isExtraButtonVisible()) ? View.VISIBLE : View.GONE);
				break;

			//Basic main view
			case ACTIVITY_MAIN_MENU:
				browserLayout.setVisibility(View.GONE);
				footerLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);

				updateActionButtons();
				break;
		}
	}

	//***************************************************
	// Auxiliary code
	//***************************************************
	protected void loadGameParams() {
		// Restores session, login and uid from prefs; keys that were never written read as "".
		if (debugLogging)
			Log.d("WSK:OnlineGameActivity", "{ValsarexOnlineGameActivity.prepareGameParams}");
		gameSession = prefs.getString(sessionCookieKey, "");
		gameLogin = prefs.getString(loginCookieKey, "");
		gameUid = prefs.getString(uidCookieKey, "");

		if (debugLogging)
			Log.i("WSK:OnlineGameActivity", "Game parameter: session=" + gameSession);
		if (debugLogging)
			Log.i("WSK:OnlineGameActivity", "Game parameter: login=" + gameLogin);
		if (debugLogging)
			Log.i("WSK:OnlineGameActivity", "Game parameter: uid=" + gameUid);
	}

	/**
	 * Filter actions for messageReceiver. INSTALL_RECEIVER is the action processInstallReferrerUrl
	 * broadcasts, so the parsed referrer reaches processLocalMessage.
	 */
	public void addReceiverActions(IntentFilter intentFilter) {
		if (debugLogging)
			Log.d("WSK:OnlineGameActivity", "Adding intent filter: GET_VK_FINGERPRINT");
		intentFilter.addAction("GET_VK_FINGERPRINT");

		if (debugLogging)
			Log.d("WSK:OnlineGameActivity", "Adding intent filter: INSTALL_RECEIVER");
		intentFilter.addAction("INSTALL_RECEIVER");
	}

	public void prepareMainUrl() {
		String base = formatCampaign(getString(StringIds.main_url));
		StringBuilder url = new StringBuilder();
		
		url.append(base);
		url.append("?channelId=");
		url.append(getGameLinkChannel());
			
		if (referrerExtra != null && !referrerExtra.equals("")) {
			url.append("&extra=");
			url.append(referrerExtra);
		}
		
		mainUrl = url.toString();
		startUrl = baseUrl = mainUrl; // the start page opens the main URL; prepareLinks checks it as baseUrl
		if (debugLogging)
			Log.i("WSK:OnlineGameActivity", "[PrepareMainUrl] mainUrl=" + mainUrl);
	}

	public void prepareMoreGamesUrl() {
		// Fills the more_games_url format with channel, referrerExtra, the encoded sanitized
		// referrer host and an empty fourth value, then appends device, package, version, game uid
		// and the country in upper case; forceHttps rewrites the scheme last.
		String referrer = urlEncode(sanitizeHost(referrerUrl));
		String postUrl = "";
		
		moreGamesUrl = String.format(getString(StringIds.more_games_url), getChannel(), referrerExtra, referrer, postUrl);
		moreGamesUrl += (moreGamesUrl.indexOf("?") >= 0 ? "&" : "?");
		moreGamesUrl += "device=android&package=" + packageName;
		moreGamesUrl += "&version=" + versionCode;
		moreGamesUrl += "&uid=" + getGameUserId();
		
		String country = "";
		// Resources.getSystem gives the device's configuration rather than the app's own.
		Locale locale = Resources.getSystem().getConfiguration().locale;
		if (locale != null) {
			country = locale.getCountry().toUpperCase();
		}
		
		moreGamesUrl += "&country=" + country;
		
		//Link encoding
		if (forceHttps)
			moreGamesUrl = toHttpsUrl(moreGamesUrl);
		
		if (debugLogging)
			Log.i("WSK:OnlineGameActivity", "[PrepareMoreGamesUrl] moreGamesUrl=" + moreGamesUrl);
	}

	/**
	 * Hook called by showRateRequest just before the overlay animates in; it does nothing here.
	 */
	protected void onAfterCreate() {
		//Override in subclass
	}

    /*IO:* Main image was clicked: 5 taps in portrait, 5 in landscape, 5 in portrait open the service screen */
	public void MainImageClick(View view) {
		//Reset count
	 	if (activityState == 2 && tapCount == 5 && !landscape)
	 		tapCount = 0;
	 	// Only the About screen (state 2) counts. Trace: five portrait taps reach 5, and a sixth
	 	// portrait tap resets to 0 and counts 1, while landscape taps take 5 on to 10; at 10 a
	 	// landscape tap resets to 0, portrait taps go on to 15, and from 15 each tap opens the
	 	// service screen.
	 	if (activityState == 2 && tapCount == 10 && landscape)
	 		tapCount = 0;
	 	
		if (activityState == 2 && tapCount >= 0 && tapCount < 5 && !landscape)
		    tapCount++;
		if (activityState == 2 && tapCount >= 5 && tapCount < 10 && landscape)
		    tapCount++;
		if (activityState == 2 && tapCount >= 10 && tapCount < 15 && !landscape)
		    tapCount++;
		
		if (debugLogging)
            Log.i("WSK:OnlineGameActivity", "Main image clicked: " + tapCount);
		
		if (tapCount >= 15 && activityState == 2)
			openServiceActivity();
	}

    /**
     * Hook applied to main_url in prepareMainUrl; it returns its input unchanged here.
     */
    public String formatCampaign(String campaignId) {
		return campaignId;
	}

    protected void setAdvertisingId(String id) {
		if (debugLogging) {
            Log.d("WSK:OnlineGameActivity", "Processing Advertising ID: " + id);
		}
		advertisingId = id;
	}

    /**
     * Values of activityState that updateView switches on. STATE_GAME and
     * ACTIVITY_INIT/READY/WAITING below reuse 1 to 3, so they name the same screens.
     */
    final int ACTIVITY_MAIN_MENU = 1;
    final int ACTIVITY_ABOUT = 2;
    final int ACTIVITY_BROWSER = 3;

    /**
     * Browser toolbar. onResume shows or hides it by the browser_menu preference, and
     * SoftKeyboardLayout hides it while the keyboard takes space.
     */
    protected LinearLayout browserButtonsLayout;
    /**
     * True from ReferrerWaitTask.onPreExecute until its onPostExecute, so a second wait task does
     * not open another dialog.
     */
    protected boolean referrerWaitRunning;

    /**
     * Domain checked by checkInternalUrl, set by prepareLinks; an empty value switches the check
     * to the internalUrl prefix.
     */
    protected String gameServerUrl = "";

    /**
     * Set by prepareLinks after its first full run; later calls return at once, so the resource
     * links are read once per activity.
     */
    protected boolean gameStarted = false;
    public boolean consentGiven = false;
    protected String exchangeUrl;
    protected boolean historyEnabled = false;
	/** Internal flag for main (control) page load state. */
    protected boolean controlStartPageLoaded = false;
	// Waiting process state
    protected boolean waiting = false;
    /**
     * Id passed to onProcessCanceled when a wait times out; cancelWaiting resets it to 0
     * afterwards.
     */
    protected int waitTask = 0;
    /**
     * Passed to mainMenuPlayClick once the rules are accepted.
     */
    protected Button mainMenuPlayButton = null;

    /**
     * Besides clearing history on the cookieStorageKey URL, it turns on addLocalHistory and makes
     * browser back use the local list through goBack; with it false, back uses WebView history.
     */
    protected boolean clearHistoryOnLogout = true;
    /**
     * Local history of internal page URLs, newest last, filled by addLocalHistory and popped by
     * goBack.
     */
    protected ArrayList historyList = new ArrayList();

    protected boolean logHistory = false;
    protected String gameUrl = "";
    /**
     * Rate answers so far, restored from prefs in onCreate; processRateMoment stops asking at
     * rateRequestsLimit.
     */
    protected int rateRequestCount = 0;
    /**
     * Id of the current rate moment, written into the log with each answer.
     */
    protected int rateId = 0;
    /**
     * First start time, saved on the first run or read back from prefs; rate requests wait
     * cacheMaxAgeSeconds after it.
     */
    protected long firstRunTime = 0;
    /**
     * When true, back on the browser screen goes straight to the main menu.
     */
    protected boolean browserBackToMainView = false;
    protected boolean gameRulesRequired = false;
    protected boolean gameRulesAccepted = false;

    /**
     * Decides what back does and returns true when it was consumed. On the browser screen the
     * order is: main menu if browserBackToMainView, local history if clearHistoryOnLogout, WebView
     * history when the URL and browserHistoryCount allow, and the main menu otherwise.
     */
    protected boolean processBackButton() {
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "{processBackButton}");
        }
        // While the rate request is shown, back acts as "rate later" and is consumed. This check
        // comes before the activity-state checks, so it applies on any screen.
        if (rateRequestsAllowed) {
            if (rateRequestShown) {
                if (debugLogging) {
                    Log.i("WSK:OnlineGameActivity", "Back in rate page!");
                }
                ButtonRateLaterClick(null);
                return true;
            }
        }
        // The About screen outside exit mode returns to the main menu; in exit mode it falls
        // through to the final step.
        if (activityState == ACTIVITY_ABOUT && !backLocked) {
            if (debugLogging) {
                Log.i("WSK:OnlineGameActivity", "Back from about page!");
            }
            showMainView();
            return true;
        }
        if (activityState == ACTIVITY_BROWSER) {
            if (debugLogging) {
                Log.i("WSK:OnlineGameActivity", "Back in browser!");
            }
            if (browserBackToMainView) {
                showMainView();
                return true;
            }
            if (clearHistoryOnLogout) {
                goBack();
                return true;
            }
            // WebView back is refused on an empty URL, on data: pages, on URLs starting with
            // channelId and on the appKey page.
            boolean goBackUrlOk = false;
            if (currentUrl.length() != 0) {
                goBackUrlOk = !currentUrl.startsWith("data:");
                if (currentUrl.startsWith(channelId)) {
                    goBackUrlOk = false;
                }
                if (checkURLEquality(currentUrl, appKey)) {
                    goBackUrlOk = false;
                }
            }
            if (debugLogging && !goBackUrlOk) {
                Log.w("WSK:OnlineGameActivity", "Go back not allowed by url!");
            }
            // Only link clicks raise browserHistoryCount, so pages opened directly through
            // openBrowserUrl leave it at zero and back from them goes to the menu.
            if (browserHistoryCount <= 0) {
                if (debugLogging) {
                    Log.w("WSK:OnlineGameActivity", "Go back not allowed by history counter!");
                }
                goBackUrlOk = false;
            }
            if (webView.canGoBack() && goBackUrlOk) {
                browserHistoryCount--;
                if (browserHistoryCount < 0) {
                    browserHistoryCount = 0;
                }
                if (debugLogging) {
                    Log.w("WSK:OnlineGameActivity", "History counter decreased: " + browserHistoryCount);
                }
                webView.goBack();
                return true;
            } else {
                showMainView();
                return true;
            }
        }
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Back to the exit...");
        }
        // A locked back returns false, which lets the caller handle the key itself. Otherwise the
        // result of processExit decides.
        return !backLocked && processExit();
    }

    /**
     * Cancel button of the waiting layout; stopping here does not call onProcessCanceled, unlike a
     * timeout.
     */
    public void ProcessWaitButtonClick(View view) {
        if (debugLogging) {
            Log.w("WSK:OnlineGameActivity", "Cancel process wait clicked!");
        }
        stopWaiting();
    }

    /**
     * Hook called by cancelWaiting when a wait times out, with the task id stored in waitTask.
     */
    public void onProcessCanceled(int waitTask) {
        if (debugLogging) {
            Log.w("WSK:OnlineGameActivity", "Process canceled: " + waitTask);
        }
    }

    /**
     * Appends an internal page URL unless it is a data: page, the rate page, external, or equal to
     * the newest entry; nothing happens unless clearHistoryOnLogout is set. E.g. with [A, B],
     * visiting B again adds nothing and visiting A gives [A, B, A].
     */
    protected void addLocalHistory(String url) {
        if (clearHistoryOnLogout) {
            boolean skipHistory = false;
            if (!isNullOrEmpty(url)) {
                if (url.startsWith("data:")) {
                    skipHistory = true;
                    if (debugLogging) {
                        Log.d("WSK:OnlineGameActivity", "[history] Ignore data url!");
                    }
                }
                if (rateRequestsAllowed) {
                    if (gameUrl.length() > 0 && url.startsWith(gameUrl)) { // no rate page: no URL is one
                        skipHistory = true;
                        if (debugLogging) {
                            Log.d("WSK:OnlineGameActivity", "[history] Ignore rate page url!");
                        }
                    }
                }
                if (!skipHistory) {
                    if (!checkInternalUrlAt(url, "{addLocalHistory}")) {
                        skipHistory = true;
                        if (debugLogging) {
                            Log.d("WSK:OnlineGameActivity", "[history] Ignore not internal url:  " + url);
                        }
                    }
                }
                int historyListSize = historyList.size();
                if (!skipHistory) {
                    if (historyListSize > 0) {
                        String currentUrl = (String) historyList.get(historyListSize - 1);
                        if (currentUrl.equals(url)) {
                            skipHistory = true;
                            if (debugLogging) {
                                Log.d("WSK:OnlineGameActivity", "[history] Skipping equal url:  " + url);
                            }
                        }
                    }
                }
                if (!skipHistory) {
                    if (debugLogging) {
                        Log.d("WSK:OnlineGameActivity", "[history] Adding local history:  " + url);
                    }
                    historyList.add(url);
                }
            }
            if (logHistory) {
                for (int i = 0; i < historyList.size(); i++) {
                    String logUrl = (String) historyList.get(i);
                    if (debugLogging) {
                        Log.i("WSK:OnlineGameActivity", "[history] (" + (i + 1) + ") " + logUrl);
                    }
                }
            }
        }
    }

    /**
     * Preference writes in this class go through here, using asynchronous apply rather than
     * commit.
     */
    public void applySharedPreferences(SharedPreferences.Editor editor) {
        Log.i("WSK:OnlineGameActivity", "{applySharedPreferences} editor.apply();");
        editor.apply();
    }

    /**
     * Action of the local broadcast carrying the parsed install referrer; addReceiverActions
     * registers the same string.
     */
    final static String INSTALL_RECEIVER_INTENT = "INSTALL_RECEIVER";

    /**
     * Queries the install referrer service once per onCreate, and on success hands the referrer
     * string to processInstallReferrerUrl. Each setup result, good or bad, ends the connection and
     * drops the client.
     */
    void processInstallReferrer() {
        Log.i("WSK:OnlineGameActivity", "{processInstallReferrer}");
        installReferrerClient = InstallReferrerClient.newBuilder(this).build();
        installReferrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established
                        Log.i("WSK:OnlineGameActivity", "{processInstallReferrer} InstallReferrerResponse: Connection established");
                        ReferrerDetails response = null;
                        try {
                            response = installReferrerClient.getInstallReferrer();
                        } catch (Exception e) {
                            Log.d("WSK:OnlineGameActivity", "***** [19] Exception occurred: " + e.getMessage());
                        }
                        if (response != null) {
                            String referrerUrl = response.getInstallReferrer(); // Референс
                            long referrerClickTime = response.getReferrerClickTimestampSeconds();
                            long appInstallTime = response.getInstallBeginTimestampSeconds();
                            boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
                            Log.w("WSK:OnlineGameActivity", "{processInstallReferrer} referrerUrl = " + referrerUrl);
                            Log.w("WSK:OnlineGameActivity", "{processInstallReferrer} referrerClickTime = " + referrerClickTime);
                            Log.w("WSK:OnlineGameActivity", "{processInstallReferrer} appInstallTime = " + appInstallTime);
                            Log.w("WSK:OnlineGameActivity", "{processInstallReferrer} instantExperienceLaunched = " + instantExperienceLaunched);
                            processInstallReferrerUrl(referrerUrl);
                        } else {
                            Log.w("WSK:OnlineGameActivity", "{processInstallReferrer} Install referrer object is undefined!");
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app
                        Log.w("WSK:OnlineGameActivity", "{processInstallReferrer} InstallReferrerResponse: Feature not supported. API not available on the current Play Store app.");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established
                        Log.w("WSK:OnlineGameActivity", "{processInstallReferrer} InstallReferrerResponse: Connection couldn't be established.");
                        break;
                }
                Log.i("WSK:OnlineGameActivity", "{processInstallReferrer} End connection");
                installReferrerClient.endConnection();
                installReferrerClient = null;
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                Log.i("WSK:OnlineGameActivity", "{processInstallReferrer} -> onInstallReferrerServiceDisconnected");
            }
        });
    }

    /**
     * Parses the referrer query (URL-decoded, with CR, LF and tab removed) into channel, extra,
     * friend, url and source from utm_campaign, utm_source, utm_content, utm_term and utm_medium.
     * It broadcasts them locally as INSTALL_RECEIVER extras, with the decoded string itself under
     * "referrer".
     */
    void processInstallReferrerUrl(String installReferrerUrl) {
        Intent intent = new Intent(INSTALL_RECEIVER_INTENT);

        String unescapedUrl = "";
        if (installReferrerUrl != null) {
            try {
                unescapedUrl = URLDecoder.decode(installReferrerUrl, StandardCharsets.UTF_8.name());
                unescapedUrl = unescapedUrl.replaceAll("[\\r\\n\\t]", "");
            } catch (Exception e) {
                Log.d("WSK:OnlineGameActivity", "***** [20] Exception occurred: " + e.getMessage());
            }
        }
        if (debugLogging) {
            Log.d("WSK:OnlineGameActivity", "{processInstallReferrerUrl} Decoded referrer value: " + unescapedUrl);
        }
        intent.putExtra("referrer", unescapedUrl);
        String referrer_channel = null;
        String referrer_extra = null;
        String referrer_friend = null;
        String referrer_url = null;
        String referrer_source = null;

        String[] splitParams = unescapedUrl.split("&");
        for (String param : splitParams) {
            // Each pair is split at "=", so only the text up to a second "=" is kept, and a key
            // without "=" gets "". E.g. "utm_source=ab&utm_campaign=12" gives extra "ab" and
            // channel "12".
            String[] pair = param.split("=");
            if (pair != null && pair.length != 0) {
                String key = pair[0];
                String value = pair.length == 1 ? "" : pair[1];
                if (key.equals("utm_campaign")) {
                    if (debugLogging) {
                        Log.d("WSK:OnlineGameActivity", "{processInstallReferrerUrl} >>> referrer_channel=" + value);
                    }
                    referrer_channel = value;
                }
                if (key.equals("utm_source")) {
                    if (debugLogging) {
                        Log.d("WSK:OnlineGameActivity", "{processInstallReferrerUrl} >>> referrer_extra=" + value);
                    }
                    referrer_extra = value;
                }
                if (key.equals("utm_content")) {
                    if (debugLogging) {
                        Log.d("WSK:OnlineGameActivity", "{processInstallReferrerUrl} >>> referrer_friend=" + value);
                    }
                    referrer_friend = value;
                }
                if (key.equals("utm_term")) {
                    if (debugLogging) {
                        Log.d("WSK:OnlineGameActivity", "{processInstallReferrerUrl} >>> referrer_url=" + value);
                    }
                    referrer_url = value;
                }
                if (key.equals("utm_medium")) {
                    if (debugLogging) {
                        Log.d("WSK:OnlineGameActivity", "{processInstallReferrerUrl} >>> referrer_source=" + value);
                    }
                    referrer_source = value;
                }
            }
        }

        // A marker in the campaign or source switches to a fixed channel from a string resource
        // (or a literal fallback), drops the other values and adds a flag extra set to "1".
        boolean internal_referrer = false;

        if (referrer_channel != null) {
            if (referrer_channel.contains("appbrain")) {
                internal_referrer = true;
                if (debugLogging) {
                    Log.d("WSK:OnlineGameActivity", "{processInstallReferrerUrl} (!) Appbrain channel!");
                }
            }
        }

        if (referrer_extra != null) {
            if (referrer_extra.contains("appbrain")) {
                internal_referrer = true;
                if (debugLogging) {
                    Log.d("WSK:OnlineGameActivity", "{processInstallReferrerUrl} (!) Appbrain extra!");
                }
            }
        }

        if (internal_referrer) {
            if (debugLogging) {
                Log.d("WSK:OnlineGameActivity", "{processInstallReferrerUrl} Preparing referrer params for Appbrain installation...");
            }
            referrer_channel = getString(StringIds.appbrainChannel);
            if (referrer_channel == null || referrer_channel.equals("")) {
                referrer_channel = "216";
            }
            if (debugLogging) {
                Log.d("WSK:OnlineGameActivity", "{processInstallReferrerUrl} >>> Appbrain channel=" + referrer_channel);
            }
            referrer_extra = null;
            referrer_friend = null;
            referrer_url = null;
            referrer_source = null;
            intent.putExtra("appbrain", "1");
        }

        // Only values that were found are put, so a receiver can tell a missing key from an empty
        // one.
        if (referrer_channel != null) {
            intent.putExtra("channel", referrer_channel);
        }
        if (referrer_extra != null) {
            intent.putExtra("extra", referrer_extra);
        }
        if (referrer_url != null) {
            intent.putExtra("url", referrer_url);
        }
        if (referrer_friend != null) {
            intent.putExtra("friend", referrer_friend);
        }
        if (referrer_source != null) {
            intent.putExtra("source", referrer_source);
        }

        if (debugLogging) {
            Log.d("WSK:OnlineGameActivity", "{processInstallReferrerUrl} Sending result intent...");
        }
        // sendBroadcast reports whether any receiver was registered for the action;
        // messageReceiver is one once onCreate has registered it.
        boolean resultSend = LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if (debugLogging) {
            Log.d("WSK:OnlineGameActivity", "{processInstallReferrerUrl} Send result = " + resultSend);
        }
    }

    public void cancelWaiting() {
        if (waiting) {
            if (debugLogging) {
                Log.w("WSK:OnlineGameActivity", "Cancel waitning!");
            }
            stopWaiting();
            onProcessCanceled(waitTask);
            waitTask = 0;
        }
    }

    /**
     * Handles actions from the JS interface messages. Only "rate" is known, reading an int "rate"
     * value (0 when missing or not a number) as the rate moment id.
     */
    public void processJsAction(String message, Bundle data) {
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Processing JSAction: " + message);
        }
        if (message.equals("rate")) {
            int rate = getBundleInt(data, "rate");
            processRateMoment(rate);
        }
    }

    /**
     * True when a game uid or login is stored, with an empty value or "0" counting as none. It
     * gates the preload checks and the automatic rules acceptance in onCreate.
     */
    public boolean hasStoredReferrer() {
        boolean hasUid = gameUid != null && !gameUid.equals("") && !gameUid.equals("0");
        boolean hasLogin = gameLogin != null && !gameLogin.equals("") && !gameLogin.equals("0");
        return hasUid || hasLogin;
    }

    /**
     * Receives local broadcasts, including the INSTALL_RECEIVER result, and only logs them here.
     */
    protected void processLocalMessage(Context context, Intent intent) {
        if (debugLogging) {
            Log.d("WSK:OnlineGameActivity", "Processing local message: " + intent.toString());
        }
    }

    public boolean checkInternalUrl(String url) {
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "{checkInternalURL} URL: " + url);
        }
        // When a server domain is set, only the host part is tested: the domain itself or one of its
        // subdomains ("evil-example.com" is not "example.com"). A URL with no path slash after the
        // host is never internal.
        if (gameServerUrl.length() > 0) {
            // Check domain name
            int hostStart = url.indexOf("://");
            if (hostStart > 0) {
                hostStart += 3;
                int hostEnd = url.indexOf("/", hostStart);
                if (hostEnd > 0) {
                    String urlDomain = url.substring(hostStart, hostEnd);
                    if (debugLogging) {
                        Log.i("WSK:OnlineGameActivity", "Domain content: " + urlDomain);
                    }
                    if (urlDomain.equals(gameServerUrl) || urlDomain.endsWith("." + gameServerUrl)) {
                        if (debugLogging) {
                            Log.i("WSK:OnlineGameActivity", "Internal url by [internalDomain]");
                        }
                        return true;
                    }
                }
            }
        } else {
            // Without a server domain, the check falls back to a plain prefix match against
            // internalUrl.
            if (url.startsWith(internalUrl)) {
                if (debugLogging) {
                    Log.i("WSK:OnlineGameActivity", "Internal url by [internalUrl]");
                }
                return true;
            }
        }
        return false;
    }

    public boolean checkInternalUrlAt(String url, String callPlace) {
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "{checkInternalURL} Check at: " + callPlace);
        }
        return checkInternalUrl(url);
    }

    protected void processPageFinished() {
        pageCount++;
        if (debugLogging) {
            Log.d("WSK:OnlineGameActivity", "{processPageFinished} Pages counter: " + pageCount);
        }
        if (rateRequestsAllowed) {
            if (firstRunTime > 0) {
                if (rateRequestsAutoPagesCount > 0) {
                    // Auto-rate only fires within a window of six page finishes. With
                    // a page count of 20 that is counts 20 through 25, so it can retry a few times
                    // without firing on every later page.
                    if (pageCount >= rateRequestsAutoPagesCount && pageCount <= rateRequestsAutoPagesCount + 5) {
                        // With a rate page configured, an ignored current URL ends this finish's
                        // check; later finishes in the window can still fire.
                        if (gameUrl.length() > 0) {
                            if (!canShowRateRequest(currentUrl)) {
                                if (debugLogging) {
                                    Log.w("WSK:OnlineGameActivity", "[rate] Can start auto-rate event because of current URL!");
                                }
                                return;
                            }
                        }
                        // Auto rate call
                        long passedTime = GameUtil.getServerTime() - firstRunTime;
                        // passedTime uses the same clock as firstRunTime, and processRateMoment(0)
                        // still applies all its own limits after this.
                        if (passedTime > cacheMaxAgeSeconds) {
                            if (debugLogging) {
                                Log.w("WSK:OnlineGameActivity", "[rate] Can start auto-rate event!");
                            }
                            processRateMoment(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Records one answer: increments and saves the count, saves the time, appends
     * "[rateId]value/time;" to the log and passes the same data to onRateEvent. E.g. rateId 3,
     * value 5 and time 1000 add "[3]5/1000;", after which processRateMoment ignores moment 3.
     * Values of 1 and up are also saved as rateValue.
     */
    public void processRateButtonClick(int id, String rate) {
        if (debugLogging) {
            Log.d("WSK:OnlineGameActivity", "[rate] {processRateButtonClick} Rate: " + id + " Type: " + rate);
        }
        rateRequestCount++;
        settingsPutInt("rate_requests_count", rateRequestCount);
        lastRateTime = GameUtil.getServerTime();
        if (debugLogging) {
            Log.d("WSK:OnlineGameActivity", "[rate] {processRateButtonClick} Time: " + lastRateTime);
        }
        rateRequestsLog = rateRequestsLog + "[" + rateId + "]" + id + "/" + lastRateTime + ";";
        settingsPutString("rate_requests_log", rateRequestsLog);
        settingsPutLong("rate_requests_last", lastRateTime);
        Bundle bundle = new Bundle();
        bundle.putString("button", rate);
        bundle.putString("rate_value", String.valueOf(id));
        bundle.putString("rate_id", String.valueOf(rateId));
        bundle.putString("log", rateRequestsLog);
        bundle.putString("count", String.valueOf(rateRequestCount));
        onRateEvent(bundle);
        if (id >= 1) {
            rateValue = id;
            settingsPutInt("rate_value", rateValue);
        }
    }

    /**
     * Returns true when no rules are needed or they were already accepted; otherwise shows the
     * rules dialog and returns false, so the caller stops. Only the positive button accepts, and
     * it then runs mainMenuPlayClick, not the action that asked.
     */
    public Boolean checkGameRules() {
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Checking Game Rules confirmation...");
        }
        // In apk mode the rules dialog is skipped and success reported, as if no rules were
        // required.
        if (!gameRulesRequired || apkMode) {
            if (debugLogging) {
                Log.w("WSK:OnlineGameActivity", "Game Rules not needed!");
            }
            return true;
        } else {
            if (gameRulesAccepted) {
                if (debugLogging) {
                    Log.w("WSK:OnlineGameActivity", "Game Rules already accepted!");
                }
                return true;
            }
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ValsarexOnlineGameActivity.this);
            alertDialog.setTitle(StringIds.gameRulesTitle);
            String tempMessage = getString(StringIds.gameRulesMessage);
            alertDialog.setMessage(Html.fromHtml(tempMessage));
            // The negative and neutral buttons open external pages and leave the rules unaccepted.
            alertDialog.setNegativeButton(StringIds.gameRulesNegative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (debugLogging) {
                        Log.i("WSK:OnlineGameActivity", "Opening agreement url from preferences");
                    }
                    String agreementUrl = getString(StringIds.gameRulesAgreementUrl);
                    Intent t = new Intent(Intent.ACTION_VIEW, Uri.parse(agreementUrl));
                    try {
                        startActivity(t);
                    } catch (Exception e) {
                        ErrorLogger.logException("WSK:OnlineGameActivity", "Can't open external url! URL=" + agreementUrl, e);
                    }
                }
            });
            alertDialog.setNeutralButton(StringIds.gameRulesNeutral, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    String neutralUrl = getString(StringIds.gameRulesNeutralUrl);
                    Intent t = new Intent(Intent.ACTION_VIEW, Uri.parse(neutralUrl));
                    try {
                        startActivity(t);
                    } catch (Exception e) {
                        ErrorLogger.logException("WSK:OnlineGameActivity", "Can't open external url! URL=" + neutralUrl, e);
                    }
                }
            });
            alertDialog.setPositiveButton(StringIds.gameRulesPositive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (debugLogging) {
                        Log.w("WSK:OnlineGameActivity", "Game rules accepted!");
                    }
                    setGameRulesAccepted(true);
                    mainMenuPlayClick(mainMenuPlayButton);
                }
            });
            alertDialog.create().show();
        }
        return false;
    }

  protected static final String TAG = "WSK:OnlineGameActivity";

  // Activity states
  protected static final int STATE_INIT = 1;
  /**
   * Equals ACTIVITY_BROWSER; setConnectionState redraws only on that screen.
   */
  protected static final int STATE_GAME = 3;

  // Message codes used in handler
  protected static final int MSG_RATE_REQUEST = 400;
  /**
   * A clicked URL exactly equal to it calls purchaseItems instead of loading.
   */
  protected String paymentUrl;
  protected String sessionCookieValue = "";
  public PushRecord chromeClient = null;
  protected PushManager gameServiceHelper = null;
  /**
   * Set when a clicked URL contains appKey; the next finished page, a load error or another
   * clicked URL clears it and reports onStartPageLoaded.
   */
  protected boolean navigationLocked = false;
  /**
   * While true, shouldOverrideUrlLoading loads external URLs inside the WebView and skips the More
   * games redirect.
   */
  protected boolean allUrlsAllowed = true;
  protected String guid = "";
  protected boolean adShown = false;
  /**
   * Upper bound on rate answers, restored from prefs under rate_requests_limit with
   * defaultRateLimit as default.
   */
  protected int rateRequestsLimit = defaultRateLimit;
  /**
   * True while the overlay is up; set by showRateRequest and cleared only when the hide animation
   * ends.
   */
  protected boolean rateRequestShown = false;
  private ValueCallback mUploadMessage;
  private ValueCallback mFilePathCallback;
  public String lastShareUrl = "";

  public static final String KEY_GAME_RULES_ACCEPTED = "game_rules_accepted";
  public static final String KEY_RATE_COUNT_LIMIT = "rate_requests_limit";
  public static final String KEY_NOTIFY = "notify";
  public static final String KEY_FONT_SIZE = "font_size";

  ///////////////////////////////////////////////////////////////////

  public void processRateMoment( int mode )
  {
    // Gates in order: rate requests allowed, none pending or shown, at least cacheMaxAgeSeconds
    // since the first run and since the last answer, count under the limit, and this id not yet in
    // the log. A passing moment is kept in rateEnabled and, when the current URL allows, shown
    // after rateDelayMs (5000 ms) through handler message 400.
    if( debugLogging )
    {
      Log.i( TAG, "[rate] {processRateMoment} Rate ID: " + mode );
      if( debugMessages )
        showToast( "RATE ID: " + mode );
    }

    if( rateRequestsAllowed == false )
    {
      Log.i( TAG, "[rate] {processRateMoment} IGNORED: Rate requests not allowed!" );
      if( debugMessages )
        showToast( "RATE IGNORED: Rate requests not allowed!" );
      return;
    }

    if( rateEnabled || rateRequestShown )
    {
      Log.i( TAG, "[rate] {processRateMoment} IGNORED: Rate request in progress!" );
      if( debugMessages )
        showToast( "RATE IGNORED: Rate request in progress!" );
      return;
    }

    long currentTime = GameUtil.getServerTime();
    if( debugLogging && debugMessages )
    {
      Log.i( TAG, "[rate] {processRateMoment} Time:  " + currentTime );
      Log.i( TAG, "[rate] {processRateMoment} First: " + firstRunTime );
      Log.i( TAG, "[rate] {processRateMoment} Last:  " + lastRateTime );
    }

    // A zero firstRunTime or lastRateTime skips that gap check. E.g. first run at 1000 and now
    // 500000 give 499000 < 604800, so the moment is dropped (in the units of
    // GameUtil.getServerTime).
    if( firstRunTime > 0 && ( currentTime - firstRunTime ) < cacheMaxAgeSeconds )
    {
      if( debugLogging )
      {
        Log.w( TAG, "[rate] {processRateMoment} IGNORED: Period from first run!" );
        if( debugMessages )
          showToast( "RATE IGNORED: Period from first run! [" + ( currentTime - firstRunTime ) + "<" + cacheMaxAgeSeconds + "]" );
      }
      return;
    }

    if( lastRateTime > 0 && ( currentTime - lastRateTime ) < cacheMaxAgeSeconds )
    {
      if( debugLogging )
      {
        Log.w( TAG, "[rate] {processRateMoment} IGNORED: Period from last rate!" );
        if( debugMessages )
          showToast( "RATE IGNORED: Period from last rate! [" + ( currentTime - lastRateTime ) + "<" + cacheMaxAgeSeconds + "]" );
      }
      return;
    }

    if( rateRequestCount >= rateRequestsLimit )
    {
      if( debugLogging )
      {
        Log.w( TAG, "[rate] {processRateMoment} IGNORED: Limit of count reached! (" + rateRequestCount + ">=" + rateRequestsLimit + ")" );
        if( debugMessages )
          showToast( "RATE IGNORED: Limit of count reached! (" + rateRequestsLimit + ")" );
      }
      return;
    }

    // rateRequestsLog is matched as a log of handled IDs in the form "[id]"; for ID 7 the text "[7]"
    // anywhere in it blocks the moment. The check is a plain substring match.
    if( rateRequestsLog.contains( "[" + mode + "]" ) )
    {
      if( debugLogging )
      {
        Log.w( TAG, "[rate] {processRateMoment} IGNORED: Rate ID event already processed!" );
        if( debugMessages )
          showToast( "RATE IGNORED: Rate ID (" + mode + ") event already processed! Log: " + rateRequestsLog );
      }
      return;
    }

    rateId = mode;
    rateEnabled = true;
    // When the URL blocks it now, rateEnabled still holds the moment, and shouldOverrideUrlLoading
    // shows it on the next link that passes canShowRateRequest.
    if( canShowRateRequest( currentUrl ) )
    {
      handler.sendEmptyMessageDelayed( MSG_RATE_REQUEST, rateDelayMs );
    }
  }

  /**
   * Watches URLs while the rate page is open: a match of the vote pattern reads group 1 as the
   * vote, and a URL outside gameUrl counts as ignoring the request.
   */
  public void processUrlCheckForRating( String url )
  {
    if( debugLogging )
      Log.w( TAG, "{processUrlCheckForRating} [rate] rateRequestPage=" + rateActive );

    if( rateRequestsAllowed && rateActive && ( rateRequestsUrlPattern != null ) )
    {
      try
      {
        if( debugLogging )
          Log.i( TAG, "{processUrlCheckForRating} [rate] Checking vote pattern..." );
        Matcher matcher = rateRequestsUrlPattern.matcher( url );
        if( matcher.find() )
        {
          if( debugLogging )
            Log.w( TAG, "[rate] Rate vote detected!" );

          rateActive = false;
          // Vote mapping: 0 later, 1 to 3 negative, 4 or 5 positive with the market page opened
          // first; other numbers are only logged. A pattern without group 1 or a non-number lands
          // in the catch below.
          String value = matcher.group( 1 );
          int result = Integer.parseInt( value );
          if( result >= 0 && result <= 5 )
          {
            if( debugLogging )
              Log.i( TAG, "Rate vote: " + result );

            if( result >= 4 )
            {
              openMarketApp( getPackageName() );
              processRateButtonClick( result, "positive" );
            }
            else if( result == 0 )
              processRateButtonClick( result, "later" );
            else
              processRateButtonClick( result, "negative" );
          }
          else
          {
            if( debugLogging )
              Log.w( TAG, "[rate] Wrong rate value: " + value );
          }
        }
        else
        {
          if( debugLogging )
            Log.w( TAG, "[rate] Rate vote not detected!" );
        }
      }
      catch( Exception e )
      {
        ErrorLogger.error( TAG, "[rate] Can't check rate vote value!", e );
      }
    }

    // A detected vote has already cleared rateActive, so this only fires when the page was left
    // without voting.
    if( rateRequestsAllowed && rateActive )
    {
      if( !url.startsWith( gameUrl ) )
      {
        if( debugLogging )
          Log.w( TAG, "{processUrlCheckForRating} [rate] Rate page ignored!" );
        rateActive = false;
        processRateButtonClick( 0, "ignore" );
      }
    }
  }

  protected String getDefaultTitle()
  {
    return getString( StringIds.defaultTitle );
  }

  /**
   * Stores the flag under KEY_GAME_RULES_ACCEPTED, which onCreate reads back on the next start.
   */
  void setGameRulesAccepted( Boolean mode )
  {
    if( debugLogging )
      Log.w( TAG, "Set game rules accepted status: " + mode );
    gameRulesAccepted = mode;
    try
    {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean( KEY_GAME_RULES_ACCEPTED, gameRulesAccepted );
      applySharedPreferences( editor );
    }
    catch( Exception e )
    {
      ErrorLogger.error( TAG, "Can't save settings!", e );
    }
  }

  /**
   * Negative limits are stored as 0, which blocks every further rate request; an unchanged limit
   * is not written.
   */
  protected void setRateRequestsLimit( int limit )
  {
    if( debugLogging )
      Log.i( TAG, "[rate] {setRateRequestsLimit} Limit=" + limit );
    if( limit < 0 )
      limit = 0;
    if( limit == rateRequestsLimit )
      return;
    rateRequestsLimit = limit;
    settingsPutInt( KEY_RATE_COUNT_LIMIT, rateRequestsLimit );
  }

  /**
   * Two states only, VISIBLE or GONE. A null view is ignored, and visibility is set only when it
   * actually changes.
   */
  public void setViewVisible( View view, boolean mode )
  {
    if( view == null )
      return;
    if( mode )
    {
      if( view.getVisibility() != View.VISIBLE )
        view.setVisibility( View.VISIBLE );
    }
    if( !mode )
    {
      if( view.getVisibility() != View.GONE )
        view.setVisibility( View.GONE );
    }
  }

  public void hideView( View view )
  {
    setViewVisible( view, false );
  }

  /**
   * Reads font_size as text; a value that is not a whole number gives 16.
   */
  public int getFontSize()
  {
    String value = defaultPreferences.getString( KEY_FONT_SIZE, Integer.toString( 16 ) );

    int size = 16;
    try
    {
      size = Integer.parseInt( value );
    }
    catch( Exception e )
    {
      // Keep the default size
    }

    return size;
  }

  /**
   * Each call opens its own editor and applies one value, so several calls in a row are separate
   * writes.
   */
  protected void settingsPutInt( String name, int value )
  {
    if( debugLogging )
      Log.d( TAG, "{settingsPutInt} " + name + "=" + value );

    try
    {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt( name, value );
      applySharedPreferences( editor );
    }
    catch( Exception e )
    {
      ErrorLogger.error( TAG, "{settingsPutInt} Can't save preferences!", e );
    }
  }

  /**
   * Caches the GUID in the field after the first read; "" means none is stored, which onCreate
   * answers by generating one.
   */
  public String getGuid()
  {
    if( guid.length() > 0 )
      return guid;

    guid = prefs.getString( "GUID", "" );

    if( debugLogging )
      Log.d( TAG, "Restored GUID: " + guid );

    return guid;
  }

  protected void settingsPutLong( String name, long value )
  {
    if( debugLogging )
      Log.d( TAG, "{settingsPutLong} " + name + "=" + value );

    try
    {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putLong( name, value );
      applySharedPreferences( editor );
    }
    catch( Exception e )
    {
      ErrorLogger.error( TAG, "{settingsPutLong} Can't save preferences!", e );
    }
  }

  public String getPurchaseChannel()
  {
    String value = getChannel();

    if( debugLogging )
      Log.d( TAG, "Current purchase channel: " + value );

    return value;
  }

  protected void settingsPutString( String name, String value )
  {
    if( debugLogging )
      Log.d( TAG, "{settingsPutString} " + name + "=" + value );

    try
    {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString( name, value );
      applySharedPreferences( editor );
    }
    catch( Exception e )
    {
      ErrorLogger.error( TAG, "{settingsPutString} Can't save preferences!", e );
    }
  }

  /**
   * Creates the PushManager on first use, configured from the push string resources, and starts
   * it; onResume, the service screen result and onDestroy all work with this one instance.
   */
  protected PushManager getGameClient()
  {
    if( gameServiceHelper == null )
    {
      gameServiceHelper = new PushManager( this );
      gameServiceHelper.debug = debugLogging;
      gameServiceHelper.senderId = getStringOrDefault( StringIds.pushSenderId, "" );
      gameServiceHelper.hubName = getStringOrDefault( StringIds.pushHubName, "" );
      gameServiceHelper.connectionString = getStringOrDefault( StringIds.pushConnectionString, "" );
      gameServiceHelper.start();
    }

    return gameServiceHelper;
  }

  protected void updateInfoViews()
  {
    TextView textView;

    textView = (TextView)findViewById( ViewIds.versionText );
    if( textView != null )
    {
      String text = getStringOrDefault( StringIds.versionLabel, "?" ) + ": <b>" + versionName + "</b>";
      textView.setText( Html.fromHtml( text ) );
    }

    textView = (TextView)findViewById( ViewIds.siteText );
    if( textView != null )
    {
      String url = getStringOrDefault( StringIds.siteAddress, "?" );
      String text = getStringOrDefault( StringIds.siteLabel, "?" ) + ": <b>" + url + "</b>";
      textView.setText( Html.fromHtml( text ) );
    }

    textView = (TextView)findViewById( ViewIds.codeText );
    if( textView != null )
    {
      String text = getStringOrDefault( StringIds.codeValue, "?" );
      String code = getStringOrDefault( StringIds.codeLabel, "?" ) + ": <b>" + text + "</b>";
      textView.setText( Html.fromHtml( code ) );
    }

    textView = (TextView)findViewById( ViewIds.partnerUrlText );
    if( textView != null )
    {
      String text = sanitizeHost( referrerUrl );
      if( text.equals( "" ) )
        text = getString( StringIds.defaultSite );
      if( !( text.startsWith( "http://" ) || text.startsWith( "https://" ) ) )
        text = "http://" + text;
      textView.setText( text );
    }

    Button button = (Button)findViewById( ViewIds.partnerButton );
    if( button != null )
    {
      String text = "  " + getString( StringIds.defaultSite ) + "  ";
      button.setText( text );
    }
  }

  protected String getGameLinkChannel()
  {
    String value = getChannel();
    if( debugLogging )
      Log.d( TAG, "Current channel for game link: " + value );
    return value;
  }

  /**
   * Sends a plain-text share through the system chooser with content as subject and url as text; a
   * failure is only logged in debug.
   */
  public void shareUrl( String url, String content )
  {
    if( debugLogging )
      Log.i( TAG, "Share: " + content + " url=" + url );
    try
    {
      Intent intent = new Intent( Intent.ACTION_SEND );
      intent.setType( "text/plain" );
      intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
      intent.putExtra( Intent.EXTRA_SUBJECT, content );
      intent.putExtra( Intent.EXTRA_TEXT, url );
      startActivity( Intent.createChooser( intent, getString( StringIds.shareChooserTitle ) ) );
    }
    catch( Exception e )
    {
      if( debugLogging )
        Log.d( TAG, "***** [8] Exception occured: " + e.getMessage() );
    }
  }

  public void mainMenuAboutClick( View view )
  {
    if( debugLogging )
      Log.i( TAG, "Menu button: About" );

    showLoginView( false );
  }

  /**
   * Opens More games externally when browserReady; otherwise the WebView loads it, unless a page
   * starting with channelId is already shown, which is simply brought up. Loading it in the
   * WebView also reports onLoginStateChanged(true).
   */
  public void mainMenuMoreClick( View view )
  {
    if( debugLogging )
      Log.i( TAG, "Menu button: More games" );

    activityDestroyed = true;
    controlStartPageLoaded = false;

    prepareLinks();
    if( browserReady )
    {
      if( debugLogging )
        Log.i( TAG, "Opening MoreGames url in external browser!" );

      Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( moreGamesUrl ) );
      try
      {
        startActivity( intent );
      }
      catch( Exception e )
      {
        ErrorLogger.error( TAG, "Can't open external url! URL=" + moreGamesUrl, e );
      }
    }
    else
    {
      if( ( webView != null ) && currentUrl.startsWith( channelId ) )
      {
        showBrowserView();
      }
      else
      {
        setErrorMode( true );
        openBrowserUrl( moreGamesUrl );
        showBrowserView();
        onLoginStateChanged( true );
      }
    }
  }

  /**
   * Shows the browser and reloads the main URL only when the current page is not an internal one;
   * firstPageLoad makes the next finished page clear WebView history.
   */
  public void mainMenuPlayClick( View view )
  {
    if( debugLogging )
      Log.i( TAG, "Menu button: Main" );

    if( !checkGameRules() )
      return;

    activityDestroyed = true;

    prepareLinks();
    if( ( webView != null ) && ( currentUrl.length() > 0 ) && checkInternalUrlAt( currentUrl, "{mainMenuPlayClick}" ) )
    {
      showBrowserView();
    }
    else
    {
      setErrorMode( true );
      firstPageLoad = true;
      navigateTo( mainUrl, true );
      showBrowserView();
    }
  }

  public void mainMenuPreferencesClick( View view )
  {
    if( debugLogging )
      Log.i( TAG, "Menu button: Preferences" );
    // Preferences answers under request code 100: result 100 wipes the cache, 200 rebuilds views,
    // 110 asks for account deletion.
    Intent intent = new Intent( this, Preferences.class );
    startActivityForResult( intent, 100 );
  }

  /**
   * Builds the share link from the shareLink resource, adding channel, extra and referrer
   * parameters when shareWithParams is "1". E.g. channel "12", extra "ab" and referrer "site.com"
   * give "?channel=12&extra=ab&url=site.com", or with OM parameters
   * "?channelId=12&extra=ab&partnerUrl=site.com".
   */
  public void mainMenuShareClick( View view )
  {
    if( debugLogging )
      Log.i( TAG, "Menu button: Share" );

    prepareLinks();
    String url = getStringOrDefault( StringIds.shareLink, "" );

    if( getStringOrDefault( StringIds.shareWithParams, "0" ).equals( "1" ) )
    {
      String channelParam = "channel";
      String referrerParam = "url";
      if( getStringOrDefault( StringIds.shareOmParams, "0" ).equals( "1" ) )
      {
        if( debugLogging )
          Log.i( TAG, "Using OM-params..." );
        channelParam = "channelId";
        referrerParam = "partnerUrl";
      }
      StringBuilder urlParams = new StringBuilder();
      if( !getChannel().equals( "" ) )
      {
        urlParams.append( channelParam );
        urlParams.append( "=" );
        urlParams.append( getChannel() );
      }

      if( !referrerExtra.equals( "" ) )
      {
        if( urlParams.length() > 0 )
          urlParams.append( "&" );
        urlParams.append( "extra" );
        urlParams.append( "=" );
        urlParams.append( referrerExtra );
      }

      // A referrer on one fixed portal domain is left out of the link; any other referrer is
      // sanitized and URL-encoded.
      if( !referrerUrl.equals( "" ) && !referrerUrl.contains( "gameportal.example" ) )
      {
        if( urlParams.length() > 0 )
          urlParams.append( "&" );
        try
        {
          urlParams.append( referrerParam );
          urlParams.append( "=" );
          urlParams.append( java.net.URLEncoder.encode( sanitizeHost( referrerUrl ), "UTF-8" ) );
        }
        catch( Exception e )
        {
          Log.e( TAG, "EXCEPTION: " + e.getMessage() );
          Log.w( TAG, "WARNING: Cant prepare url!" );
          e.printStackTrace();
        }
      }
      String params = urlParams.toString();
      if( !params.equals( "" ) )
        url += "?" + params;
    }

    lastShareUrl = url;
    shareUrl( url, getString( StringIds.shareSubject ) );
  }

  /**
   * No-op when lost is unchanged, even if retry differs. Losing the connection ends the loading
   * state, and the view is redrawn only on the browser screen (STATE_GAME).
   */
  protected void setConnectionState(boolean lost, boolean retry)
  {
    if( connectionLost == lost )
      return;

    connectionLost = lost;
    connectionRetry = retry;
    if( lost )
      isLoading = false;
    if( activityState == STATE_GAME )
      updateView();
  }

  protected String getChannel()
  {
    // The referrer channel; internalUrl holds the internal URL once prepareLinks has run.
    return getReferrerChannel();
  }

  // The referrer channel this install came with (stored, or the default one).
  public String getReferrerChannel()
  {
    if( referrerChannel == null )
      return "";
    return referrerChannel;
  }

  /**
   * Shows the title-bar progress indicator only when the window feature was granted in onCreate.
   */
  protected void showLoadingProgress()
  {
    if( debugLogging )
      Log.i( TAG, "{showLoadingProgress} loadingProgressEnabled=" + loadingProgressEnabled
        + " loadingProgress=" + loadingProgressShown );
    if( loadingProgressEnabled && !loadingProgressShown )
    {
      if( debugLogging )
        Log.i( TAG, "{showLoadingProgress} Showing..." );
      setProgressBarIndeterminateVisibility( true );
      loadingProgressShown = true;
    }
  }

  /**
   * Central loader: offline sets the error state and loads nothing, forceHttps rewrites the URL,
   * leaving the rate page counts as ignoring it, and currentUrl is set before the load so later
   * checks see the target.
   */
  protected void openBrowserUrl(String url)
  {
    if( debugLogging )
      Log.d( TAG, "[BrowserOpenUrl] Url: " + url );

    if( !GameUtil.isOnline( this ) )
    {
      if( debugLogging )
        Log.d( TAG, "[BrowserOpenUrl] No network connectoin!" );
      setConnectionState( true, false );
      return;
    }

    if( forceHttps )
    {
      if( debugLogging )
        Log.d( TAG, "[BrowserOpenUrl] Check using HTTPS URL..." );
      url = toHttpsUrl( url );
    }

    // The same leave-the-rate-page rule as processUrlCheckForRating, here for loads started by the
    // app itself.
    if( rateRequestsAllowed && rateActive )
    {
      if( !url.startsWith( gameUrl ) )
      {
        if( debugLogging )
          Log.w( TAG, "{BrowserOpenUrl} [rate] Rate page ignored!" );
        rateActive = false;
        processRateButtonClick( 0, "ignore" );
      }
    }

    this.currentUrl = url;
    if( this.webView != null )
      this.webView.loadUrl( url );
  }

  protected String getMoreGamesTitle()
  {
    return getString( StringIds.moreGamesTitle );
  }

  /**
   * Two ways to ask: with a rate page URL the WebView opens it and rateActive starts watching for
   * a vote; without one the built-in overlay fades and scales in from 80% over 400 ms.
   */
  protected void showRateRequest()
  {
    rateEnabled = false;

    if( gameUrl.length() > 0 )
    {
      if( debugLogging )
        Log.e( TAG, "[rate] {showRateRequest} Redirect to rate page: " + gameUrl );
      openBrowserUrl( gameUrl );
      rateActive = true;
      return;
    }

    if( rateRequestLayout == null )
    {
      if( debugLogging )
        Log.e( TAG, "[rate] {showRateRequest}: {layoutRateRequest} not found!" );
      return;
    }

    onAfterCreate();

    rateRequestLayout.setAlpha( 0f );
    rateRequestLayout.setVisibility( View.VISIBLE );
    rateRequestLayout.setScaleX( 0.8f );
    rateRequestLayout.setScaleY( 0.8f );

    AnimatorSet animatorSet = new AnimatorSet();
    ObjectAnimator anim1 = ObjectAnimator.ofFloat( rateRequestLayout, "alpha", 1f );
    ObjectAnimator anim2 = ObjectAnimator.ofFloat( rateRequestLayout, View.SCALE_X, 1f );
    ObjectAnimator anim3 = ObjectAnimator.ofFloat( rateRequestLayout, View.SCALE_Y, 1f );
    animatorSet.play( anim1 ).with( anim2 ).with( anim3 );

    animatorSet.setDuration( 400 );
    animatorSet.setInterpolator( new android.view.animation.DecelerateInterpolator() );
    animatorSet.start();

    rateRequestShown = true;
    updateView();
  }

  /**
   * Dispatches by request code: 102 file chooser, 100 Preferences, 300 service screen, 400 social
   * authorization (logged only).
   */
  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent intent )
  {
    super.onActivityResult( requestCode, resultCode, intent );

    if( debugLogging )
      Log.i( TAG, "Activity result for: " + requestCode + " result=" + resultCode );

    // Code 102 is the WebView file chooser. Each pending callback is answered once and then
    // cleared, since the WebView expects a single reply per request; a cancel or missing data is
    // sent as null or an empty array.
    if( requestCode == 102 )
    {
      // Browser open file chooser
      if( mUploadMessage != null )
      {
        if( debugLogging )
          Log.i( TAG, "File chooser with {mUploadMessage}" );

        Uri result = ( ( intent == null || resultCode != RESULT_OK ) ? null : intent.getData() );
        mUploadMessage.onReceiveValue( result );
        mUploadMessage = null;
      }
      if( fileChooserCallback != null )
      {
        if( debugLogging )
          Log.i( TAG, "File chooser with {mFilePathCallback}" );

        Uri result = ( ( intent == null || resultCode != RESULT_OK ) ? null : intent.getData() );
        if( debugLogging )
          Log.i( TAG, "Result: " + result );

        // Check for null
        if( result == null )
          fileChooserCallback.onReceiveValue( new Uri[]
            {} );
        else
          fileChooserCallback.onReceiveValue( new Uri[]
            { result } );
        fileChooserCallback = null;
      }
      return;
    }

    if( requestCode == 100 && resultCode == 100 )
    {
      clearCacheNow();
    }
    else if( requestCode == 100 && resultCode == 200 )
    {
      onSetupViews();
    }
    else if( requestCode == 100 && resultCode == 110 )
    {
      requestAccountDeletion();
    }
    else if( requestCode == 300 )
    {
      // Service mode
      if( debugLogging )
        Log.i( TAG, "Return from Service mode..." );
      if( resultCode == 301 )
      {
        if( debugLogging )
          Log.i( TAG, "Enabling debug..." );
        // Result 301 turns debug logging on for this run only; it is not stored.
        showToast( "Debug is enabled!" );
        debugLogging = true;
        debug = true;
      }
      else if( resultCode == 302 )
      {
        // Result 302 forces notifications on in the default preferences and subscribes with the
        // TEST tag.
        Log.i( TAG, "Changing preferences..." );
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences( this );
        SharedPreferences.Editor editor = defaultPreferences.edit();
        editor.putBoolean( KEY_NOTIFY, true );
        applySharedPreferences( editor );
        notifyEnabled = true;
        Log.i( TAG, "Subscribing for testing..." );
        getGameClient().requestStatus( 1, "TEST" );
        showToast( "Subscribing to test notifications! [tag=TEST]" );
      }
      else if( resultCode == 303 )
      {
        // Cancel game rules
        if( debugLogging )
          Log.i( TAG, "Canceling game rules..." );
        if( gameRulesRequired )
        {
          setGameRulesAccepted( false );
          showToast( "Game rules not accepted again!" );
        }
      }
    }
    else if( requestCode == 400 )
    {
      if( debugLogging )
        Log.i( TAG, "Social authorization finished succesfully..." );
    }
  }

    protected String gameId;
    protected String gameTitle;
    protected String gameServer;
    /**
     * Install channel from prefs; an empty value at start marks a first run or an unfinished
     * referrer wait.
     */
    protected String referrerChannel;
    /**
     * Compiled from rate_requests_url_regex in onCreate; its group 1 must capture the vote number.
     */
    private Pattern rateRequestsUrlPattern;
    protected String referrerExtra;
    protected int versionCode;
    protected String sessionIdRegex;
    /**
     * URL fragments that block showing a rate request, split from a resource at ";".
     */
    protected String[] rateIgnoreUrlContents;
    /**
     * When true, exit shows the About screen in exit mode instead of finishing; hide_about_on_exit
     * forces it off.
     */
    protected boolean aboutOnExit;
    protected boolean browserMenuEnabled;
    protected String requestUrl;
    protected String previousUrl;
    protected String[] internalUrlPrefixes;
    protected String[] externalUrlPrefixes;
    private boolean stopped = false;
    private boolean destroyed = false;
    protected String referrerSource = "";
    protected String referrerFriend = "";
    protected String referrerMethod = "";
    /**
     * Stored rating, 0 for none; it selects the About screen variant.
     */
    protected int rateValue = 0;
    /**
     * Include-disk-files flag of the cache wipe onCreate does when caching is off.
     */
    protected boolean includeDiskFiles = true;
    protected String exitPageUrl = "";
    protected String lastErrorMessage = "";
    protected boolean testMode = false;
    protected boolean serverApkMode = false;
    public boolean pageFinished = false;
    protected boolean gpLocked = false;
    protected boolean exitConfirmEnabled = true;
    protected boolean adsEnabled = false;
    protected boolean ignoreJsMessages = false;
    protected boolean autoPlay = false;
    /**
     * When set, toHttpsUrl is applied to the links, the cookie URL and the rate page URL as they
     * are read.
     */
    protected boolean forceHttps = false;
    protected String rateRequestsText = "";
    protected String rateRequestsPageUrl = "";
    protected String rateRequestsUrlRegex = "";
    /**
     * Log of answers as "[id]value/time;" entries, saved under rate_requests_log;
     * processRateMoment skips ids that already occur in it.
     */
    protected String rateRequestsLog = "";
    protected long rateRequestsLastTime = 0L;
    protected int rateRequestsCount = 0;
    /**
     * Page-finish count at which auto rate moments start; 0 turns them off, and so does a resource
     * that does not parse.
     */
    protected int rateRequestsAutoPagesCount = 20;
    protected boolean rateDialogShown = false;
    protected boolean rateRequestsEnabled = false;
    protected boolean rateOnPagesEnabled = false;
    protected boolean hideAboutOnExit = false;
    protected boolean exitDialogEnabled = false;
    protected boolean consentRequired = false;
    protected boolean pushEnabled = false;

    /**
     * Registered with LocalBroadcastManager at the end of onCreate for the addReceiverActions
     * actions. onPause unregisters and nulls it when finishing, and onDestroy unregisters it if
     * still set.
     */
    protected BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ValsarexOnlineGameActivity.this.processLocalMessage(context, intent);
        }
    };

    /**
     * Posted one second after start only on the first run in server apk mode.
     */
    private Runnable registerAppRunnable = new Runnable() {
        @Override
        public void run() {
            if (ValsarexOnlineGameActivity.this.debugLogging) {
                Log.d("WSK:OnlineGameActivity", "Task: RegApp");
            }
            new RegisterAppTask().execute(new Void[0]);
        }
    };

    /**
     * Rebuilds the whole UI through initUI after emptying the ad container, so the layout for the
     * new configuration is inflated.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Configuration changed (Main activity)");
        }
        ((LinearLayout) findViewById(R.id.ad_layout)).removeAllViews();
        super.onConfigurationChanged(configuration);
        initUI();
    }

    /**
     * Startup order: preferences and the handler, flags and rate state from resources, version
     * info, the WebView and its settings, cookies, referrer values, URLs, then the UI and JS
     * interface, and last either the start tasks or the referrer wait.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ErrorLogger.init(getApplicationContext());
        // The assignment inside the condition sets debugLogging from ErrorLogger before the first
        // log line.
        if (debugLogging = ErrorLogger.isDebug()) {
            Log.i("WSK:OnlineGameActivity", "onCreate");
        }
        debug = debugLogging;
        String settingsName = getPackageName() + "_preferences";
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Settings ID: " + settingsName);
        }
        prefs = getSharedPreferences(settingsName, 0);
        preferences = prefs;
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.pendingMessages = new ArrayList<>();
        this.languages = this.pendingMessages;
        // The GUID is generated once and stored; later starts reuse it through getGuid.
        if (getGuid().length() == 0) {
            generateGuid();
        }
        // 102: JS interface message, 103: JS interface event, 330: advertising ID, 400: rate request
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                int what = message.what;
                // JS messages (102) are skipped while ignoreJsMessages is set and then reach
                // selfHandleMessage, while JS events (103) are always processed. Both read an
                // "action" string from the message data and pass it with the data to
                // processJsAction.
                if (what == 102) {
                    ValsarexOnlineGameActivity activity = ValsarexOnlineGameActivity.this;
                    if (!activity.ignoreJsMessages) {
                        if (activity.debugLogging) {
                            Log.i("WSK:OnlineGameActivity", "JS interface message: " + message.what);
                        }
                        try {
                            Bundle bundle = message.peekData();
                            if (bundle != null) {
                                String action;
                                if (bundle.containsKey("action")) {
                                    action = bundle.getString("action");
                                } else {
                                    action = "";
                                }
                                if (action != null && !action.equals("")) {
                                    ValsarexOnlineGameActivity.this.processJsAction(action, bundle);
                                } else if (ValsarexOnlineGameActivity.this.debugLogging) {
                                    Log.w("WSK:OnlineGameActivity", "**** Message action undefined!");
                                }
                            } else if (ValsarexOnlineGameActivity.this.debugLogging) {
                                Log.w("WSK:OnlineGameActivity", "**** Message bundle is empty!");
                            }
                        } catch (Exception e) {
                            ErrorLogger.logError("WSK:OnlineGameActivity", "Problem processing JS interface event!", e);
                        }
                        return;
                    }
                }
                if (what == 103) {
                    if (ValsarexOnlineGameActivity.this.debugLogging) {
                        Log.i("WSK:OnlineGameActivity", "JS interface event");
                    }
                    try {
                        Bundle bundle = message.peekData();
                        if (bundle != null) {
                            String action;
                            if (bundle.containsKey("action")) {
                                action = bundle.getString("action");
                            } else {
                                action = "";
                            }
                            if (action != null && !action.equals("")) {
                                ValsarexOnlineGameActivity.this.processJsAction(action, bundle);
                            } else if (ValsarexOnlineGameActivity.this.debugLogging) {
                                Log.w("WSK:OnlineGameActivity", "**** Message action undefined!");
                            }
                        } else if (ValsarexOnlineGameActivity.this.debugLogging) {
                            Log.w("WSK:OnlineGameActivity", "**** Message bundle is empty!");
                        }
                    } catch (Exception e) {
                        ErrorLogger.logError("WSK:OnlineGameActivity", "Problem processing JS interface event!", e);
                    }
                    return;
                }
                // This case has no return, so the message also reaches selfHandleMessage; a null
                // ID becomes "#UNKNOWN".
                if (what == 330) {
                    if (ValsarexOnlineGameActivity.this.debugLogging) {
                        Log.i("WSK:OnlineGameActivity", "Message: Advertising ID");
                    }
                    String receivedId = (String) message.obj;
                    String id = receivedId == null ? "#UNKNOWN" : receivedId;
                    ValsarexOnlineGameActivity.this.setAdvertisingId(id);
                }
                if (message.what == MSG_RATE_REQUEST) {
                    if (ValsarexOnlineGameActivity.this.debugLogging) {
                        Log.i("WSK:OnlineGameActivity", "Message: Rate request");
                    }
                    ValsarexOnlineGameActivity activity = ValsarexOnlineGameActivity.this;
                    // The delayed request shows only while still pending, on the browser screen
                    // and not yet shown, and only if the current URL allows; a URL refusal returns
                    // with rateEnabled still set, and failing the outer test sends the message to
                    // selfHandleMessage.
                    if (activity.rateEnabled && activity.activityState == ACTIVITY_BROWSER && !activity.rateRequestShown) {
                        if (activity.canShowRateRequest(activity.currentUrl)) {
                            ValsarexOnlineGameActivity.this.showRateRequest();
                        }
                        return;
                    }
                }
                ValsarexOnlineGameActivity.this.selfHandleMessage(message);
            }
        };
        adsEnabled = getString(R.string.ads_enabled).equals("1");
        pushEnabled = getString(R.string.push_enabled).equals("1");
        forceHttps = getString(R.string.force_https).equals("1");
        gameRulesRequired = getString(R.string.game_rules_required).equals("1");
        // Rules acceptance is read before onStartGame, so the hook already sees it.
        gameRulesAccepted = prefs.getBoolean("game_rules_accepted", false);
        onStartGame();
        rateRequestsAllowed = getString(R.string.rate_requests_allowed).equals("1");
        rateRequestsText = getString(R.string.rate_requests_text);
        rateRequestsLog = prefs.getString("rate_requests_log", "");
        rateRequestsLastTime = prefs.getLong("rate_requests_last", 0L);
        rateRequestsCount = prefs.getInt("rate_requests_count", 0);
        // The rate code reads and updates this state as rateRequestsLog, lastRateTime and rateRequestCount.
        lastRateTime = rateRequestsLastTime;
        rateRequestCount = rateRequestsCount;
        rateRequestsLimit = prefs.getInt("rate_requests_limit", defaultRateLimit);
        String autoPagesCountValue = getString(R.string.rate_requests_auto_pages_count);
        String ratePageUrl = rateRequestsPageUrl = getString(R.string.rate_requests_page_url);
        if (forceHttps) {
            rateRequestsPageUrl = toHttpsUrl(ratePageUrl);
        }
        gameUrl = rateRequestsPageUrl; // the rate page URL as the rate code reads it
        // The resource text is kept in rateRequestsUrlRegex and compiled once here.
        rateRequestsUrlPattern = Pattern.compile(rateRequestsUrlRegex = getString(R.string.rate_requests_url_regex));
        try {
            rateRequestsAutoPagesCount = Integer.parseInt(autoPagesCountValue);
        } catch (Exception e) {
            ErrorLogger.logError("WSK:OnlineGameActivity", "Can't parse {rateRequestsAutoPagesCountValue} value!", e);
            // A resource that is not a number turns auto rate moments off.
            rateRequestsAutoPagesCount = 0;
        }
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "[rate] Requests allowed: " + rateRequestsAllowed);
            Log.i("WSK:OnlineGameActivity", "[rate] Requests limit: " + rateRequestsLimit);
            Log.i("WSK:OnlineGameActivity", "[rate] Requests count: " + rateRequestsCount);
            Log.i("WSK:OnlineGameActivity", "[rate] Requests log: " + rateRequestsLog);
            Log.i("WSK:OnlineGameActivity", "[rate] Requests last: " + rateRequestsLastTime);
        }
        String[] ignoreContents = getString(R.string.rate_ignore_url_contents).split(";");
        rateIgnoreUrlContents = ignoreContents;
        for (String content : ignoreContents) {
            if (debugLogging) {
                Log.i("WSK:OnlineGameActivity", "[rate] Rate ignore url content: " + content);
            }
        }
        rateOnPagesEnabled = getString(R.string.rate_on_pages_enabled).equals("1");
        hideAboutOnExit = getString(R.string.hide_about_on_exit).equals("1");
        exitDialogEnabled = getString(R.string.exit_dialog_enabled).equals("1");
        consentRequired = getString(R.string.consent_required).equals("1");
        // requestWindowFeature reports whether the indeterminate progress feature was granted; it
        // runs before setContentView in initUI, as the framework requires.
        loadingProgressEnabled = requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Default session regex used when the resource is empty.
        sessionIdRegex = getStringOrDefault(R.string.session_id_regex, "PHPSESSID=([0-9a-zA-Z]+)");
        // Server-built APKs turn rate requests off and, on a first run, save the default referrer
        // values instead of waiting for one.
        if (getStringOrDefault(R.string.server_apk, "0").equals("1")) {
            Log.i("WSK:OnlineGameActivity", "Server-side made apk");
            serverApkMode = true;
            rateRequestsAllowed = false;
        }
        versionName = "1.0";
        versionCode = 0;
        try {
            // ComponentName built from the application context takes that context's package, and
            // versionName and versionCode come from PackageManager; on failure "1.0" and 0 remain.
            packageName = new ComponentName(getApplicationContext(), ValsarexOnlineGameActivity.class).getPackageName();
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            ErrorLogger.logError("WSK:OnlineGameActivity", "Problem getting version codes!", e);
        }
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Version: " + versionName + " (" + versionCode + ")");
        }
        fontSize = getFontSize();
        cacheEnabled = defaultPreferences.getBoolean("cache_enabled", true);
        cacheClean = defaultPreferences.getBoolean("cache_clean", false);
        aboutOnExit = defaultPreferences.getBoolean("about_on_exit", true);
        if (hideAboutOnExit) {
            aboutOnExit = false;
        }
        browserMenuEnabled = defaultPreferences.getBoolean("browser_menu", true);
        notifyEnabled = defaultPreferences.getBoolean("notify", true);
        soundsEnabled = defaultPreferences.getBoolean("sounds", true);
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Preference: prefFontSize=" + fontSize);
        }
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Preference: prefCacheEnabled=" + cacheEnabled);
        }
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Preference: prefCacheClean=" + cacheClean);
        }
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Preference: prefAboutOnExit=" + aboutOnExit);
        }
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Preference: prefBrowserMenu=" + browserMenuEnabled);
        }
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Preference: prefNotify=" + notifyEnabled);
        }
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Preference: prefSounds=" + soundsEnabled);
        }
        WebView view;
        try {
            // Creating a WebView can fail on devices without a usable WebView; the activity then
            // shows a toast and finishes before anything else is set up.
            view = webView = new WebView(this);
        } catch (Exception e) {
            ErrorLogger.logError("WSK:OnlineGameActivity", "Problem creating browser object!", e);
            showToast("Sorry, but your device doesn't support this game! Because of the features of the build of the operating system.");
            finish();
            return;
        }
        try {
            view.clearView();
            webView.clearHistory();
            webView.clearFormData();
            webView.setBackgroundColor(getResources().getColor(R.color.browser_background));
            webView.setWebViewClient(new BrowserViewClient());
            webView.setWebChromeClient(new FileChooserChromeClient());
            webView.requestFocus(130);
            webView.setScrollBarStyle(0);
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Take focus on touch down or up so that input fields get the keyboard
                    int action = event.getAction();
                    if ((action == 0 || action == 1) && !view.hasFocus()) {
                        view.requestFocus();
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            ErrorLogger.logError("WSK:OnlineGameActivity", "Problem preparing browser!", e);
        }
        (webSettings = webView.getSettings()).setSavePassword(false);
        // Form data is saved only while caching is on.
        webSettings.setSaveFormData(cacheEnabled);
        webSettings.setDefaultFontSize(fontSize);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        // Both the API level 33 check and the WebViewFeature check must pass before
        // setAlgorithmicDarkeningAllowed is called.
        if (Build.VERSION.SDK_INT >= 33 && WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING")) {
            if (debugLogging) {
                Log.i("WSK:OnlineGameActivity", "Disabling algorithmic darkening...");
            }
            webSettings.setAlgorithmicDarkeningAllowed(false);
        } else if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Algorithmic darkening not supported!");
        }
        // With the custom agent on, package, version code and version name are appended to the
        // default agent, e.g. "… pkg/12/1.2 ".
        if (customUserAgentEnabled) {
            String userAgent = webSettings.getUserAgentString() + " " + packageName + "/" + versionCode + "/" + versionName + " ";
            if (debugLogging) {
                Log.i("WSK:OnlineGameActivity", "User agent: " + userAgent);
            }
            webSettings.setUserAgentString(userAgent);
        }
        // LOAD_DEFAULT when caching is on, LOAD_NO_CACHE otherwise
        webSettings.setCacheMode(cacheEnabled ? 0 : 2);
        if (!cacheEnabled) {
            try {
                webView.clearHistory();
                webView.clearCache(includeDiskFiles);
            } catch (Exception e) {
                ErrorLogger.logError("WSK:OnlineGameActivity", "Problem cleaning browser history and cache!", e);
            }
        }
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                webSettings.setForceDark(0);
            } catch (Exception e) {
                ErrorLogger.logError("WSK:OnlineGameActivity", "Problem setting dark theme mode off!", e);
            }
        }
        // The wait page fills the WebView until a real page loads.
        loadWaitPage();
        autoPlay = getString(R.string.auto_play).equals("1");
        cookieSyncManager = CookieSyncManager.createInstance(webView.getContext());
        (cookieManager = CookieManager.getInstance()).setAcceptCookie(true);
        cookieSyncManager.sync();
        String cookieUrlValue = cookieUrl = getString(R.string.cookie_url);
        if (forceHttps) {
            cookieUrl = toHttpsUrl(cookieUrlValue);
        }
        if (debugLogging) {
            String startCookies = cookieManager.getCookie(cookieUrl);
            Log.i("WSK:OnlineGameActivity", "Cookies on start: " + (startCookies != null && startCookies.length() > 0 ? "present" : "none"));
        }
        gameId = getString(R.string.game_id);
        gameTitle = getString(R.string.game_title);
        gameServer = getString(R.string.game_server);
        // These three are the session, login and uid cookie names the start page sets and parseCookies reads.
        sessionCookieName = gameId;
        loginCookieName = gameTitle;
        uidCookieName = gameServer;
        appKey = getString(R.string.app_key);
        internalUrlPrefixes = getString(R.string.internal_url_prefixes).split("\\|");
        externalUrlPrefixes = getString(R.string.external_url_prefixes).split("\\|");
        referrerChannel = prefs.getString("referrer_channel", "");
        referrerExtra = prefs.getString("referrer_extra", "");
        referrerUrl = prefs.getString("referrer_url", "");
        referrerFriend = prefs.getString("referrer_friend", "");
        referrerSource = prefs.getString("referrer_source", "");
        referrerMethod = prefs.getString("referrer_method", "");
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Referrer channel=" + referrerChannel);
        }
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Referrer extra=" + referrerExtra);
        }
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Referrer url=" + referrerUrl);
        }
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Referrer friend=" + referrerFriend);
        }
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Referrer source=" + referrerSource);
        }
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Referrer method=" + referrerMethod);
        }
        // 0 while the referrer still has to be obtained, 1 when it is known
        int referrerReady;
        // An empty stored channel means the referrer was never saved. first_time then tells a real
        // first run from a later start still lacking a channel, which gets the default referrer
        // values in memory only.
        if (referrerChannel.equals("")) {
            if (debugLogging) {
                Log.w("WSK:OnlineGameActivity", "Application first run!");
            }
            long savedFirstTime = prefs.getLong("first_time", 0L);
            if (debugLogging) {
                Log.w("WSK:OnlineGameActivity", "Check first run parameter: " + savedFirstTime);
            }
            if (savedFirstTime > 0L) {
                if (debugLogging) {
                    Log.w("WSK:OnlineGameActivity", "WARNING: First run already was!");
                }
                firstRun = false;
                referrerChannel = getStringOrDefault(R.string.default_referrer_channel, "");
                referrerExtra = getStringOrDefault(R.string.default_referrer_extra, "");
                referrerUrl = sanitizeHost(getStringOrDefault(R.string.default_referrer_url, ""));
                if (debugLogging) {
                    Log.w("WSK:OnlineGameActivity", "Using default referrer channel=" + referrerChannel + " extra=" + referrerExtra + " url=" + referrerUrl);
                }
            } else {
                // The first run records its start time, which also starts the waiting period for
                // rate requests.
                firstRun = true;
                settingsPutLong("first_time", firstRunTime = GameUtil.getServerTime());
            }
            if (!serverApkMode) {
                if (debugLogging) {
                    Log.i("WSK:OnlineGameActivity", "Starting preparing process...");
                }
                // Outside server apk mode the referrer is always waited for here, even when
                // defaults were just applied.
                referrerReady = 0;
            } else {
                if (debugLogging) {
                    Log.i("WSK:OnlineGameActivity", "SERVER APK MODE - FIRST RUN");
                }
                referrerChannel = getStringOrDefault(R.string.default_referrer_channel, "");
                referrerExtra = getStringOrDefault(R.string.default_referrer_extra, "");
                referrerUrl = sanitizeHost(getStringOrDefault(R.string.default_referrer_url, ""));
                if (debugLogging) {
                    Log.i("WSK:OnlineGameActivity",
                            "Saving default referrer channel=" + referrerChannel + " extra=" + referrerExtra + " url=" + referrerUrl);
                }
                try {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("referrer_channel", referrerChannel);
                    editor.putString("referrer_extra", referrerExtra);
                    editor.putString("referrer_url", referrerUrl);
                    applySharedPreferences(editor);
                } catch (Exception e) {
                    Log.d("WSK:OnlineGameActivity", "***** [2] Exception occured: " + e.getMessage());
                }
                if (debugLogging) {
                    Log.i("WSK:OnlineGameActivity", "Sending app registration event (in server apk mode)...");
                }
                // Later starts in this mode find the saved channel and take the other branch.
                if (firstRun) {
                    handler.postDelayed(registerAppRunnable, 1000L);
                }
                referrerReady = 1;
            }
        } else {
            firstRunTime = prefs.getLong("first_time", 0L);
            referrerReady = 1;
        }
        rateValue = prefs.getInt("rate_value", 0);
        // Links are built now from the referrer values above; prepareLinks rebuilds them once when
        // the game starts.
        prepareMainUrl();
        prepareMoreGamesUrl();
        preloadEnabled = getString(R.string.preload_enabled).equals("1");
        exitPageUrl = getString(R.string.exit_page_url);
        logoutUrl = getString(R.string.logout_url);
        clearCookiesOnExit = getString(R.string.clear_cookies_on_exit).equals("1");
        exitConfirmEnabled = getString(R.string.exit_confirm_enabled).equals("1");
        ignoreJsMessages = getString(R.string.ignore_js_messages).equals("1");
        historyEnabled = getString(R.string.history_enabled).equals("1");
        loadGameParams();
        // Players who already have a login or uid stored get the rules accepted automatically, so
        // the rules dialog only meets new players.
        if (gameRulesRequired && !gameRulesAccepted && hasStoredReferrer()) {
            if (debugLogging) {
                Log.w("WSK:OnlineGameActivity", "Accepting game rules for old playing user!");
            }
            setGameRulesAccepted(Boolean.TRUE);
        }
        prepareOnCreate();
        initUI();
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Adding JavaScript interface...");
        }
        // Pages reach the app as window.jsInterface; JsInterface gets the handler, whose codes 102
        // and 103 carry JS actions.
        webView.addJavascriptInterface(new JsInterface(this, handler), "jsInterface");
        webView.loadData("", "text/html", null);
        // Started on every create; the result comes back as a local INSTALL_RECEIVER broadcast.
        processInstallReferrer();
        // Only an unknown referrer is waited for; the wait task then does the start work below.
        if (referrerReady == 0) new ReferrerWaitTask().execute(new Void[0]);
        // repeat every 30 minutes
        handler.postDelayed(clearCacheTask, 1800000L);
        // With a known referrer the start page, optional auto play and registration are scheduled
        // now; otherwise ReferrerWaitTask.onPostExecute does the same later. With auto play and an
        // unknown referrer the browser shows the wait page at once.
        if (referrerReady != 0) {
            scheduleDelayedTask();
            if (autoPlay) {
                mainMenuPlayClick(null);
            }
            handler.postDelayed(delayedStartTask, 1000L); // the registration the wait task posts otherwise
        } else if (autoPlay) {
            showBrowserView();
            setErrorMode(true);
        }
        setupRepeatedAlarm(this);
        enableBootReceiver();
        IntentFilter filter = new IntentFilter();
        addReceiverActions(filter);
        try {
            if (debugLogging) {
                Log.d("WSK:OnlineGameActivity", "Registering broadcast messages receiver...");
            }
            LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, filter);
        } catch (Exception e) {
            ErrorLogger.logError("WSK:OnlineGameActivity", "Can't register receiver for local messages!", e);
        }
    }

	protected static final String ACTIVITY_ID = "WSK:OnlineGameActivity";

	/**
	 * These codes reuse the values of ACTIVITY_MAIN_MENU (1), ACTIVITY_ABOUT (2) and
	 * ACTIVITY_BROWSER (3); onKeyDown compares activityState with them.
	 */
	protected static final int
		ACTIVITY_INIT = 1,
		ACTIVITY_READY = 2,
		ACTIVITY_WAITING = 3
	;

	protected static final int
		DIALOG_LANG = 200,
		DIALOG_INFO = 201,
		DIALOG_MESSAGE = 202,
		DIALOG_NOTICE = 203
	;

	/**
	 * Levels for DIALOG_MESSAGE: MESSAGE_ERROR selects the alert icon, anything else the info
	 * icon.
	 */
	public static final int
		MESSAGE_NOTIFY = 1,
		MESSAGE_ERROR = 2
	;
	protected int layoutId;
 /* Split Screen */
	protected boolean browserButtonsVisible;

	protected String appName;
	protected String gamePath;
	/**
	 * Progress layout of the wait process; updateProgressIndicator shows it from the third tick
	 * and stopWaiting hides it.
	 */
	protected RelativeLayout waitingLayout;
	protected String[] languageCodes;
	public boolean fragmentStackSupported = true;
	public String languageCode = "";
	/**
	 * Record shown by DIALOG_INFO: its text fills the message, and its label names the button that
	 * opens its app page.
	 */
	public PushRecord pushRecord = null;

	protected int messageLevel = MESSAGE_NOTIFY;
	/**
	 * Body of DIALOG_MESSAGE; an empty text means no dialog is built.
	 */
	protected String lastErrorText = "";
	protected int waitCounter = 0;
	/**
	 * Tick count after which waitProcessTask cancels the wait; set by startWaiting.
	 */
	protected int waitTimeout = 0;
	protected boolean started = false;

    /**
     * Dialogs are built lazily by the framework and cached by id. DIALOG_MESSAGE, DIALOG_INFO and
     * DIALOG_LANG remove themselves on dismiss so the next showDialog rebuilds them with fresh
     * lastError/lastErrorText, pushRecord and pendingMessages.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Try super first
        Dialog dialog = super.onCreateDialog(id);
        // A dialog from super wins; only ids it does not handle are built below.
        if ( dialog != null ) {
            return dialog;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        int iconId = android.R.drawable.ic_dialog_info;
        String message = "";

        switch (id) {
            case DIALOG_LANG:
                // Built from pendingMessages when shown; a click opens the chosen record's market
                // page.
                ArrayList languageNames = new ArrayList<String>();
                for (int i = 0; i < pendingMessages.size(); i++) {
                    PushRecord record = (PushRecord) pendingMessages.get(i);
                    languageNames.add(record.label);
                }

                String[] languages = (String[]) languageNames.toArray(new String[0]);
                dialogBuilder.setTitle(StringIds.languageTitle);
                dialogBuilder.setNegativeButton(StringIds.cancel, null);
                dialogBuilder.setItems(languages, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (debugLogging) {
                            Log.i(ACTIVITY_ID, "Language index selected: " + which);
                        }
                        openAppPage((PushRecord) pendingMessages.get(which));

                    }
                });
                AlertDialog languageDialog = dialogBuilder.create();
                languageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        removeDialog(DIALOG_LANG);
                    }
                });
                return languageDialog;

            case DIALOG_INFO:
                // Information message
				if ( (pushRecord != null) && (pushRecord.text != null) && !pushRecord.text.equals("") ) {
					dialogBuilder.setIcon( iconId );
					dialogBuilder.setTitle(StringIds.infoTitle);
					message = String.format(getString(StringIds.infoMessageFormat), pushRecord.text);
					dialogBuilder.setMessage(message);

					dialogBuilder.setPositiveButton(
							pushRecord.label,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// This uses the field at click time; the dialog is rebuilt for
									// each record, as it removes itself on dismiss.
									openAppPage(pushRecord);
								}
							});

					dialogBuilder.setNegativeButton(StringIds.cancel, null);

					AlertDialog infoDialog = dialogBuilder.create();
					infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							removeDialog(DIALOG_INFO);
						}
					});
					return infoDialog;
				}
				else {
					return null;
				}

            case DIALOG_MESSAGE:
                if ((lastErrorText != null) && !lastErrorText.equals("")) {

                    if (lastError.length() == 0) {
                        lastError = "Message";
                    }

                    dialogBuilder.setIcon(messageLevel == MESSAGE_ERROR ? android.R.drawable.ic_dialog_alert : iconId);
                    dialogBuilder.setTitle(lastError);
                    message = lastErrorText;
                    dialogBuilder.setMessage(message);

                    dialogBuilder.setNegativeButton(StringIds.ok, null);
                    dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (debugLogging) {
                                Log.i(ACTIVITY_ID, "Notify dialog cancelled = dismiss...");
                            }
                            dialog.dismiss();
                        }
                    });

                    AlertDialog messageDialog = dialogBuilder.create();

                    // Remove dialog id after process
                    messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (debugLogging) {
                                Log.i(ACTIVITY_ID, "Notify dialog dismissed = remove...");
                            }
                            removeDialog(DIALOG_MESSAGE);
                        }});

                    return messageDialog;
                }
                else {
                    return null;
                }

            default:
                return null;
        }
    }

    @Override
    protected void onDestroy() {
		if (debugLogging) {
			Log.d(ACTIVITY_ID, "[onDestroy]");
		}

        try {
            if (webView != null) {
                webView.stopLoading();
                // The page is always stopped; cached data is wiped only when caching and cache
                // wiping are both on.
                if (cacheEnabled && cacheClean) {
                    webView.clearView();
                    webView.clearHistory();
                    webView.clearFormData();
                    webView.clearCache(checkPassed);
                }
            }

        } catch (Exception ex) {
            Log.d(ACTIVITY_ID, "***** [5] Exception occured: " + ex.getMessage());
        }

        // Removing these two keeps the repeating tasks from running on a destroyed activity.
        handler.removeCallbacks(clearCacheTask);
        handler.removeCallbacks(waitProcessTask);
        if (gameServiceHelper != null) {
            gameServiceHelper.stopProcessTask();
        }

        // Unregister receiver for local messages
        if (messageReceiver != null) {
            // onPause nulls messageReceiver after unregistering it on finish, so this runs only
            // when that did not happen.
            try {
                if (debugLogging) {
                    Log.d(ACTIVITY_ID, "Unregistering broadcast messages receiver...");
                }
                LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
            } catch (Exception ex) {
                ErrorLogger.error(ACTIVITY_ID, "Can't unregister receiver for local messages!", ex);
            }
        }

        // End install referrer connection
        if(installReferrerClient != null){
            try {
                Log.i(ACTIVITY_ID, "{onDestroy} End InstallReferrerClient connection");
                installReferrerClient.endConnection();

            } catch (Exception ex) {
                ErrorLogger.error(ACTIVITY_ID, "Can't end install referrer connection!", ex);
            }
            installReferrerClient = null;
        }


        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (debugLogging) {
            Log.i(ACTIVITY_ID, "{onKeyDown} keyCode=" + keyCode + " KeyEvent=" + event.toString());
        }

        // Back is consumed only when processBackButton says so; otherwise it goes to
        // super.onKeyDown like any unhandled key.
        if (keyCode == KeyEvent.KEYCODE_BACK && processBackButton()) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu key: on the main menu (1) it opens About; on the browser (3), or on About (2)
            // when not locked, it returns to the main menu. && binds tighter than ||, so the lock
            // applies to About only.
            if (activityState == ACTIVITY_INIT) {
                showLoginView(false);
                return true;
            }
            else if (activityState == ACTIVITY_WAITING || activityState == ACTIVITY_READY && !backLocked) {
                showMainView();
                return true;
            }
        }

        if (debugLogging) {
            Log.i(ACTIVITY_ID, "{onKeyDown} Go to super method...");
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls see the newest launch intent.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
		if (debugLogging) {
			Log.d(ACTIVITY_ID, "[onPause]");
		}
        // Cleared so SoftKeyboardLayout does not toggle the toolbar while paused.
        pageLoaded = false;

        // Finishing with clearCookiesOnExit removes and syncs all cookies; a non-finishing pause
        // just syncs, and syncing stops in both cases.
        if (clearCookiesOnExit && isFinishing()) {
            if (debugLogging) {
                Log.d(ACTIVITY_ID, "> Removing all cookies...");
            }
            cookieManager.removeAllCookie();
            cookieSyncManager.sync();
        }

        if (!isFinishing() ) {
            cookieSyncManager.sync();
        }

        cookieSyncManager.stopSync();
        if (isFinishing()) {
            try {
                if (debugLogging) {
                    Log.d(ACTIVITY_ID, "Unregistering broadcast messages receiver...");
                }
                LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
                messageReceiver = null;
            } catch (Exception ex) {
                ErrorLogger.error(ACTIVITY_ID, "Can't unregister receiver for local messages!", ex);
            }
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
		if (debugLogging) {
			Log.d(ACTIVITY_ID, "[onResume]");
		}
        super.onResume();

        pageLoaded = true;

        int curFontSize = getFontSize();
        if (curFontSize != fontSize) {
            // Update font size
            fontSize = curFontSize;
            webView.getSettings().setDefaultFontSize(fontSize);
        }

        // Most of the app settings
        boolean cacheEnabledNow = defaultPreferences.getBoolean("cache_enabled", true);
        boolean newCacheClean = defaultPreferences.getBoolean("cache_clean", false);
        // Cache switches act only on a change: turning caching off wipes history, form data and
        // cache and sets no-cache mode, and turning it on restores the default mode.
        if (cacheEnabled && !cacheEnabledNow) {
            try {
                webView.clearHistory();
                webView.clearFormData();
                webView.clearCache(checkPassed);
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            } catch (Exception ex) {
                Log.d(ACTIVITY_ID, "***** [4] Exception occured: " + ex.getMessage());
            }
        }
        if(!cacheEnabled && cacheEnabledNow) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }

        cacheEnabled = cacheEnabledNow;
        cacheClean = newCacheClean;
        aboutOnExit = defaultPreferences.getBoolean("about_on_exit", true);
        if (hideAboutOnExit) {
            aboutOnExit = false;
        }

        boolean showBrowserMenu = defaultPreferences.getBoolean("browser_menu", true);
		if (debugLogging) {
			Log.d(ACTIVITY_ID, "[onResume] newBrowserMenu = " + showBrowserMenu + " / prefBrowserMenu = " + browserButtonsVisible);
		}

		// The toolbar follows the browser_menu preference, and a toolbar left GONE while it should
		// show is made visible again, since the keyboard check can hide it.
		if (browserButtonsVisible != showBrowserMenu) {
			if (debugLogging) {
				Log.d(ACTIVITY_ID, "[onResume] Browser menu preference different!");
			}
			browserButtonsVisible = showBrowserMenu;
			if (browserButtonsLayout != null) {
				if (debugLogging) {
					Log.d(ACTIVITY_ID, "[onResume] Changing browser menu visibility to new");
				}
				browserButtonsLayout.setVisibility(browserButtonsVisible ? View.VISIBLE : View.GONE);
			}
			else {
				if (debugLogging) {
					Log.w(ACTIVITY_ID, "[onResume] <layoutBrowserButtons> not found!");
				}
			}
		}

		if (browserButtonsLayout != null && browserButtonsVisible && browserButtonsLayout.getVisibility() == View.GONE ) {
			if (debugLogging) {
				Log.w(ACTIVITY_ID, "[onResume] Fixing browser buttons visibility!");
			}
			browserButtonsLayout.setVisibility(View.VISIBLE);
		}

		// Notification settings
        boolean newNotifyEnabled = defaultPreferences.getBoolean("notify", true);
        // A changed notify preference asks PushManager for status 1 when on or 2 when off, with
        // localeCode.
        if (notifyEnabled != newNotifyEnabled) {
            notifyEnabled = newNotifyEnabled;
            if (debugLogging) {
                Log.w(ACTIVITY_ID, "[onResume] Requesting new push notification status...");
            }
            getGameClient().requestStatus(
                    (notifyEnabled ? 1 : 2),
                    localeCode);
        }

        boolean newSoundsEnabled = defaultPreferences.getBoolean("sounds", true);
        if (soundsEnabled != newSoundsEnabled) {
            soundsEnabled = newSoundsEnabled;
        }

        cookieSyncManager.startSync();
        onLoginStateChanged(false);

        // Each resume stores the current time as "ar_alarmed" and resets "ar_index" to 0 in the
        // store named "AlarmReceiver".
        try {
            Calendar calendar = Calendar.getInstance();
            long alarmTime = calendar.getTimeInMillis();
            SharedPreferences arPrefs = getSharedPreferences("AlarmReceiver", Context.MODE_PRIVATE);
            SharedPreferences.Editor arPrefsEditor = arPrefs.edit();
            arPrefsEditor.putLong("ar_alarmed", alarmTime);
            arPrefsEditor.putInt("ar_index", 0);
            applySharedPreferences(arPrefsEditor);

        } catch (Exception ex) {
			if (debugLogging) {
				Log.e(ACTIVITY_ID, "EXCEPTION: " + ex.getMessage());
			}

			if (debugLogging) {
				Log.w(ACTIVITY_ID, "WARNING: Problem saving parameters!");
			}
        }

        // A PushManager status of 0 with notifications on triggers a first subscription;
        // checkSubscription runs on every resume.
        if (getGameClient().status == 0 &&
                notifyEnabled) {
			if (debugLogging) {
				Log.i(ACTIVITY_ID, "Subscribe for first time...");
			}
            getGameClient().requestStatus(1, localeCode);
        }

        getGameClient().checkSubscription();
    }

    @Override
    protected void onStart() {
		if (debugLogging) {
			Log.d(ACTIVITY_ID, "[onStart]");
		}
        super.onStart();

        started = true;
        // The advertising ID is requested on every start unless adLoaded is set.
        if (!adLoaded) {
            requestAdvertisingId();
        }
        else {
			if (debugLogging) {
				Log.d(ACTIVITY_ID, "Advertising ID disabled!");
			}
        }
    }

    @Override
    protected void onStop() {
		if (debugLogging) {
			Log.d(ACTIVITY_ID, "[onStop]");
		}

		super.onStop();
    }

    /**
     * Every navigation goes through openBrowserUrl, with its offline, HTTPS and rate-page
     * handling.
     */
    public void navigateTo(String url, boolean replace) {
        openBrowserUrl(url);
    }

    /**
     * Empty resources fall back to defaultValue; an unknown resource id makes getString throw
     * instead.
     */
    public String getStringOrDefault(int resourceId, String defaultValue) {
        String text = getString(resourceId);
        if ((text == null) || text.equals("")) {
            text = defaultValue;
        }
        return text;
    }

    protected void showNoticeDialog() {
        showDialog(DIALOG_NOTICE);
    }

	/**
	 * true enters the loading state: clears the error flag, blanks the WebView and loads the wait
	 * page; false only leaves it. Both redraw, and onPageFinished calls it with false when a load
	 * completes.
	 */
	protected void setErrorMode(boolean isError) {
		isLoading = isError;
		if (isError) {
			connectionLost = false;
			webView.clearView();
			loadWaitPage();
		}
		updateView();
	}

	/**
	 * Uid for links and registration; an empty uid is sent as "0".
	 */
	public String getGameUserId() {
		String userId = gameUid;
		if (userId == null || userId.equals("")) {
			userId = "0";
		}
		if (debugLogging) {
			Log.d(ACTIVITY_ID, "Game user ID: " + userId);
		}
		return userId;
	}

	public void startWaiting(int timeout) {
		if (waiting) {
			if (debugLogging) {
				Log.w(ACTIVITY_ID, "Waiting Process already started!");
			}
			return;
		}

		if (debugLogging) {
			Log.i(ACTIVITY_ID, "Start waitning...");
		}
		waiting = true;
		waitCounter = 0;
		waitTimeout = timeout;
		waitProcessRunning = true;
		waitIndex = 0;
		// waitProcessTask is first run one second later. waitCounter counts ticks against waitTimeout.
		handler.postDelayed(waitProcessTask, 1000L);
	}

	/**
	 * Back through the local history: the newest entry (the current page) and the one before are
	 * removed, and that earlier one is loaded, where doUpdateVisitedHistory adds it again. E.g.
	 * [A, B, C] becomes [A] and loads B, ending as [A, B]; a single entry or a blocked URL goes to
	 * the main menu.
	 */
	protected void goBack() {
		if (debugLogging) {
			Log.d(ACTIVITY_ID, "[history] Processing go-back in browser...");
		}

		// Only real pages (not data: URLs or the start page) may go back in history
		boolean backAllowed = currentUrl.length() != 0 && !currentUrl.startsWith("data:") && !currentUrl.startsWith(channelId);
		if (historyList.size() <= 1 || !backAllowed) {
			if (debugLogging) {
				Log.d(ACTIVITY_ID, "[history] Go-back not allowed!...");
			}
			showMainView();
			return;
		}

		int lastIndex = historyList.size();
		String prevUrl = (String) historyList.get(lastIndex - 2);
		historyList.remove(lastIndex - 1);
		historyList.remove(lastIndex - 2);

		if (debugLogging) {
			Log.d(ACTIVITY_ID, "[history] History list size changed: " + historyList.size());
		}
		if (debugLogging) {
			Log.d(ACTIVITY_ID, "[history] Previous url to reload: " + prevUrl);
		}

		openBrowserUrl(prevUrl);
	}

	/**
	 * Stops the wait without onProcessCanceled; clearing waitProcessRunning makes the pending tick
	 * return.
	 */
	public void stopWaiting() {
		if (debugLogging) {
			Log.i(ACTIVITY_ID, "Stop waitning");
		}
		if (waiting) {
			waiting = false;
			waitProcessRunning = false;
			waitingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * About-screen rating buttons carry their value as the button text, e.g. "4". The value is
	 * shown, stored and recorded as an "about" answer, and 4 or 5 offers the market page unless
	 * reviewDisabled is "1".
	 */
	public void rateButtonClick(View view) {
		int rate = Integer.parseInt(((Button) view).getText().toString());
		if (debugLogging) {
			Log.i(ACTIVITY_ID, "Rate button: " + rate);
		}
		rateValue = rate;
		updateView();

		try {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("rate_value", rate);
			applySharedPreferences(editor);
		} catch (Exception ex) {
			if (debugLogging) {
				Log.d(ACTIVITY_ID, "***** [9] Exception occured: " + ex.getMessage());
			}
		}

		processRateButtonClick(rate, "about");
		if (rate < 4) {
			return;
		}

		if (getString(StringIds.reviewDisabled).equals("1")) {
			if (debugLogging) {
				Log.i(ACTIVITY_ID, "Review disabled!");
			}
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(StringIds.rateTitle);
		builder.setMessage(StringIds.rateMessage);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setNegativeButton(StringIds.cancel, null);
		builder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				openMarketApp(getPackageName());
			}
		});

		builder.show();
	}

	/**
	 * Builds the About dialog with the aboutMessage layout on the first call and reuses that
	 * instance on later calls.
	 */
	protected void showInfoDialog() {
		LinearLayout exitLayout = (LinearLayout) getLayoutInflater().inflate(LayoutRes.aboutMessage, null);

		if (exitDialog == null) {
			AlertDialog.Builder exitPanel = new AlertDialog.Builder(this);

			exitPanel.setTitle(StringIds.aboutTitle);
			exitPanel.setIcon(android.R.drawable.ic_dialog_info);
			exitPanel.setView(exitLayout);

			String useInverse = getString(StringIds.inverseBackground);
			if (useInverse != null && useInverse.equals("1")) {
				exitPanel.setInverseBackgroundForced(true);
			}

			exitDialog = exitPanel.create();
		}

		// show custom view
		exitDialog.show();
	}

	protected void hideLoadingProgress() {
		if (debugLogging) {
			Log.i(ACTIVITY_ID, "{hideLoadingProgress} loadingProgressEnabled=" + loadingProgressEnabled
					+ " loadingProgress=" + loadingProgressShown);
		}

		if (loadingProgressEnabled && loadingProgressShown) {
			if (debugLogging) {
				Log.i(ACTIVITY_ID, "{hideLoadingProgress} Hiding...");
			}
			setProgressBarIndeterminateVisibility(false);

			loadingProgressShown = false;
		}
	}

    public void showToastResource(int messageId) {

        Toast.makeText(getApplicationContext(),messageId,Toast.LENGTH_LONG).show();
    }

    public void showView(View view) {
        setViewVisible(view, true);
    }

    /**
     * Called whenever controlStartPageLoaded or navigationLocked settle, from page finish, load
     * errors and link handling; it only redraws here.
     */
    public void onStartPageLoaded() {
		if (debugLogging) {
			Log.i(ACTIVITY_ID, "Control start page loaded: " + controlStartPageLoaded);
		}
        updateView();
    }

    protected void hideRateRequest() {
        if (rateRequestLayout == null) {
			if (debugLogging) {
				Log.e(ACTIVITY_ID, "[rate] {hideRateRequest}: {layoutRateRequest} not found!");
			}
            return;
        }

        // The fade-out runs only while the rate request is showing (rateRequestShown true). It is
        // cleared only when the animation ends, so updateView sees the final state.
        if ( !rateRequestShown ) {
            return;
        }

        AnimatorSet aset = new AnimatorSet();

        aset.play(ObjectAnimator.ofFloat(rateRequestLayout, "alpha", 0f))
            .with(ObjectAnimator.ofFloat(rateRequestLayout, View.SCALE_X, 0.8f))
            .with(ObjectAnimator.ofFloat(rateRequestLayout, View.SCALE_Y, 0.8f));

        aset.setDuration(400L);
        aset.setInterpolator(new DecelerateInterpolator());
        aset.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                rateRequestShown = false;
				updateView();
            }
        });
        aset.start();
    }

    public void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    protected String uidCookieValue = "";
    protected String exchangeUrl1;
    protected String exchangeUrl2;
    protected String loginValue = "";
    protected int waitProcessId = 0;
    protected Button closeButton = null;
    protected boolean pauseActivity;
    protected String[] linkTitles;
    protected String[] linkUrls;
    protected boolean errorShown = false;
    private ValueCallback filePathCallback = null;

    /**
     * Replaces the content view with a new SoftKeyboardLayout, moves the WebView into its browser
     * container, looks up every layout and button, applies the toolbar visibility and the
     * landscape rotation layout, then calls initExtraUi and updateView. onCreate and each
     * configuration change call it.
     */
    protected void initUI() {
        if (debugLogging) Log.d("WSK:OnlineGameActivity", "[initUI]");
        // Create a new SoftKeyboardLayout
        SoftKeyboardLayout softKeyboardLayout = new SoftKeyboardLayout(this, null);
        // Set the content view of the Activity
        setContentView(softKeyboardLayout);
        browserContainer = (LinearLayout)findViewById(ViewIds.layoutBrowser);
        browserContainer.addView(webView);
        webView.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams layoutBrowserParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutBrowserParams);

        updateInfoViews();

        rootLayout = (RelativeLayout)findViewById(ViewIds.layoutRoot);
        browserLayout = (RelativeLayout)findViewById(ViewIds.layoutMain);
        headerLayout = (LinearLayout)findViewById(ViewIds.layoutHeader);
        errorLayout = (LinearLayout)findViewById(ViewIds.layoutError);
        bottomLayout = (LinearLayout)findViewById(ViewIds.layoutBottom);
        contentLayout = (LinearLayout)findViewById(ViewIds.layoutContent);
        footerLayout = (LinearLayout)findViewById(ViewIds.layoutFooter);
        browserButtonsLayout = (LinearLayout)findViewById(ViewIds.layoutBrowserButtons);
        errorWaitLayout = (LinearLayout)findViewById(ViewIds.layoutErrorWait);
        waitingLayout = (RelativeLayout)findViewById(ViewIds.layoutProgress);
        rateRequestLayout = (LinearLayout)findViewById(ViewIds.layoutRateRequest);

        browserButtonsLayout.setVisibility(browserButtonsVisible ? View.VISIBLE : View.GONE);
        if (debugLogging == true) Log.d("WSK:OnlineGameActivity", "[initUI] layoutBrowserButtons.setVisibility > " + browserButtonsVisible);

        backButton2 = (ImageButton)findViewById(ViewIds.buttonBack2);
        backButton = (ImageButton)findViewById(ViewIds.buttonBack);
        forwardButton = (ImageButton)findViewById(ViewIds.buttonForward);
        forwardButton2 = (ImageButton)findViewById(ViewIds.buttonForward2);
        centerButton = (ImageButton)findViewById(ViewIds.buttonCenter);
        homeButton = (ImageButton)findViewById(ViewIds.buttonHome);

        mainMenuPlayButton = (Button)findViewById(ViewIds.buttonMainMenuPlay);
        moreGamesButton = (Button)findViewById(R.id.buttonMainMenuMore);
        settingsButton = (Button)findViewById(R.id.buttonMainMenuPreferences);
        closeButton = (Button)findViewById(ViewIds.buttonClose);

        // The main layout's tag names the layout variant in use; "landscape" turns on the handling
        // below.
        String orientation = (String)browserLayout.getTag();

        if (orientation != null && orientation.equals("landscape")) {

            landscape = true;
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            if (debugLogging) Log.i("WSK:OnlineGameActivity", "Landscape rotation: " + rotation);
            // For rotations 90 and 180 the toolbar moves to the right edge, and the browser,
            // error, header and bottom panels are laid out to its left.
            if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_90) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                browserButtonsLayout.setLayoutParams(layoutParams);

                RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams2.addRule(RelativeLayout.LEFT_OF, ViewIds.layoutBrowserButtons);
                layoutParams2.addRule(RelativeLayout.BELOW, ViewIds.layoutErrorWait);
                browserContainer.setLayoutParams(layoutParams2);

                RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams3.addRule(RelativeLayout.LEFT_OF, ViewIds.layoutBrowserButtons);
                layoutParams3.setMargins(5, 5, 5, 5);
                bottomLayout.setLayoutParams(layoutParams3);

                errorLayout.setLayoutParams(layoutParams2);
                headerLayout.setLayoutParams(layoutParams2);

            }

        }
        else {
            landscape = false;
        }

        // Extra UI initialization for inheriting activities
        initExtraUi();

        updateView();
    }

    // Extra UI initialization for inheriting activities
    protected void initExtraUi() {
        if (debugLogging) Log.d("WSK:OnlineGameActivity", "[initUI2]");
    }

    /**
     * Returns false when the About-on-exit screen is off, leaving the caller to finish; otherwise
     * shows About in exit mode and reports the exit as handled.
     */
    public boolean processExit() {
        if (debugLogging) Log.i("WSK:OnlineGameActivity", "Exit process...");
        if (!aboutOnExit) return false;
        activityDestroyed = true;
        exitGame(true);
        return true;
    }

    // Shows the About screen in exit mode: back is locked there and the close button quits.
    protected void exitGame(boolean exitMode) {
        backLocked = exitMode;
        showLoginView(exitMode);
    }

    /**
     * Reads the resource links once (guarded by gameStarted), forces HTTPS if configured, asks
     * initMainUrl for a base when none is set, rebuilds the main and More games URLs and refreshes
     * the About texts. It runs at the first start page or menu action.
     */
    protected void prepareLinks() {
        if (gameStarted == true) return;
        if (debugLogging) Log.i("WSK:OnlineGameActivity", "Preparing links...");
        userUrl = getString(StringIds.userUrl);
        paymentUrl = getString(StringIds.paymentUrl);
        cookieStorageKey = getString(StringIds.cookieStorageKey);
        internalUrl = getString(StringIds.internalUrl);
        exchangeUrl1 = getStringOrDefault(StringIds.exchangeUrl1, "");
        exchangeUrl2 = getStringOrDefault(StringIds.exchangeUrl2, "");
        gameServerUrl = getString(StringIds.gameServerUrl);
        channelId = getString(StringIds.channelId);
        browserReady = getString(StringIds.browserReady).equals("1");
        gameUrl = getString(StringIds.gameUrl);
        // Check URLs...
        if (forceHttps) {
            userUrl = toHttpsUrl(userUrl);
            paymentUrl = toHttpsUrl(paymentUrl);
            internalUrl = toHttpsUrl(internalUrl);
            exchangeUrl1 = toHttpsUrl(exchangeUrl1);
            exchangeUrl2 = toHttpsUrl(exchangeUrl2);
            gameUrl = toHttpsUrl(gameUrl);
        }
        // initMainUrl is asked only while baseUrl is empty; prepareMainUrl then sets baseUrl again
        // from the main URL.
        if (baseUrl.length() == 0) {
            initMainUrl();
        }
        prepareMainUrl();
        prepareMoreGamesUrl();
        prepareAdditionalLinks();
        if (debugLogging) Log.i("WSK:OnlineGameActivity", "# mainUrl=" + mainUrl);
        if (debugLogging) Log.i("WSK:OnlineGameActivity", "# moreGamesUrl=" + moreGamesUrl);
        if (debugLogging) Log.i("WSK:OnlineGameActivity", "# userUrl=" + userUrl);
        if (debugLogging) Log.i("WSK:OnlineGameActivity", "# paymentUrl=" + paymentUrl);
        if (debugLogging) Log.i("WSK:OnlineGameActivity", "# internalUrl=" + internalUrl);
        if (debugLogging) Log.i("WSK:OnlineGameActivity", "# exchangeUrl1=" + exchangeUrl1);
        if (debugLogging) Log.i("WSK:OnlineGameActivity", "# exchangeUrl2=" + exchangeUrl2);
        updateInfoViews();
        gameStarted = true;

    }

    // Show Toast message from string resources
    public void showToastResource2(final int resourceId) {
        Toast.makeText(getApplicationContext(), resourceId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Loads the waitPageHtml resource as base64 data, so characters such as "#" or "%" in the HTML
     * are not read as URL syntax.
     */
    protected void loadWaitPage() {
        if (debugLogging) Log.d("WSK:OnlineGameActivity", "Loading browser wait page...");
        String html = getString(StringIds.waitPageHtml);
        String encodedHtml;
        try {
            encodedHtml = Base64.encodeToString(html.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception ex) {
            ErrorLogger.logError("WSK:OnlineGameActivity", "Can't prepare wait page!", ex);
            return;
        }
        webView.loadData(encodedHtml, "text/html", "base64");

    }

    // Parse cookies
    protected void parseCookies(boolean saveChanges) {
        // Reads the three game cookies for internalUrl and, with saveChanges, stores any that
        // differ from gameSession, gameLogin and gameUid. A new or changed session rewrites all
        // three: stored "s1" and cookie "s2" save session, login and uid, while a changed login
        // alone saves only the login.
        if (debugLogging) Log.i("WSK:OnlineGameActivity", "{ParseCookies} update=" + saveChanges);
        // Get all cookies for internalUrl
        String cookies = cookieManager.getCookie(internalUrl);
        if (debugLogging) Log.i("WSK:OnlineGameActivity", "Parsing cookies: " + (cookies == null ? "null" : "[" + cookies.length() + " chars]"));
        // With no cookies for the internal URL, sessionCookieValue, loginValue and uidCookieValue keep
        // their previous values and nothing is saved.
        if (cookies == null) return;
        // The added ";" gives the last cookie an end for getCookieValue.
        cookies += ";";
        // Check cookies
        sessionCookieValue = (sessionCookieName.equals("")) ? "" : getCookieValue(cookies, sessionCookieName);
        loginValue = (loginCookieName.equals("")) ? "" : getCookieValue(cookies, loginCookieName);
        uidCookieValue = (uidCookieName.equals("")) ? "" : getCookieValue(cookies, uidCookieName);
        if (saveChanges) {
            boolean changedSession = false;
            boolean changedLogin = false;
            boolean changedUid = false;
            if (isNullOrEmpty(gameSession) && !isNullOrEmpty(sessionCookieValue)) {
                changedSession = true;
                changedLogin = true;
                changedUid = true;
            }
            if (!isNullOrEmpty(gameSession) && !sessionCookieValue.equals(gameSession)) {
                changedSession = true;
                changedLogin = true;
                changedUid = true;
            }
            if (gameLogin == null || !gameLogin.equals(loginValue)) {
                changedLogin = true;
            }
            if (gameUid == null || !gameUid.equals(uidCookieValue)) {
                changedUid = true;
            }
            if (changedSession || changedLogin || changedUid) {
                try {
                    // Save
                    SharedPreferences.Editor editor = prefs.edit();
                    if (changedSession) {
                        gameSession = isNullOrEmpty(sessionCookieValue) ? "" : sessionCookieValue;
                        editor.putString(sessionCookieKey, gameSession);
                        if (debugLogging) Log.i("WSK:OnlineGameActivity", "Updating game parameter: session=" + (isNullOrEmpty(gameSession) ? "" : "<hidden>"));
                    }
                    if (changedLogin) {
                        gameLogin = isNullOrEmpty(loginValue) ? "" : loginValue;
                        editor.putString(loginCookieKey, gameLogin);
                        if (debugLogging) Log.i("WSK:OnlineGameActivity", "Updating game parameter: login=" + gameLogin);
                    }
                    if (changedUid) {
                        gameUid = isNullOrEmpty(uidCookieValue) ? "" : uidCookieValue;
                        editor.putString(uidCookieKey, gameUid);
                        if (debugLogging) Log.i("WSK:OnlineGameActivity", "Updating game parameter: uid=" + gameUid);
                    }
                    applySharedPreferences(editor);
                }
                catch (Exception ex) {
                    if (debugLogging) Log.d("WSK:OnlineGameActivity", "***** [12] Exception occured: " + ex.getMessage());
                }
            }
        }
    }

    // Update progress indicator when loading web site
    public void updateProgressIndicator() {
        // Stages by waitIndex: 0 to 1 nothing shown, 2 to 3 the waiting layout only, 4 to 9 the
        // progress bar as well, 10 and up the cancel button as well. E.g. at index 6 the layout
        // and bar show but not the button.
        if (!waitProcessRunning) {
            hideView(waitingLayout);
            return;
        }
        Button otherButton = (Button)findViewById(ViewIds.buttonProgress);
        ProgressBar progressBar = (ProgressBar)findViewById(ViewIds.progressBar);
        if (waitIndex < 2) {
            hideView(waitingLayout);
        }
        else if (waitIndex < 4) {
            hideView(otherButton);
            hideView(progressBar);
            showView(waitingLayout);
        }
        else if (waitIndex < 10) {
            hideView(otherButton);
            showView(progressBar);
            showView(waitingLayout);
        }
        else if (waitIndex >= 10) {
            showView(otherButton);
            showView(progressBar);
            showView(waitingLayout);
        }
    }

    // Generate GUID
    public String generateGuid() {
        // Creates a lower-case random UUID and saves it under "GUID". It returns "" only when
        // generation fails, while a failed save still keeps the new value for this run.
        if (debugLogging) Log.d("WSK:OnlineGameActivity", "Generating new GUID...");
        try {
            guid = UUID.randomUUID().toString().toLowerCase();
        }
        catch (Exception ex) {
            ErrorLogger.logError("WSK:OnlineGameActivity", "Problem preparing GUID!", ex);
            return "";
        }
        if (debugLogging) Log.d("WSK:OnlineGameActivity", "GUID generated: " + guid);
        try {
        // Save
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("GUID", guid);
            applySharedPreferences(edit);
        }
        catch (Exception ex) {
            ErrorLogger.logError("WSK:OnlineGameActivity", "Problem saving GUID!", ex);
        }
        return guid;
    }

    protected boolean isCustomModeEnabled() {
        return false;
    }

    public boolean isNullOrEmpty(String val) {
        return (val == null || val.equals(""));
    }

    public String toHttpsUrl(String url) {
        if (url.length() == 0) return "";
        if (!url.startsWith("https://")) {
            int index = url.indexOf("://");
            if (index > 0) {
                url = "https" + url.substring(index);
            }
            else {
                url = "https://" + url;
            }
            if (debugLogging) Log.d("WSK:OnlineGameActivity", "[updateHttpsURL] Url updated to HTTPS: " + url);
        }
        return url;
    }

    /**
     * Sets the base game URL; prepareLinks calls it while baseUrl is empty, and ReferrerWaitTask
     * calls it when the referrer wait ends.
     */
    public abstract void initMainUrl();

    /**
     * Called from onCreate after the rules flags are read and before the rate settings load.
     */
    protected abstract void onStartGame();

    /**
     * Called when Preferences returns result 200.
     */
    protected abstract void onSetupViews();

    /**
     * Called with false on every resume and with true when More games loads in the WebView.
     */
    public abstract void onLoginStateChanged(boolean dataChanged);

    /**
     * Receives each rate answer as a bundle with the strings button, rate_value, rate_id, log and
     * count.
     */
    public abstract void onRateEvent(Bundle saveInstanceState);

    /**
     * Called after a WebView load error, once the error state is set.
     */
    public abstract void onWebError(WebView view, int errorCode, String description, String failingUrl);

    /**
     * Runs for browser button 3 and for a clicked URL equal to paymentUrl.
     */
    public abstract void purchaseItems();

    /**
     * Decides for a clicked external URL: true opens it in an outside app, false drops it; either
     * way the WebView does not load it.
     */
    public abstract boolean shouldInterceptUrl(WebView view, String url);

    /**
     * Last hook for an internal URL: true consumes it, false lets the client load it in the
     * WebView.
     */
    public abstract boolean shouldOverrideNavigation(WebView view, String url);

  protected boolean stateFlag;
  protected String campaign2;
  protected String[] blockedHosts;
  private boolean userLogged                  = false;
 /* Set while an app registration is in progress */
  protected boolean registrationRunning       = false;
  public String gameLanguage                  = "";

  protected boolean adEnabled                 = false;

  /**
   * When set, onPageStarted also runs processUrlCheckForRating, so loads that do not pass through
   * shouldOverrideUrlLoading are checked too.
   */
  protected boolean rateUrlCheckOnPageStart   = false;

  protected boolean featureEnabled = true;
  /**
   * Stops ReferrerWaitTask early when set.
   */
  public boolean installReferrerProcessed = false;

  /**
   * WebView client that keeps the local history and the link counter, reads cookies after each
   * page, shows load errors and routes every clicked URL.
   */
  private class BrowserViewClient extends WebViewClient  {
    /**
     * Set just before the client itself loads a URL, cleared when a page finishes or fails;
     * onPageStarted turns it into browserLoadingClickedPage.
     */
    private boolean browserRequestInProgress    = false;
    /**
     * Marks a page started by such a load, so doUpdateVisitedHistory counts it once in
     * browserHistoryCount; reloads are not counted.
     */
    private boolean browserLoadingClickedPage   = false;

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)  {
      super.doUpdateVisitedHistory(view, url, isReload);

      if (debugLogging)  {
        if ((url != null) && (url.contains("data:text/html")))  {
          Log.i("WSK:OnlineGameActivity", "{doUpdateVisitedHistory} data:text/html;...");
        } else  {
          Log.i("WSK:OnlineGameActivity", "{doUpdateVisitedHistory} " + url);
        }
      }

      // A visit to a URL containing cookieStorageKey empties the local history; every other visit
      // goes through addLocalHistory's filters.
      if ((clearHistoryOnLogout) && (!isNullOrEmpty(cookieStorageKey)) && (url.contains(cookieStorageKey)))  {
        if (debugLogging) { Log.w("WSK:OnlineGameActivity", "[history] Clear history on [logout/exit] url!..."); }
        historyList.clear();
      } else  {
        addLocalHistory(url);
      }

      if ((browserLoadingClickedPage) && (!isReload))  {
        ++browserHistoryCount;
        if (debugLogging) { Log.w("WSK:OnlineGameActivity", "Browser history counter increased: " + browserHistoryCount); }
        browserLoadingClickedPage = false;
      }
    }

    public void onPageFinished(WebView view, String url) {
      String loggedUrl;
      if (debugLogging) {
        if ((url != null) && (url.contains("data:text/html"))) {
          loggedUrl = "data:text/html;...";
        } else  {
          loggedUrl = url;
        }
        Log.i("WSK:OnlineGameActivity", "WebView page finished: " + loggedUrl);
      }

      browserRequestInProgress = false;

      // data: pages, such as the wait page, leave currentUrl alone and skip the cookie read; each
      // real page saves changed cookies.
      if (!url.startsWith("data:")) {
        currentUrl = url;
        lastUrl = url; // the finished page the cookies (and the daily visit) are read for
        parseCookies(true);
      }

      // The first real page after a fresh start wipes WebView history, so back cannot return to
      // pages loaded before it, such as the wait page.
      if (firstPageLoad)  {
        view.clearHistory();
        view.clearHistory();
        browserHistoryCount = 0;
        firstPageLoad = false;
        if (debugLogging) { Log.w("WSK:OnlineGameActivity", "History cleared"); }
      }

      hideLoadingProgress();

      // A finished load ends the loading state started by setErrorMode(true).
      if (isLoading) { setErrorMode(false); }

      // Finishing the start page requested through appKey releases the lock and reports it.
      if (navigationLocked) {
        controlStartPageLoaded = true;
        navigationLocked = false;
        onStartPageLoaded();
      }

      processPageFinished();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)  {
      String loggedUrl;
      if (debugLogging)  {
        if ((url != null) && (url.contains("data:text/html")))  {
          loggedUrl = "data:text/html;...";
        } else {
          loggedUrl = url;
        }
        Log.i("WSK:OnlineGameActivity", "WebView page started: " + loggedUrl);
      }

      if (rateUrlCheckOnPageStart) {
        Log.i("WSK:OnlineGameActivity", "[rate] Additional check for rate url...");
        processUrlCheckForRating(url);
      }
      showLoadingProgress();
      if (browserRequestInProgress) {
        browserLoadingClickedPage = true;
      } else  {
        browserLoadingClickedPage = false;
      }
    }

    /**
     * Blanks the view, reports the start-page state, sets the error state with retry wording and
     * hands over to onWebError; in debug the error text is also shown as a toast.
     */
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)  {
      if (debugLogging) { Log.i("WSK:OnlineGameActivity", "WebView error received!");  }
      browserRequestInProgress = false;
      browserLoadingClickedPage = false;
      if (view != null)  {
        view.clearView();
        view.loadData("", "","");
      }
      if (controlStartPageLoaded) {
        controlStartPageLoaded = false;
        onStartPageLoaded();
      }
      navigationLocked = false;
      setConnectionState(true, true);
      if (debugLogging) { showToast(description); }
      onWebError(view, errorCode, description, failingUrl);
    }

    public void onUnhandledKeyEvent(WebView view, KeyEvent event)  {
      super.onUnhandledKeyEvent(view, event);
      if (debugLogging) { Log.w("WSK:OnlineGameActivity", "{BrowserViewClient.onUnhandledKeyEvent} event: " + event.toString());  }
    }

    /**
     * Every clicked URL is handled here and the method always returns true, loading allowed URLs
     * itself so browserRequestInProgress can mark them. Order: pending rate request, rate vote
     * check, start-page state, More games redirect, sms links, external URLs,
     * payment/info/start-page matches, the subclass hook, and finally the load.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url)  {
      if (debugLogging) {  Log.i("WSK:OnlineGameActivity", "URL: " + url); }

      if (debugLogging) {  Log.i("WSK:OnlineGameActivity", "Cookies: " + cookieManager.getCookie(internalUrl)); }

      // A pending rate request shows first; with a rate page configured, that page replaces this
      // click.
      if ((rateRequestsAllowed) && (rateEnabled) && (canShowRateRequest(url)))  {
        if (debugLogging) {  Log.i("WSK:OnlineGameActivity", "Rate request wait => show rate screen"); }
        showRateRequest();
        if (gameUrl.length() > 0) { return true; }
      }
      processUrlCheckForRating(url);

      if ((controlStartPageLoaded) && (!navigationLocked)) {
        controlStartPageLoaded = false;
        onStartPageLoaded();
      }

      boolean internalRequest = checkInternalUrlAt(url, "{shouldOverrideUrlLoading}");
      if (debugLogging)  {
        Log.i("WSK:OnlineGameActivity", "{shouldOverrideUrlLoading} internalRequest = " + internalRequest);
      }

      boolean ignoreMoreGamesRedirect = ((!deviceId.equals("")) && (url.contains(deviceId)));
      if (debugLogging) { Log.i("WSK:OnlineGameActivity", "ignoreMoreGamesRedirect: " + deviceId); }

      if (debugLogging)  { Log.i("WSK:OnlineGameActivity", "ignore_extra_moregames: " + ignoreMoreGamesRedirect); }

      boolean showMoreGames = false;
      if ((!internalRequest) && (allowedHosts != null) && (allowedHosts.length > 0))  {
        for (String host : allowedHosts) {
          if ((host.length() <= 0) || (!url.contains(host))) { continue; }
          if (debugLogging) { Log.i("WSK:OnlineGameActivity", "External url content: " + host); }
          showMoreGames = true;
        }
      }
      if ((!internalRequest) && (blockedHosts != null) && (blockedHosts.length > 0))  {
        for (String host : blockedHosts) {
          String httpUrl = "http://" + host;
          if ((host.length() > 0) && (url.startsWith(httpUrl)))  {
            if (debugLogging) { Log.i("WSK:OnlineGameActivity", "External site: " + httpUrl); }
            showMoreGames = true;
          }
          String httpsUrl = "https://" + host;
          if ((host.length() > 0) && (url.startsWith(httpsUrl)))  {
            if (debugLogging) { Log.i("WSK:OnlineGameActivity", "External site: " + httpsUrl); }
            showMoreGames = true;
          }
        }
      }
      if (debugLogging) { Log.i("WSK:OnlineGameActivity", "show_moregames: " + showMoreGames);  }
      if (debugLogging) { Log.i("WSK:OnlineGameActivity", "all_urls_allowed: " + allUrlsAllowed);  }

      if ((showMoreGames) && (!ignoreMoreGamesRedirect) && (!allUrlsAllowed))  {
        if (browserReady)  {
          if (debugLogging) { Log.i("WSK:OnlineGameActivity", "Opening MoreGames url in external browser!"); }
          Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(moreGamesUrl));
          try { startActivity(intent); } catch (Exception e) { ErrorLogger.logError("WSK:OnlineGameActivity", "Can't open external url! URL=" + moreGamesUrl, e); }
        } else  {
          browserRequestInProgress = true;
          browserLoadingClickedPage = false;
          view.loadUrl(moreGamesUrl);
        }
        return true;
      }

      if (debugLogging) { Log.i("WSK:OnlineGameActivity", "Checking different kind of links..."); }

      if (url.startsWith("sms"))  {
        // sms:number?body=text
        try {
          // The URL is decoded first, then split at "?": "sms:123?body=Hi%20there" opens "sms:123"
          // with body "Hi there". Failures are swallowed, and the click is consumed either way.
          String[] smsParts = URLDecoder.decode(url, "UTF-8").split("\\?");
          Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(smsParts[0]));
          if (smsParts.length > 1) {
            intent.putExtra("sms_body", smsParts[1].replaceAll("body=", ""));
          }
          startActivity(intent);
        } catch (Exception ignored) {
        }
        return true;
      }

      // Non-internal URLs leave the WebView unless allUrlsAllowed; shouldInterceptUrl decides
      // whether they open outside.
      if ((!internalRequest) && (!allUrlsAllowed))  {
        if (debugLogging) { Log.i("WSK:OnlineGameActivity", "Opening expernal url!"); }
        if (shouldInterceptUrl(view, url)) {
          Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
          try { startActivity(intent); } catch (Exception e) { ErrorLogger.logError("WSK:OnlineGameActivity", "Can't open external url! URL=" + url, e); }
        } else {
          if (debugLogging) { Log.w("WSK:OnlineGameActivity", "External url open declined by handler!..."); }
        }
        return true;
      }

      if (debugLogging) {  Log.i("WSK:OnlineGameActivity", "Check purchase url: [" + paymentUrl + "]");  }
      // The checks below run in order and only the first match applies: an exact paymentUrl
      // match resumes the game, a cookieStorageKey match opens the info dialog, and an appKey
      // match locks navigation for the start page.
      if (url.equals(paymentUrl))  {
        purchaseItems();
        return true;
      } else if ((!isNullOrEmpty(cookieStorageKey)) && (url.contains(cookieStorageKey))) {
        // The clicked URL is kept for the Logout button of the dialog opened next.
        baseUrl2 = url;
        showInfoDialog();
        return true;
      } else if ((!historyEnabled) && (appKey.length() > 0) && (url.contains(appKey))) {
        if (debugLogging) { Log.i("WSK:OnlineGameActivity", "Start page requested!"); }
        // The lock holds until the start page finishes or fails; history_enabled turns this
        // start-page detection off.
        navigationLocked = true;
      } else if (navigationLocked) {
        // Any other URL while locked releases the lock and reports the start-page state change.
        navigationLocked = false;
        if (controlStartPageLoaded) {
          controlStartPageLoaded = false;
          onStartPageLoaded();
        }
      }

      if (shouldOverrideNavigation(view, url)) {
        if (debugLogging) { Log.w("WSK:OnlineGameActivity", "Additional URL handler processed!"); }
        return true;
      }

      // Marks the load as a clicked one before loading; onPageStarted and doUpdateVisitedHistory
      // turn that into a history count.
      browserRequestInProgress = true;
      browserLoadingClickedPage = false;
      view.loadUrl(url);

      return true;
    }
  }

  /**
   * Handles only file chooser requests; an earlier pending callback is answered with null first,
   * because the WebView expects exactly one answer per request.
   */
  private class FileChooserChromeClient extends WebChromeClient  {
    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback callback, WebChromeClient.FileChooserParams fileChooserParams)  {
      if (debugLogging) { Log.i("WSK:OnlineGameActivity", "[onShowFileChooser] Callback request: " + callback.toString());  }
      if (fileUploadCallback != null)  {
        fileUploadCallback.onReceiveValue(null);
        fileUploadCallback = null;
      }
      if (fileChooserCallback != null) {
        fileChooserCallback.onReceiveValue(null);
        fileChooserCallback = null;
      }
      fileChooserCallback = callback;
      try  {
        Intent intent = fileChooserParams.createIntent();
        startActivityForResult(intent, 102); // its own code: 101 is the purchase screen
        return true;
      } catch (ActivityNotFoundException ignored) {
        // Without a chooser app the callback is dropped and false is returned, so the WebView
        // treats the request as not handled.
        fileChooserCallback = null;
        showToast("Cannot Open File Chooser!");
      }
      return false;
    }
  }

  /**
   * Shows a non-cancelable progress dialog and polls prefs for a stored referrer channel up to
   * maxSteps times, 500 ms apart, stopping early on a channel or on installReferrerProcessed;
   * afterwards it runs the same start steps as a known referrer.
   */
  class ReferrerWaitTask extends AsyncTask<Void, Void, Boolean>  {
    ProgressDialog progressDialog;
    boolean waiting = false;
    /**
     * maxEntries sets the step count; 20 steps of 500 ms make a wait of at most about 10 seconds.
     */
    int maxSteps = maxEntries;
    int stepDelayMs = 500;

    protected Boolean doInBackground(Void[] params)  {
      String storedChannel;
      if (debugLogging) { Log.i("WSK:OnlineGameActivity", "Async waiting for referrer params..."); }
      // waiting is set by onPreExecute; when another wait was already running, this run returns at
      // once, but onPostExecute still runs the start steps.
      if (!waiting) { return false; }
      for (int step = 0; step < maxSteps; step++) {
        try {
          Thread.sleep(stepDelayMs);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        if (progressDialog != null) { progressDialog.setProgress(step + 1); }
        if (debugLogging) { Log.i("WSK:OnlineGameActivity", "Wait step: " + (step + 1));  }
        storedChannel = prefs.getString("referrer_channel", "");
        if (!storedChannel.equals("")) {
          if (debugLogging) { Log.i("WSK:OnlineGameActivity", "Channel found: " + storedChannel); }
          break;
        }
        if (installReferrerProcessed) {
          if (debugLogging) {  Log.w("WSK:OnlineGameActivity", "Install referrer already processed!"); }
          break;
        }
      }

      if (progressDialog != null) { progressDialog.setProgress(maxSteps);  }

      return true;
    }

    protected void onPostExecute(Boolean result) {
      if (waiting) {
        isFinishing();
      }

      // initMainUrl runs before the start page is scheduled, using whatever channel is stored by
      // now.
      initMainUrl();

      referrerWaitRunning = false;

      scheduleDelayedTask();

      if (autoPlay) { mainMenuPlayClick(null);  }

      handler.postDelayed(delayedStartTask, 1000L);
      if (progressDialog != null) {
        progressDialog.dismiss();
        progressDialog = null;
      }
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      // A cancelled wait still runs the start steps through onPostExecute.
      if (referrerWaitRunning) { onPostExecute(Boolean.FALSE); }
    }

    protected void onPreExecute() {
      if (debugLogging) { Log.i("WSK:OnlineGameActivity", "{AsyncWaitReferrerParams.onPreExecute} Preparing..."); }
      if (referrerWaitRunning) { return; }
      referrerWaitRunning = true;

      if (progressDialog == null) {
        if (debugLogging) {  Log.i("WSK:OnlineGameActivity", "{AsyncWaitReferrerParams.onPreExecute} Opening dialog..."); }
        progressDialog = new ProgressDialog(ValsarexOnlineGameActivity.this);
        progressDialog.setMessage(getString(R.string.wait_referrer_message));
        progressDialog.setProgressStyle(0);
        progressDialog.setMax(maxSteps);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
      }

      if (progressDialog != null) progressDialog.show();
      waiting = true;
    }
  }

 protected String requireUserAgentString;

 protected String channel = "";

 protected boolean backkeyDisable = false;

 protected boolean appRegistrationEnabled = true;

 /**
  * SoftKeyboardLayout
  */
 public class SoftKeyboardLayout extends LinearLayout {
  /**
   * Tallest height seen so far, taken as the height with the keyboard closed.
   */
  private int maxVisibleHeight;
  /**
   * Display height from the constructor; measured heights above it are not taken as the closed
   * height.
   */
  private int screenHeight;

  public SoftKeyboardLayout(Context context, AttributeSet attrs) {
   super(context, attrs);
   // Inflates soft_keyboard_layout into this view, so it becomes the content root initUI looks its
   // views up in.
   LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   layoutInflater.inflate(R.layout.soft_keyboard_layout, this);

   Display defaultDisplay = getWindowManager().getDefaultDisplay();
   DisplayMetrics displayMetrics = new DisplayMetrics();
   defaultDisplay.getMetrics(displayMetrics);

   if (debugLogging) Log.d("WSK:OnlineGameActivity", "[CheckSoftKeyboardLayout] Display width: " + displayMetrics.widthPixels);
   if (debugLogging) Log.d("WSK:OnlineGameActivity", "[CheckSoftKeyboardLayout] Display height: " + displayMetrics.heightPixels);
   screenHeight = displayMetrics.heightPixels;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
   // A measured height below the tallest seen means the keyboard takes space: e.g. tallest 1800
   // and now 1100 hides the browser toolbar, and back at 1800 it shows again. The check runs only
   // on the browser screen, with the toolbar preference on and the activity resumed.
   int visibleHeight = MeasureSpec.getSize(heightMeasureSpec);
   int currentHeight = getHeight();

   // Heights above the screen height are ignored
   if (currentHeight <= screenHeight) {
    maxVisibleHeight = Math.max(maxVisibleHeight, currentHeight);
   }
   if (!pageLoaded) {
    if (debugLogging) Log.d("WSK:OnlineGameActivity", "[CheckSoftKeyboardLayout.onMeasure] Activity is invisible!");
   }

   if (webView != null && activityState == ACTIVITY_BROWSER) {
    if (browserButtonsVisible && pageLoaded) {
     if (debugLogging) Log.d("WSK:OnlineGameActivity", "[CheckSoftKeyboardLayout.onMeasure] Checking keyboard...");
     if (maxVisibleHeight > visibleHeight) {
      if (debugLogging) Log.d("WSK:OnlineGameActivity", "[CheckSoftKeyboardLayout.onMeasure] Keyboard shown: " + maxVisibleHeight + " > " + visibleHeight);
      browserButtonsLayout.setVisibility(View.GONE);
      if (debugLogging) Log.d("WSK:OnlineGameActivity", "layoutBrowserButtons.setVisibility(View.GONE)");
     } else {
      if (debugLogging) Log.d("WSK:OnlineGameActivity", "[CheckSoftKeyboardLayout.onMeasure] Keyboard hidden: " + maxVisibleHeight + " <= " + visibleHeight);
      browserButtonsLayout.setVisibility(View.VISIBLE);
      if (debugLogging) Log.d("WSK:OnlineGameActivity", "layoutBrowserButtons.setVisibility(View.VISIBLE)");
     }
    }
   }
   super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
 }

 /**
  * Runnable: Advertising Id
  */
 class AdvertisingIdTask implements Runnable {
  private Context context;

  public AdvertisingIdTask(Context ctx) {
   context = ctx;
  }

  @Override
  public void run() {
   // Result markers: "#NOTCONNECTED" for an IOException, "#UNAVAILABLE" without Play services, and
   // "#UNKNOWN" for IllegalStateException or any other failure of the lookup.
   String aid = "#EXCEPTION";
   if (debugLogging) Log.d("WSK:OnlineGameActivity", "Running: Advertising Id identification...");
   AdvertisingIdClient.Info adInfo = null;
   try {
    try {
     aid = "#UNKNOWN";
     adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
    } catch (IOException e) {
     // Unrecoverable error connecting to Google Play services
     aid = "#NOTCONNECTED";
     e.printStackTrace();
     ErrorLogger.error("WSK:OnlineGameActivity", "Problem getting Advertising Id!", e);
    } catch (GooglePlayServicesNotAvailableException e) {
     aid = "#UNAVAILABLE";
     e.printStackTrace();
     ErrorLogger.error("WSK:OnlineGameActivity", "Problem getting Advertising Id!", e);
    } catch (IllegalStateException e) {
     e.printStackTrace();
     ErrorLogger.error("WSK:OnlineGameActivity", "Problem getting Advertising Id!", e);
    }
   } catch (Exception e) {
    ErrorLogger.error("WSK:OnlineGameActivity", "Problem getting Advertising Id!", e);
   }
   if (adInfo != null) {
    // Use the advertising id
    aid = adInfo.getId();
   }

   if (debugLogging) Log.d("WSK:OnlineGameActivity", "Result Advertising Id: " + aid);
   // aid can be null!
   Message msg = Message.obtain();
   msg.what = 330;
   msg.obj = aid;
   // The result goes to the main thread as message 330, where setAdvertisingId stores it.
   handler.sendMessage(msg);
  }
 }

 /**
  * AsyncTask: registers the app version
  */
 class RegisterAppTask extends AsyncTask<Void, Void, Boolean> {
  private ValsarexApi registrar;
  /**
   * "versionName-versionCode", e.g. "1.2-12"; saved under "regapp" once registration ends, so the
   * same version is not sent again.
   */
  String versionKey;
  boolean prepared = false;

  @Override
  protected Boolean doInBackground(Void... params) {
   // An unprepared task (registration disabled, already running, same version, missing credentials
   // or offline) sends nothing.
   if (!prepared) {
    return Boolean.FALSE;
   }
   registrar.sendRequest();
   return Boolean.TRUE;
  }

  @Override
  protected void onCancelled(Boolean result) {
   registrationRunning = false;
   super.onCancelled();
  }

  @Override
  protected void onPostExecute(Boolean result) {
   // A failure without an error code retries in two minutes; success or a failure with a code
   // saves versionKey, so that version is not sent again on later starts.
   if (prepared && !isFinishing()) {
    if (!registrar.success && registrar.errorCode == 0) {
     // Retry!
     handler.postDelayed(delayedStartTask, 120000L);
    } else {
     if (debugLogging) Log.i("WSK:OnlineGameActivity", "Saving current registerd version: " + versionKey);
     try {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("regapp", versionKey);
      applySharedPreferences(editor);
     } catch (Exception ex) {
      Log.d("WSK:OnlineGameActivity", "***** [7] Exception occured: " + ex.getMessage());
     }
    }
   }
   registrationRunning = false;
  }

  @Override
  protected void onPreExecute() {
   prepared = false;
   if (!appRegistrationEnabled) {
    if (debugLogging) Log.w("WSK:OnlineGameActivity", "App registration disabled!");
    return;
   }

   // registrationRunning acts as a single-flight guard: only one registration is prepared at a
   // time, and it is cleared in onPostExecute or onCancelled. Every early return below it leaves
   // the flag set to true until that task finishes.
   if (registrationRunning) {
    // A registration is already running
    return;
   }
   registrationRunning = true;

   String clientId = getString(R.string.app_reg_id);
   String clientKey = getString(R.string.app_reg_key);
   // Registration needs the app_reg_id and app_reg_key resources; without them nothing is sent and
   // nothing is saved.
   if (!isNullOrEmpty(clientId) && !isNullOrEmpty(clientKey) && prefs != null) {
    versionKey = versionName + "-" + versionCode;
    String lastUsedVersion = prefs.getString("regapp", "");
    if (versionKey.equals(lastUsedVersion)) {
     if (debugLogging) Log.d("WSK:OnlineGameActivity", "No need to register app!");
     return;
    }

    // Offline: retry through delayedStartTask in two minutes (120000 ms); this task's
    // onPostExecute clears registrationRunning well before the retry runs.
    if (!GameUtil.isOnline(ValsarexOnlineGameActivity.this)) {
     if (debugLogging) Log.d("WSK:OnlineGameActivity", "[AsyncRegApp] No network connectoin!");
     handler.postDelayed(delayedStartTask, 120000L);
     return;
    }

    registrar = new ValsarexApi(getApplicationContext());
    registrar.debug = debugLogging;
    registrar.configure(clientId, clientKey, advertisingId);

    // A first registration reports "install", any later new version "update".
    String action = lastUsedVersion.equals("") ? "install" : "update";

    // Additional parameters
    String countryCode = getResources().getConfiguration().locale.getCountry();
    String languageCode = getResources().getConfiguration().locale.getLanguage();
    String display = getResources().getDisplayMetrics().widthPixels + "x" + getResources().getDisplayMetrics().heightPixels;
    int densityDpi = getResources().getDisplayMetrics().densityDpi;
    String density;
    // Density names for the three classic buckets; other values send the raw dpi, e.g. 480 gives
    // "DPI-480".
    switch (densityDpi) {
     case DisplayMetrics.DENSITY_LOW:
      density = "LDPI";
      break;
     case DisplayMetrics.DENSITY_MEDIUM:
      density = "MDPI";
      break;
     case DisplayMetrics.DENSITY_HIGH:
      density = "HDPI";
      break;

     default:
      density = "DPI-" + densityDpi;
      break;
    }

    registrar.setAction(action);
    registrar.addParam("package_name", packageName);
    registrar.addParam("version_code", String.valueOf(versionCode));
    registrar.addParam("version_name", versionName);
    registrar.addParam("version_extra", installReferrer);
    registrar.addParam("referrer_channel", getReferrerChannel());
    registrar.addParam("referrer_extra", referrerExtra);
    registrar.addParam("referrer_url", referrerUrl);
    registrar.addParam("os_type", "android");
    registrar.addParam("os_version", Build.VERSION.RELEASE);
    registrar.addParam("sdk", String.valueOf(Build.VERSION.SDK_INT));
    registrar.addParam("brand", Build.BRAND);
    registrar.addParam("model", Build.MODEL);
    registrar.addParam("country", countryCode);
    registrar.addParam("lang", languageCode);
    registrar.addParam("screen", display);
    registrar.addParam("density", density);
    registrar.addParam("billing", billingStatus);
    registrar.addParam("debug", (debugLogging ? "1" : "0"));
    // Set last, so doInBackground sends only a fully built request.
    prepared = true;
   }
  }
 }
}
