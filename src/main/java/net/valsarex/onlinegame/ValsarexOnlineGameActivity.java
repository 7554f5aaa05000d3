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

public abstract class ValsarexOnlineGameActivity extends FragmentActivity {

	//-------------------------------------------------------------------------
	//## Options

	protected static boolean debugMessages;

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
	protected CookieSyncManager cookieSyncManager;
	protected ImageButton centerButton;
	protected CookieManager cookieManager;
	protected ImageButton forwardButton;
	protected String sessionCookieName;
	protected ImageButton backButton2;
	protected String loginCookieName;
	protected ImageButton forwardButton2;
	protected String uidCookieName;
	public WebView webView;
	public WebSettings webSettings;
	public SharedPreferences prefs;
	public Handler handler;
	protected String gameSession;
	protected String gameLogin;
	protected String gameUid;
	protected String appKey;
	private Pattern urlPattern;
	protected String extraParam;
	protected String campaign;
	protected String installReferrerValue;
	protected String channelId;
	protected int fontSize;
	protected String lastError;
	private Dialog activeDialog;
	protected String[] rateIgnoreUrls;
	protected boolean notifyEnabled;
	protected boolean soundsEnabled;
	protected boolean customUserAgentEnabled;
	protected SharedPreferences defaultPreferences;
	protected int loadCount;
	protected boolean cacheEnabled;
	protected boolean cacheClean;
	protected boolean loadingProgressEnabled;
	protected boolean loadingProgressShown;
	protected boolean landscapeEnabled;
	protected boolean fullscreenEnabled;
	protected String startUrl;
	protected String baseUrl;
	protected String baseUrl2;
	protected String cookieUrl;
	protected RelativeLayout rootLayout;
	protected String loginUrl;
	protected RelativeLayout browserLayout;
	protected String logoutUrl;
	protected LinearLayout errorWaitLayout;
	protected String defaultUrl;
	protected LinearLayout contentLayout;
	protected String packageName;
	protected LinearLayout loadingLayout;
	protected String versionName;
	protected LinearLayout errorLayout;
	InstallReferrerClient installReferrerClient;
	protected LinearLayout toolbarLayout;
	protected LinearLayout bottomLayout;
	protected LinearLayout menuLayout;
	protected String[] allowedHosts;
	protected LinearLayout footerLayout;
	protected RelativeLayout headerLayout;
	protected String[] externalUrls;
	protected ImageButton backButton;
	protected int activityState = 1;
	private boolean landscape = false;
	private boolean backLocked = false;
	private boolean pageLoaded = false;
	protected String lastUrl = "";
	protected String lastReferrer = "";
	protected String lastCookie = "";
	protected int clickCount = 0;
	protected boolean firstPageLoad = true;
	protected boolean checkPassed = true;
	protected int browserHistoryCount = 0;
	protected int errorCount = 0;
	protected boolean isLoading = false;
	protected boolean connectionLost = false;
	protected boolean connectionRetry = false;
	protected String deviceId = "";
	protected String installReferrer = "";
	protected String userAgent = "";
	protected String cookieStorageKey = "";
	public boolean browserReady = false;
	public boolean autoLoginEnabled = true;
	protected String sessionCookieKey = "game_session";
	protected String loginCookieKey = "game_login";
	protected String uidCookieKey = "game_uid";
	protected String savedSession = "";
	protected String savedLogin = "";
	protected String savedUid = "";
	protected boolean debugLogging = false;
	protected boolean clearCookiesOnExit = false;
	public String advertisingId = "";
	public String billingStatus = "no";
	public String referrerUrl = "";
	public boolean limitAdTracking = false;
	protected boolean activityPaused = false;
	protected boolean activityDestroyed = false;
	protected boolean rateActive = false;
	protected boolean skipStartPage = false;
	protected boolean offlineMode = false;
	public String pushToken = "";
	public ArrayList pendingMessages = null;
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
	protected boolean waitProcessRunning = false;
	protected int waitIndex = 0;
	protected int retryCount = 0;
	protected String waitMessage = "";
	protected String waitUrl = "";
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
	 * Every broadcast is forwarded to handleBroadcast on this activity.
	 */
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ValsarexOnlineGameActivity.this.handleBroadcast(context, intent);
		}
	};

	private ValueCallback fileUploadCallback = null;
	private ValueCallback fileChooserCallback = null;

	// Periodically clears the browser cache (every 30 minutes).
	private Runnable clearCacheTask = new Runnable() {
		@Override
		public void run() {
			ValsarexOnlineGameActivity activity = ValsarexOnlineGameActivity.this;
			if (!activity.cacheClean) {
				activity.handler.postDelayed(activity.clearCacheTask, 1800000L);
				return;
			}
			try {
				if (activity.webView != null) {
					activity.showToastResource(Messages.CLEARING_CACHE);
					activity.webView.clearFormData();
					// The argument is the checkPassed flag, so whether disk files are included
					// depends on that state.
					activity.webView.clearCache(activity.checkPassed);
				}
			}
			catch (Exception e) {
				Log.d("WSK:OnlineGameActivity", "***** [6] Exception occured: " + e.getMessage());
			}
			activity.handler.postDelayed(activity.clearCacheTask, 1800000L);
		}
	};

	private Runnable openStartPageTask = new Runnable() {
		// Values are URL-encoded unless raw values are set, so characters such as ";" or "="
		// cannot split the cookie string. On an encoding failure the value is passed through
		// unchanged.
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
			// With no WebView, nothing is opened and no panel changes. The skip flag, checked
			// next, also suppresses the whole start page.
			if (activity.webView == null) {
				if (activity.debugLogging) {
					Log.d("WSK:OnlineGameActivity", "WARN: Browser is null!");
				}
				return;
			}
			if (activity.skipStartPage) {
				return;
			}
			activity.hideAllPanels();
			activity.showBrowser(true);
			activity.showErrorPanel(false);

			// Decide whether the stored session should be passed to the start page.
			boolean useSession;
			// The session is used when there is a live game session but none was saved, when
			// nothing was saved for login but a login exists, or whenever a login is known. The
			// later checks can only turn it on, except the auto-login check, which always has the
			// last word and turns it off.
			if (activity.isEmpty(activity.savedSession) && !activity.isEmpty(activity.gameSession)) {
				useSession = true;
			}
			else {
				useSession = false;
			}
			if (!activity.isEmpty(activity.savedSession)) {
				if (activity.isEmpty(activity.savedLogin)) {
					if (!activity.isEmpty(activity.gameLogin)) {
						useSession = true;
					}
				}
			}
			if (!activity.isEmpty(activity.gameLogin)) {
				useSession = true;
			}
			if (!activity.autoLoginEnabled) {
				useSession = false;
			}
			String url = activity.startUrl;
			// The template receives the session through String.format, so it must hold exactly one
			// format argument. The channel parameter is joined with "&" when the template already
			// has a query and with "?" otherwise, e.g. "x?s=1" becomes "x?s=1&channelId=...".
			if (useSession && !activity.isEmpty(activity.gameSession)) {
				if (activity.debugLogging) {
					Log.d("WSK:OnlineGameActivity", "Preparing new start url...");
				}
				String template = activity.getStartUrlTemplate();
				// An empty template leaves the plain start URL, although the session cookies below
				// are still set.
				if (!template.equals("")) {
					String sessionUrl = String.format(template, activity.gameSession);
					url = new StringBuilder().append(sessionUrl).append(sessionUrl.contains("?") ? "&" : "?").toString() + "channelId="
							+ activity.getGameLinkChannel();
					if (!activity.isEmpty(activity.extraParam)) {
						url = url + "&extra=" + activity.extraParam;
					}
				}
			}
			if (useSession) {
				if (!activity.isEmpty(activity.sessionCookieName)) {
					if (!activity.isEmpty(activity.gameSession)) {
						if (activity.debugLogging) {
							Log.d("WSK:OnlineGameActivity", "Set cookie: " + activity.sessionCookieName);
						}
						activity.cookieManager.setCookie(activity.cookieUrl,
								activity.sessionCookieName + "=" + prepareCookieValue(activity.gameSession));
					}
				}
				// Unlike the session cookie, the login and uid cookies are set even when their
				// value is empty, giving "name=" entries.
				if (!activity.isEmpty(activity.loginCookieName)) {
					if (activity.debugLogging) {
						Log.d("WSK:OnlineGameActivity", "Set cookie: " + activity.loginCookieName);
					}
					activity.cookieManager.setCookie(activity.cookieUrl,
							activity.loginCookieName + "=" + prepareCookieValue(activity.gameLogin));
				}
				if (!activity.isEmpty(activity.uidCookieName)) {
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
			activity.openUrl(url, true);
		}
	};

	private Runnable delayedStartTask = new Runnable() {
		@Override
		public void run() {
			if (ValsarexOnlineGameActivity.this.debugLogging) {
				Log.d("WSK:OnlineGameActivity", "Task: RegApp");
			}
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

	// Polls once per second while the wait process is running (at most ~100 times).
	private Runnable waitProcessTask = new Runnable() {
		@Override
		public void run() {
			Activity activity = ValsarexOnlineGameActivity.this;
			if (activity != null && !activity.isFinishing()) {
				ValsarexOnlineGameActivity game = ValsarexOnlineGameActivity.this;
				if (!game.waitProcessRunning) {
					Log.d("WSK:OnlineGameActivity", "Wait process stopped!");
					return;
				}
				Log.d("WSK:OnlineGameActivity", "Wait process index: " + game.waitIndex);
				if (game.waitIndex > 100) {
					game.onWaitTimeout();
					return;
				}
				game.updateWaitIndicator();
				game.waitIndex++;
				game.handler.postDelayed(game.waitProcessTask, 1000L);
				return;
			}
			Log.d("WSK:OnlineGameActivity", "Activity finished -> Wait process stopped!");
		}
	};

	//---------------------------------------------------------------------------------------------

	public static void setupRepeatedAlarm(Context context) {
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

	private boolean canShowRateRequest(String url) {
		if (debugLogging) {
			Log.i("WSK:OnlineGameActivity", "[rate] {canShowRateRequest} url=" + url);
		}
		String[] ignoreUrls = rateIgnoreUrls;
		boolean allowed = true;
		boolean showRequest = false;
		// Empty ignore entries are skipped, because contains("") would match every URL. Any
		// non-empty entry found in the URL blocks the request, and so does a rate page that is
		// already showing.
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
		if (ratePageShown) {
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

	private void requestAdvertisingId() {
		if (debugLogging) {
			Log.d("WSK:OnlineGameActivity", "Request for Advertising Id...");
		}
		AdvertisingIdTask task = new AdvertisingIdTask(this);
		// The lookup runs on a separate thread, so the advertising id is not available right after
		// this returns.
		new Thread(task).start();
	}

	protected static String getBundleString(Bundle bundle, String key) {
		return getBundleStringOrDefault(bundle, key, "");
	}

	/**
	 * A null bundle yields "" rather than the default value, while a missing key yields the
	 * default.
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
	 * Returns 0 for a missing, empty or unparsable value. A parse failure is logged, not thrown.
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
				if (cookies.indexOf(" ", index) == index) {
					index++;
					continue;
				}
				// When no "=" follows, the loop falls through and returns "". When the last pair
				// has no ";", the search also stops there.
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
					if (endIndex >= 0) {
						index = endIndex + 1;
						continue;
					}
				}
			}
			value = "";
			break;
		}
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

	private void clearCacheNow() {
		if (debugLogging) {
			Log.i("WSK:OnlineGameActivity", "[ClearCacheNow]");
		}
		try {
			showToastResource(Messages.CLEARING_CACHE);
			webView.clearHistory();
			webView.clearFormData();
			webView.clearCache(checkPassed);
			// The cache mode is set to 2 first and switched to 0 only when caching is enabled, so
			// every call leaves a defined mode.
			webSettings.setCacheMode(2);
			if (cacheEnabled) {
				webSettings.setCacheMode(0);
			}
		}
		catch (Exception e) {
			Log.d("WSK:OnlineGameActivity", "***** [11] Exception occured: " + e.getMessage());
		}
		// Local history is cleared only when it is enabled, and this runs even when the WebView
		// calls above throw.
		if (localHistoryEnabled) {
			if (debugLogging) {
				Log.i("WSK:OnlineGameActivity", "[history] Clearing local history...");
			}
			localHistory.clear();
		}
	}

	private void enableBootReceiver() {
		if (debugLogging) {
			Log.i("WSK:OnlineGameActivity", "{EnableBootReceiver}");
		}
		try {
			ComponentName name = new ComponentName(this, BootReceiver.class);
			// Enables the boot receiver component in the manifest, so it can run after a device
			// restart. Errors are logged and otherwise ignored.
			getPackageManager().setComponentEnabledSetting(name, 1, 1);
		}
		catch (Exception e) {
			Log.e("WSK:OnlineGameActivity", "EXCEPTION: " + e.getMessage());
			Log.w("WSK:OnlineGameActivity", "WARNING: Problem activating boot receiver!");
			e.printStackTrace();
		}
	}

	private void openServiceActivity() {
		// The result comes back to onActivityResult with request code 300.
		startActivityForResult(new Intent(this, ServiceActivity.class), 300);
	}
}
