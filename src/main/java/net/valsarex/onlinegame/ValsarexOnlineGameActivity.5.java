package net.valsarex.onlinegame;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.webkit.WebViewFeature;
import java.util.ArrayList;
import java.util.regex.Pattern;
import logging.ErrorLogger;
import timeutil.TimeUtil;

/**
 * Base activity that hosts the game in a WebView; configuration comes from string resources ("1"
 * means enabled) and persisted state from two SharedPreferences stores, so subclasses supply the
 * abstract hooks called from onCreate.
 */
public abstract class ValsarexOnlineGameActivity extends FragmentActivity {

    /**
     * Static and mutable, so it acts as a process-wide default; it is read when each instance
     * initialises rateRequestsLimit and as the fallback when no limit is stored in prefs.
     */
    public static int defaultRateLimit = 10;

    protected ImageButton backButton;
    protected CookieSyncManager cookieSyncManager;
    protected ImageButton forwardButton;
    protected CookieManager cookieManager;
    protected String gameId;
    protected ImageButton centerButton;
    protected String gameTitle;
    protected String gameServer;
    public WebView webView;
    public WebSettings webSettings;
    public SharedPreferences prefs;
    public Handler handler;
    protected String gameSession;
    protected String gameLogin;
    protected String gameUid;
    protected String referrerChannel;
    private Pattern rateRequestsUrlPattern;
    protected String referrerExtra;
    protected String referrerUrl;
    protected String packageName;
    protected String versionName;
    protected int versionCode;
    protected String sessionIdRegex;
    protected String[] rateIgnoreUrlContents;
    protected boolean progressFeatureEnabled;
    protected boolean activityPaused;
    protected SharedPreferences defaultPreferences;
    protected int fontSize;
    protected boolean cacheEnabled;
    protected boolean cacheClean;
    protected boolean aboutOnExit;
    protected boolean browserMenuEnabled;
    protected boolean soundsEnabled;
    protected boolean notifyEnabled;
    protected String mainUrl;
    protected String cookieUrl;
    protected RelativeLayout rootLayout;
    protected String moreGamesUrl;
    protected LinearLayout contentLayout;
    protected String requestUrl;
    protected LinearLayout headerLayout;
    protected String previousUrl;
    protected String startUrl;
    protected LinearLayout footerLayout;
    protected LinearLayout browserButtonsLayout;
    protected LinearLayout errorLayout;
    protected String[] internalUrlPrefixes;
    protected String[] externalUrlPrefixes;
    /**
     * Compared against 3 before a rate request is shown; other values suppress the rate dialog.
     */
    protected int activityState = 1;
    private boolean stopped = false;
    private boolean destroyed = false;
    protected String referrerSource = "";
    protected String referrerFriend = "";
    protected String referrerMethod = "";
    protected int rateValue = 0;
    protected boolean firstPageLoad = true;
    protected boolean includeDiskFiles = true;
    protected int errorCount = 0;
    protected int browserHistoryCount = 0;
    protected boolean loading = false;
    protected String currentUrl = "";
    protected String pendingUrl = "";
    protected String appKey = "";
    protected String exitPageUrl = "";
    public boolean browserReady = false;
    protected String sessionCookieKey = "game_session";
    protected String loginCookieKey = "game_login";
    protected String uidCookieKey = "game_uid";
    protected String lastErrorMessage = "";
    protected boolean debugLogging = false;
    protected boolean testMode = false;
    public String installReferrer = "";
    public String deviceId = "";
    public boolean preloadEnabled = false;
    protected boolean customUserAgentEnabled = false;
    protected boolean serverApkMode = false;
    /**
     * Raw list, created in onCreate; it is null until then, so code touching it before onCreate
     * must check for null.
     */
    public ArrayList pendingMessages = null;
    public boolean pageFinished = false;
    protected String logoutUrl = "";
    protected boolean clearCookiesOnExit = false;
    protected boolean gpLocked = false;
    protected boolean exitConfirmEnabled = true;
    protected boolean firstRun = false;
    protected int clickCount = 0;
    protected String advertisingId = "";
    protected boolean adsEnabled = false;
    protected boolean ignoreJsMessages = false;
    protected boolean historyEnabled = false;
    protected boolean autoPlay = false;
    protected boolean forceHttps = false;
    protected boolean rateRequestsAllowed = false;
    protected String rateRequestsText = "";
    protected String rateRequestsPageUrl = "";
    protected String rateRequestsUrlRegex = "";
    protected String rateRequestsLog = "";
    protected long rateRequestsLastTime = 0L;
    protected int rateRequestsCount = 0;
    /**
     * Field initialiser only; onCreate replaces it with the stored "rate_requests_limit" value,
     * falling back to the same default.
     */
    protected int rateRequestsLimit = ValsarexOnlineGameActivity.defaultRateLimit;
    /**
     * Overwritten in onCreate from a string resource; an unparsable value sets it to 0, not back
     * to 20.
     */
    protected int rateRequestsAutoPagesCount = 20;
    protected boolean rateDialogShown = false;
    protected boolean rateRequestsEnabled = false;
    protected boolean rateOnPagesEnabled = false;
    protected long firstRunTime = 0L;
    protected boolean hideAboutOnExit = false;
    protected boolean exitDialogEnabled = false;
    protected boolean consentRequired = false;
    protected boolean gameRulesRequired = false;
    protected boolean gameRulesAccepted = false;
    protected boolean pushEnabled = false;

    /**
     * Forwards every local broadcast to processLocalMessage; it is registered at the end of
     * onCreate with the actions chosen by addReceiverActions.
     */
    protected BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ValsarexOnlineGameActivity.this.processLocalMessage(context, intent);
        }
    };

    /**
     * Posted with a one second delay only on a first run in server apk mode.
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

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Configuration changed (Main activity)");
        }
        ((LinearLayout) findViewById(R.id.ad_layout)).removeAllViews();
        super.onConfigurationChanged(configuration);
        initUI();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ErrorLogger.init(getApplicationContext());
        // Assignment, not comparison: debugLogging takes the logger's debug flag here, so
        // ErrorLogger.init must run first.
        if (debugLogging = ErrorLogger.isDebug()) {
            Log.i("WSK:OnlineGameActivity", "onCreate");
        }
        // Same name as the default preferences file, so prefs and defaultPreferences normally
        // refer to the same store.
        String settingsName = getPackageName() + "_preferences";
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Settings ID: " + settingsName);
        }
        prefs = getSharedPreferences(settingsName, 0);
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Created before the handler and the WebView exist, so messages queued from early
        // callbacks have a list to go into.
        this.pendingMessages = new ArrayList<>();
        // An empty stored GUID is treated as absent and a new one is generated once per install.
        if (getGuid().length() == 0) {
            generateGuid();
        }
        // 102: JS interface message, 103: JS interface event, 330: advertising ID, 400: rate request
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                int what = message.what;
                // When ignoreJsMessages is set, a 102 message is not returned here; it falls
                // through the remaining checks and reaches selfHandleMessage.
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
                                // A missing key and an empty string are both treated as "no
                                // action", and only a warning is logged.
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
                        // Returning keeps handled JS messages away from selfHandleMessage.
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
                // No return after this branch, so an advertising ID message is also passed on to
                // selfHandleMessage.
                if (what == 330) {
                    if (ValsarexOnlineGameActivity.this.debugLogging) {
                        Log.i("WSK:OnlineGameActivity", "Message: Advertising ID");
                    }
                    String obj = (String) message.obj;
                    // A null payload is stored as the marker "#UNKNOWN", so the advertising ID is
                    // never null after this message.
                    String id = obj == null ? "#UNKNOWN" : obj;
                    ValsarexOnlineGameActivity.this.setAdvertisingId(id);
                }
                if (message.what == 400) {
                    if (ValsarexOnlineGameActivity.this.debugLogging) {
                        Log.i("WSK:OnlineGameActivity", "Message: Rate request");
                    }
                    ValsarexOnlineGameActivity activity = ValsarexOnlineGameActivity.this;
                    // A rate request is consumed only when requests are enabled, activityState is
                    // 3 and no dialog was shown; otherwise it goes to selfHandleMessage.
                    if (activity.rateRequestsEnabled && activity.activityState == 3 && !activity.rateDialogShown) {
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
        gameRulesAccepted = prefs.getBoolean("game_rules_accepted", false);
        // Runs before the rate request settings below are loaded, so onStartGame cannot rely on
        // them yet.
        onStartGame();
        rateRequestsAllowed = getString(R.string.rate_requests_allowed).equals("1");
        rateRequestsText = getString(R.string.rate_requests_text);
        rateRequestsLog = prefs.getString("rate_requests_log", "");
        rateRequestsLastTime = prefs.getLong("rate_requests_last", 0L);
        rateRequestsCount = prefs.getInt("rate_requests_count", 0);
        rateRequestsLimit = prefs.getInt("rate_requests_limit", defaultRateLimit);
        String autoPagesCountValue = getString(R.string.rate_requests_auto_pages_count);
        // The raw URL is stored first; with forceHttps it is replaced by its https form.
        String ratePageUrl = rateRequestsPageUrl = getString(R.string.rate_requests_page_url);
        if (forceHttps) {
            rateRequestsPageUrl = toHttpsUrl(ratePageUrl);
        }
        // Compiled once here; an invalid regex in the resource throws PatternSyntaxException and
        // aborts onCreate.
        rateRequestsUrlPattern = Pattern.compile(rateRequestsUrlRegex = getString(R.string.rate_requests_url_regex));
        try {
            rateRequestsAutoPagesCount = Integer.parseInt(autoPagesCountValue);
        } catch (Exception e) {
            ErrorLogger.logError("WSK:OnlineGameActivity", "Can't parse {rateRequestsAutoPagesCountValue} value!", e);
            rateRequestsAutoPagesCount = 0;
        }
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "[rate] Requests allowed: " + rateRequestsAllowed);
            Log.i("WSK:OnlineGameActivity", "[rate] Requests limit: " + rateRequestsLimit);
            Log.i("WSK:OnlineGameActivity", "[rate] Requests count: " + rateRequestsCount);
            Log.i("WSK:OnlineGameActivity", "[rate] Requests log: " + rateRequestsLog);
            Log.i("WSK:OnlineGameActivity", "[rate] Requests last: " + rateRequestsLastTime);
        }
        // Split on ";": an empty resource gives one empty entry, not an empty array.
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
        // 5 = Window.FEATURE_INDETERMINATE_PROGRESS
        progressFeatureEnabled = requestWindowFeature(5);
        sessionIdRegex = getStringOrDefault(R.string.session_id_regex, "PHPSESSID=([0-9a-zA-Z]+)");
        // A server-side apk never offers rate requests, whatever the resource says.
        if (getStringOrDefault(R.string.server_apk, "0").equals("1")) {
            Log.i("WSK:OnlineGameActivity", "Server-side made apk");
            serverApkMode = true;
            rateRequestsAllowed = false;
        }
        // Fallbacks kept if the package lookup below throws.
        versionName = "1.0";
        versionCode = 0;
        try {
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
        // The resource flag overrides the user preference.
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
            // WebView construction can throw on some system builds; the activity then reports it
            // and closes.
            view = webView = new WebView(this);
        } catch (Exception e) {
            ErrorLogger.logError("WSK:OnlineGameActivity", "Problem creating browser object!", e);
            showToast("Sorry, but your device doesn't support this game! Because of the features of the build of the operating system.");
            finish();
            return;
        }
        try {
            // Starts from a blank view with no history or form data before any page is loaded.
            view.clearView();
            webView.clearHistory();
            webView.clearFormData();
            webView.setBackgroundColor(getResources().getColor(R.color.browser_background));
            webView.setWebViewClient(new BrowserViewClient());
            webView.setWebChromeClient(new FileChooserChromeClient());
            // 130 is View.FOCUS_DOWN.
            webView.requestFocus(130);
            // 0 is View.SCROLLBARS_INSIDE_OVERLAY.
            webView.setScrollBarStyle(0);
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Take focus on touch down or up so that input fields get the keyboard
                    int action = event.getAction();
                    if ((action == 0 || action == 1) && !view.hasFocus()) {
                        view.requestFocus();
                    }
                    // Returning false lets the WebView process the touch itself.
                    return false;
                }
            });
        } catch (Exception e) {
            ErrorLogger.logError("WSK:OnlineGameActivity", "Problem preparing browser!", e);
        }
        (webSettings = webView.getSettings()).setSavePassword(false);
        webSettings.setSaveFormData(cacheEnabled);
        webSettings.setDefaultFontSize(fontSize);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        // API 33+ uses the algorithmic darkening switch; the setForceDark call below covers API
        // 29+.
        if (Build.VERSION.SDK_INT >= 33 && WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING")) {
            if (debugLogging) {
                Log.i("WSK:OnlineGameActivity", "Disabling algorithmic darkening...");
            }
            webSettings.setAlgorithmicDarkeningAllowed(false);
        } else if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Algorithmic darkening not supported!");
        }
        if (customUserAgentEnabled) {
            // Appends package name, version code and version name, so the server can tell app
            // traffic apart; this only happens when customUserAgentEnabled is true.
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
                // includeDiskFiles is true by default, so disk cache files are removed as well.
                webView.clearCache(includeDiskFiles);
            } catch (Exception e) {
                ErrorLogger.logError("WSK:OnlineGameActivity", "Problem cleaning browser history and cache!", e);
            }
        }
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                // 0 is WebSettings.FORCE_DARK_OFF.
                webSettings.setForceDark(0);
            } catch (Exception e) {
                ErrorLogger.logError("WSK:OnlineGameActivity", "Problem setting dark theme mode off!", e);
            }
        }
        loadWaitPage();
        autoPlay = getString(R.string.auto_play).equals("1");
        // CookieSyncManager must be created before cookies are synced on older platforms.
        cookieSyncManager = CookieSyncManager.createInstance(webView.getContext());
        (cookieManager = CookieManager.getInstance()).setAcceptCookie(true);
        cookieSyncManager.sync();
        // The raw URL is kept unless forceHttps replaces it.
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
        appKey = getString(R.string.app_key);
        // Prefixes are "|" separated; the pipe is escaped because split takes a regex.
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
        // An empty stored channel means the referrer was never saved; a stored first_time tells a
        // reinstall or data loss apart from a true first run.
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
                // Default referrer URL goes through sanitizeHost before use or storage.
                referrerUrl = sanitizeHost(getStringOrDefault(R.string.default_referrer_url, ""));
                if (debugLogging) {
                    Log.w("WSK:OnlineGameActivity", "Using default referrer channel=" + referrerChannel + " extra=" + referrerExtra + " url=" + referrerUrl);
                }
            } else {
                firstRun = true;
                // Only a true first run records first_time; this also sets firstRunTime.
                settingsPutLong("first_time", firstRunTime = TimeUtil.currentTime());
            }
            if (!serverApkMode) {
                if (debugLogging) {
                    Log.i("WSK:OnlineGameActivity", "Starting preparing process...");
                }
                // Outside server apk mode the referrer is still unknown, so start-up waits for it.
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
                    // In server apk mode the defaults are saved, so the next start takes the
                    // stored referrer branch.
                    applySharedPreferences(editor);
                } catch (Exception e) {
                    Log.d("WSK:OnlineGameActivity", "***** [2] Exception occured: " + e.getMessage());
                }
                if (debugLogging) {
                    Log.i("WSK:OnlineGameActivity", "Sending app registration event (in server apk mode)...");
                }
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
        // A user who already has a stored referrer is treated as an existing player and accepts
        // the rules implicitly.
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
        // The bridge posts into handler, which must exist before pages can call it.
        webView.addJavascriptInterface(new JsInterface(this, handler), "jsInterface");
        // Loads an empty page so the WebView starts in a defined state.
        webView.loadData("", "text/html", null);
        processInstallReferrer();
        new ReferrerWaitTask().execute(new Void[0]);
        // repeat every 30 minutes
        handler.postDelayed(periodicClearTask, 1800000L);
        // With the referrer known, delayed work and autoplay start at once; otherwise autoplay
        // shows the error view until the referrer arrives.
        if (referrerReady != 0) {
            scheduleDelayedTask();
            if (autoPlay) {
                mainMenuPlayClick(null);
            }
        } else if (autoPlay) {
            showErrorView();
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
            // Registration failure is logged, not thrown, so the activity keeps running without
            // local messages.
            LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, filter);
        } catch (Exception e) {
            ErrorLogger.logError("WSK:OnlineGameActivity", "Can't register receiver for local messages!", e);
        }
    }
}
