package net.valsarex.onlinegame;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.UUID;
import logging.ErrorLogger;

public abstract class ValsarexOnlineGameActivity extends FragmentActivity {

    protected boolean debugLogging = false;
    protected String loadingMessage;
    protected String pendingAction = "";
    protected String gameServerUrl = "";
    protected String exchangeUrl1;
    protected String exchangeUrl2;
    protected String logoutUrl;

    protected String channelId;
    protected String gameUid;
    protected String baseUrl;
    protected String gameSession;
    protected String gameLogin;
    protected boolean gameStarted = false;
    protected String sessionCookieKey = "game_session";
    protected String loginCookieKey = "game_login";
    protected String uidCookieKey = "game_uid";
    protected String baseUrl2 = "";
    protected String cookieDomain;
    protected String loginCookieName;
    protected String loginValue = "";
    protected String deviceId = "";
    protected String installReferrerValue = "";
    protected String extraParams = "";
    protected String cookieStorageKey;
    protected String campaign;
    protected String loginUrl;
    protected boolean controlStartPageLoaded = false;
    protected boolean fullscreen = false;
    private boolean landscape = false;
    protected RelativeLayout rootLayout;
    protected LinearLayout contentLayout;
    protected LinearLayout browserContainer;
    protected LinearLayout bottomLayout;
    protected RelativeLayout browserLayout;
    protected LinearLayout errorLayout;
    protected LinearLayout headerLayout;
    protected LinearLayout browserButtonsLayout;
    protected LinearLayout errorWaitLayout;
    protected RelativeLayout headerLayout2;
    protected ImageButton backButton;
    protected ImageButton forwardButton;
    protected ImageButton forwardButton2;
    protected ImageButton centerButton;
    protected ImageButton backButton2;
    protected ImageButton homeButton;
    protected LinearLayout footerLayout;
    protected int errorCount2 = 0;
    protected int errorCount3 = 0;
    protected String gameUrl = "";
    protected String guid = "";
    protected String advertisingId2 = "";
    protected boolean adLoaded = false;
    protected Button mainMenuPlayButton = null;
    protected Button closeButton = null;
    protected boolean encodeMoreGames = false;
    protected String mainUrl;
    protected String moreGamesUrl;
    protected boolean pauseActivity;
    protected String[] linkTitles;
    protected String[] linkUrls;
    public ArrayList pendingMessages = null;
    public String pendingUrl = "";

    public SharedPreferences prefs;
    public WebView webView;
    public Handler handler;
    public boolean browserReady = false;
    protected boolean aboutOnExit;
    protected CookieManager cookieManager;

    protected boolean isLoading = false;
    protected boolean errorShown = false;
    protected boolean pageFinished = false;
    private boolean activityDestroyed = false;
    protected boolean loadingProgressEnabled = false;
    protected LinearLayout rateRequestLayout = null;
    protected boolean browserButtonsVisible;
    private Dialog exitDialog;
    private ValueCallback filePathCallback = null;

    protected void initUI() {
        if (debugLogging) Log.d("WSK:OnlineGameActivity", "[initUI]");
        // Create a new SoftKeyboardLayout
        SoftKeyboardLayout mSoftKeyboardLayout = new SoftKeyboardLayout(this, null);
        // Set the content view of the Activity
        setContentView(mSoftKeyboardLayout);
        browserContainer = (LinearLayout)findViewById(ViewIds.layoutBrowser);
        // webView must already exist before initUI runs, because it is attached here to the
        // inflated browser container.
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
        headerLayout2 = (RelativeLayout)findViewById(ViewIds.layoutProgress);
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
        closeButton = (Button)findViewById(ViewIds.buttonClose);

        // The layout's tag selects orientation handling; a missing tag or any value other than
        // "landscape" is treated as portrait.
        String orientation = (String)browserLayout.getTag();

        if (orientation != null && orientation.equals("landscape")) {

            landscape = true;
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            if (debugLogging) Log.i("WSK:OnlineGameActivity", "Landscape rotation: " + rotation);
            // Only these two rotations move the browser buttons to the right edge and lay the
            // browser, bottom bar, error and header views out to their left.
            if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_90) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                // -1 is RelativeLayout.TRUE, which enables the parent-alignment rule.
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

                // The error and header layouts share the browser container's params object, so
                // they get the same left-of and below rules.
                errorLayout.setLayoutParams(layoutParams2);
                headerLayout.setLayoutParams(layoutParams2);

            }

        }
        else {
            landscape = false;
        }

        // Extra UI initialization for inheriting activities
        initExtraUi();

        // Runs after subclass UI setup so updateView sees any views initExtraUi created.
        updateView();
    }

    // Extra UI initialization for inheriting activities
    protected void initExtraUi() {
        if (debugLogging) Log.d("WSK:OnlineGameActivity", "[initUI2]");
    }

    public boolean processExit() {
        if (debugLogging) Log.i("WSK:OnlineGameActivity", "Exit process...");
        // Returns false when aboutOnExit is off so the caller handles the exit itself; otherwise
        // the activity is marked destroyed before exitGame runs.
        if (!aboutOnExit) return false;
        activityDestroyed = true;
        exitGame(true);
        return true;
    }

    protected void prepareLinks() {
        // Runs once per game start; later calls return early so URLs already built are not rebuilt
        // or re-upgraded.
        if (gameStarted == true) return;
        if (debugLogging) Log.i("WSK:OnlineGameActivity", "Preparing links...");
        loadingMessage = getString(StringIds.userUrl);
        cookieDomain = getString(StringIds.paymentUrl);
        cookieStorageKey = getString(StringIds.cookieStorageKey);
        campaign = getString(StringIds.internalUrl);
        exchangeUrl1 = getStringOrDefault(StringIds.exchangeUrl1, "");
        exchangeUrl2 = getStringOrDefault(StringIds.exchangeUrl2, "");
        gameServerUrl = getString(StringIds.gameServerUrl);
        channelId = getString(StringIds.channelId);
        browserReady = getString(StringIds.browserReady).equals("1");
        gameUrl = getString(StringIds.gameUrl);
        // Check URLs...
        if (encodeMoreGames == true) {
            loadingMessage = toHttpsUrl(loadingMessage);
            cookieDomain = toHttpsUrl(cookieDomain);
            campaign = toHttpsUrl(campaign);
            exchangeUrl1 = toHttpsUrl(exchangeUrl1);
            exchangeUrl2 = toHttpsUrl(exchangeUrl2);
            gameUrl = toHttpsUrl(gameUrl);
        }
        // Requires baseUrl to be non-null; only an empty baseUrl asks the subclass to supply the
        // main URL.
        if (baseUrl.length() == 0) {
            initMainUrl();
        }
        prepareMainUrl();
        prepareMoreGamesUrl();
        prepareAdditionalLinks();
        if (debugLogging) Log.i("WSK:OnlineGameActivity", "# mainUrl=" + mainUrl);
        if (debugLogging) Log.i("WSK:OnlineGameActivity", "# moreGamesUrl=" + moreGamesUrl);
        if (debugLogging) Log.i("WSK:OnlineGameActivity", "# userUrl=" + loadingMessage);
        if (debugLogging) Log.i("WSK:OnlineGameActivity", "# paymentUrl=" + cookieDomain);
        if (debugLogging) Log.i("WSK:OnlineGameActivity", "# internalUrl=" + campaign);
        if (debugLogging) Log.i("WSK:OnlineGameActivity", "# exchangeUrl1=" + exchangeUrl1);
        if (debugLogging) Log.i("WSK:OnlineGameActivity", "# exchangeUrl2=" + exchangeUrl2);
        updateInfoViews();
        // Set last, so an exception while preparing links leaves gameStarted false and the next
        // call retries.
        gameStarted = true;

    }

    // Show Toast message from string resources
    public void showToastResource2(final int resourceId) {
        Toast.makeText(getApplicationContext(), resourceId, Toast.LENGTH_SHORT).show();
    }

    // Show Toast message with the given text
    public void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    protected void loadWaitPage() {
        if (debugLogging) Log.d("WSK:OnlineGameActivity", "Loading browser wait page...");
        String html = getString(StringIds.waitPageHtml);
        String encodedHtml;
        try {
            // The page is passed base64 encoded, so characters such as '#' or '%' in the HTML
            // reach the WebView unchanged; if encoding fails, the current page stays.
            encodedHtml = Base64.encodeToString(html.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception ex) {
            ErrorLogger.logError("WSK:OnlineGameActivity", "Can't prepare wait page!", ex);
            return;
        }
        webView.loadData(encodedHtml, "text/html", "base64");

    }

    // Parse cookies
    protected void parseCookies(boolean saveChanges) {
        if (debugLogging) Log.i("WSK:OnlineGameActivity", "{ParseCookies} update=" + saveChanges);
        // Get all cookies for campaign
        String cookies = cookieManager.getCookie(campaign);
        if (debugLogging) Log.i("WSK:OnlineGameActivity", "Parsing cookies: " + (cookies == null ? "null" : "[" + cookies.length() + " chars]"));
        // With no cookies for the campaign URL, extraParams, loginValue and pendingAction keep
        // their previous values and nothing is saved.
        if (cookies == null) return;
        // The trailing ";" lets getCookieValue treat every cookie, including the last one in the
        // header, as terminated by a semicolon.
        cookies += ";";
        // Check cookies
        extraParams = (loginUrl.equals("")) ? "" : getCookieValue(cookies, loginUrl);
        loginValue = (loginCookieName.equals("")) ? "" : getCookieValue(cookies, loginCookieName);
        pendingAction = (logoutUrl.equals("")) ? "" : getCookieValue(cookies, logoutUrl);
        if (saveChanges) {
            boolean changedSession = false;
            boolean changedLogin = false;
            boolean changedUid = false;
            // Any new or changed session rewrites all three stored values together, so login and
            // uid from an older session never outlive it in preferences.
            if (isNullOrEmpty(gameSession) && !isNullOrEmpty(extraParams)) {
                changedSession = true;
                changedLogin = true;
                changedUid = true;
            }
            // A non-empty stored session that differs from the cookie, including a cookie that is
            // now empty, counts as a change and clears or replaces the stored session.
            if (!isNullOrEmpty(gameSession) && !extraParams.equals(gameSession)) {
                changedSession = true;
                changedLogin = true;
                changedUid = true;
            }
            // Login and uid are compared on their own so they can be updated without touching the
            // session; a null stored value always counts as changed.
            if (gameLogin == null || !gameLogin.equals(loginValue)) {
                changedLogin = true;
            }
            if (gameUid == null || !gameUid.equals(pendingAction)) {
                changedUid = true;
            }
            if (changedSession || changedLogin || changedUid) {
                try {
                    // Save
                    SharedPreferences.Editor editor = prefs.edit();
                    if (changedSession) {
                        // Null cookie values are stored as "", so after saving, gameSession,
                        // gameLogin and gameUid are never null.
                        gameSession = isNullOrEmpty(extraParams) ? "" : extraParams;
                        editor.putString(sessionCookieKey, gameSession);
                        if (debugLogging) Log.i("WSK:OnlineGameActivity", "Updating game parameter: session=" + (isNullOrEmpty(gameSession) ? "" : "<hidden>"));
                    }
                    if (changedLogin) {
                        gameLogin = isNullOrEmpty(loginValue) ? "" : loginValue;
                        editor.putString(loginCookieKey, gameLogin);
                        if (debugLogging) Log.i("WSK:OnlineGameActivity", "Updating game parameter: login=" + gameLogin);
                    }
                    if (changedUid) {
                        gameUid = isNullOrEmpty(pendingAction) ? "" : pendingAction;
                        editor.putString(uidCookieKey, gameUid);
                        if (debugLogging) Log.i("WSK:OnlineGameActivity", "Updating game parameter: uid=" + gameUid);
                    }
                    // All changed keys go into one editor, so they are applied together; a failure
                    // is only logged in debug mode and leaves the in-memory fields already
                    // updated.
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
        if (!fullscreen) {
            hideView(headerLayout2);
            return;
        }
        Button otherButton = (Button)findViewById(ViewIds.buttonProgress);
        ProgressBar progressBar = (ProgressBar)findViewById(ViewIds.progressBar);
        if (errorCount2 < 2) {
            hideView(headerLayout2);
        }
        else if (errorCount2 < 4) {
            hideView(otherButton);
            hideView(progressBar);
            showView(headerLayout2);
        }
        else if (errorCount2 < 10) {
            hideView(otherButton);
            showView(progressBar);
            showView(headerLayout2);
        }
        else if (errorCount2 >= 10) {
            showView(otherButton);
            showView(progressBar);
            showView(headerLayout2);
        }
    }

    // Generate GUID
    public String generateGuid() {
        if (debugLogging) Log.d("WSK:OnlineGameActivity", "Generating new GUID...");
        try {
            guid = UUID.randomUUID().toString().toLowerCase();
        }
        catch (Exception ex) {
            ErrorLogger.logError("WSK:OnlineGameActivity", "Problem preparing GUID!", ex);
            // Returns "" on failure without touching the previous guid field.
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

    public abstract void initMainUrl();

    protected abstract void onStartGame();

    protected abstract void onSetupViews();

    public abstract void onLoginStateChanged(boolean dataChanged);

    public abstract void onActivityReady(Bundle saveInstanceState);

    public abstract void onWebError(WebView view, int errorCode, String description, String failingUrl);

    public abstract void onResumeGame();

    public abstract boolean shouldInterceptUrl(WebView view, String url);

    public abstract boolean shouldOverrideNavigation(WebView view, String url);
}
