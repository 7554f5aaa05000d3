package net.valsarex.onlinegame;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import androidx.fragment.app.FragmentActivity;
import broadcast.LocalBroadcaster;
import logging.ErrorLogger;
import app.push.GameUtil;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public abstract class ValsarexOnlineGameActivity extends FragmentActivity {

    final int ACTIVITY_MAIN_MENU = 1;
    final int ACTIVITY_ABOUT = 2;
    final int ACTIVITY_BROWSER = 3;

    /**
     * Seven days in seconds, 7 × 24 × 60 × 60 = 604800. This is the minimum time since the first
     * run before an auto-rate prompt.
     */
    protected static long cacheMaxAgeSeconds = 7 * 24 * 60 * 60;

    protected int activityState = ACTIVITY_MAIN_MENU;

    protected LinearLayout browserButtonsLayout;

    private boolean backLocked = false;

    public WebView webView;

    protected int clickCount = 0;
    protected String gameUid;
    protected String gameLogin;
    protected boolean autoRateEnabled;

    protected boolean fullscreen;

    protected String defaultUrl;

    protected boolean loadingProgressEnabled;
    protected boolean loadingProgressShown;

    protected ImageButton homeButton;
    protected ImageButton backButton2;
    protected ImageButton forwardButton;
    protected ImageButton forwardButton2;
    protected ImageButton centerButton;

    protected boolean firstPageLoad = true;

    protected boolean checkPassed = true;

    protected int browserHistoryCount = 0;
    protected int errorCount = 0;
    protected boolean connectionLost = false;
    protected boolean connectionRetry = false;
    protected String currentUrl = "";
    protected String gameServerUrl = "";
    protected boolean debugLogging = false;

    public String advertisingId = "";

    protected String campaign;
    protected String channelId;

    public String billingStatus = "no";
    public String installReferrer = "";
    public boolean preloadEnabled = false;

    protected boolean customUserAgentEnabled = false;

    protected boolean gameStarted = false;
    protected boolean activityDestroyed = false;
    protected boolean activityPaused = false;
    public ArrayList pendingMessages = null;
    public boolean consentGiven = false;

    protected LinearLayout footerLayout;
    protected String allowedHosts[];
    InstallReferrerClient installReferrerClient;
    protected String exchangeUrl;

    protected String installReferrerValue = "";
    protected String appKey = "";
    protected boolean historyEnabled = false;
    protected boolean controlStartPageLoaded = false;
    protected boolean firstRun = false;
    protected boolean waiting = false;
    protected int waitTask = 0;
    protected Button mainMenuPlayButton = null;

    protected boolean clearHistoryOnLogout = true;
    protected ArrayList historyList = new ArrayList();

    protected boolean logHistory = false;
    protected boolean rateRequestsAllowed = false;
    protected String gameUrl = "";
    protected String lastLoadedUrl = "";
    protected long lastRateTime = 0;
    protected int rateRequestCount = 0;
    protected int maxHistorySize = 20;
    protected boolean loading = false;
    protected int rateId = 0;
    protected long firstRunTime = 0;
    protected boolean browserBackToMainView = false;
    protected boolean gameRulesRequired = false;
    protected boolean gameRulesAccepted = false;

    private ValueCallback fileUploadCallback = null;

    /**
     * Returns true when the back press was consumed here. The checks run in priority order: rate
     * page, about page, browser, then exit.
     */
    protected boolean processBackButton() {
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "{processBackButton}");
        }
        // While a rate page is loading, back acts as "rate later" and is consumed. This check
        // comes before the activity-state checks, so it applies on any screen.
        if (rateRequestsAllowed) {
            if (loading) {
                if (debugLogging) {
                    Log.i("WSK:OnlineGameActivity", "Back in rate page!");
                }
                ButtonRateLaterClick(null);
                return true;
            }
        }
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
            // When local history is kept, back is handled entirely by goBack and the WebView
            // history checks below are skipped.
            if (clearHistoryOnLogout) {
                goBack();
                return true;
            }
            boolean goBackUrlOk = false;
            // An empty URL leaves going back disallowed. Data URLs, pages under channelId and the
            // page matching appKey are never left by going back, so the user returns to the main
            // view.
            if (currentUrl.length() != 0) {
                goBackUrlOk = !currentUrl.startsWith("data:");
                if (currentUrl.startsWith(channelId)) {
                    goBackUrlOk = false;
                }
                if (checkUrlEquality(currentUrl, appKey)) {
                    goBackUrlOk = false;
                }
            }
            if (debugLogging && !goBackUrlOk) {
                Log.w("WSK:OnlineGameActivity", "Go back not allowed by url!");
            }
            // A history counter of zero or less overrides the URL checks. The WebView's own
            // history is not enough, which keeps back from leaving the pages this activity
            // counted.
            if (browserHistoryCount <= 0) {
                if (debugLogging) {
                    Log.w("WSK:OnlineGameActivity", "Go back not allowed by history counter!");
                }
                goBackUrlOk = false;
            }
            if (webView.canGoBack() && goBackUrlOk) {
                browserHistoryCount--;
                // The counter is clamped so it never goes below zero if other code decreases it
                // too.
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
        // result of handleExit decides.
        return !backLocked && handleExit();
    }

    public void ProcessWaitButtonClick(View view) {
        if (debugLogging) {
            Log.w("WSK:OnlineGameActivity", "Cancel process wait clicked!");
        }
        stopWaiting();
    }

    public void onProcessCanceled(int waitTask) {
        if (debugLogging) {
            Log.w("WSK:OnlineGameActivity", "Process canceled: " + waitTask);
        }
    }

    /**
     * Local history is only recorded when clearHistoryOnLogout is set. Data URLs, rate pages,
     * non-internal URLs and an immediate repeat of the last entry are skipped, while non-adjacent
     * repeats are still added. Null or empty URLs add nothing, but the log pass still runs.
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
                    if (url.startsWith(gameUrl)) {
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
                        // Only the last entry is compared, so A, B, A is stored in full while A, A
                        // becomes a single A.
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

    public void applySharedPreferences(SharedPreferences.Editor editor) {
        // apply() writes asynchronously and does not report failure, so callers cannot tell
        // whether the save succeeded.
        Log.i("WSK:OnlineGameActivity", "{applySharedPreferences} editor.apply();");
        editor.apply();
    }

    final static String INSTALL_RECEIVER_INTENT = "INSTALL_RECEIVER";

    void processInstallReferrer() {
        Log.i("WSK:OnlineGameActivity", "{processInstallReferrer}");
        installReferrerClient = InstallReferrerClient.newBuilder(this).build();
        // The callback runs asynchronously. The client is ended and cleared after any setup
        // result, including codes the switch does not list, so one connection serves one lookup.
        installReferrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established
                        Log.i("WSK:OnlineGameActivity", "{processInstallReferrer} InstallReferrerResponse: Connection established");
                        ReferrerDetails response = null;
                        try {
                            // A failed lookup leaves response null, which is logged and sends no
                            // broadcast.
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

    void processInstallReferrerUrl(String installReferrerUrl) {
        Intent intent = new Intent(INSTALL_RECEIVER_INTENT);

        String unescapedUrl = "";
        if (installReferrerUrl != null) {
            try {
                unescapedUrl = URLDecoder.decode(installReferrerUrl, StandardCharsets.UTF_8.name());
                // Tabs and line breaks are removed after decoding, so encoded control characters
                // such as %0A cannot end up inside the broadcast extras.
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

        // When the referrer was null or failed to decode, this splits an empty string and yields
        // one empty key, so no field matches and only the empty "referrer" extra is sent.
        String[] splitParams = unescapedUrl.split("&");
        for (String param : splitParams) {
            // Each pair is split on "=" with no limit, so only the text between the first and
            // second "=" becomes the value, and a bare key with no "=" yields an empty string. A
            // key that appears twice keeps its last value.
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

        // A matching channel or source replaces every parsed field. Only the configured channel
        // and the "appbrain" flag are kept, and the other four extras are left out of the intent.
        if (internal_referrer) {
            if (debugLogging) {
                Log.d("WSK:OnlineGameActivity", "{processInstallReferrerUrl} Preparing referrer params for Appbrain installation...");
            }
            referrer_channel = getString(StringIds.appbrainChannel);
            // An empty configured channel falls back to the fixed value, so the matched case
            // always sends a non-empty "channel" extra.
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
        // The parsed referrer goes out as a local broadcast with the INSTALL_RECEIVER action.
        // Receivers read the extras "referrer", "channel", "extra", "url", "friend", "source" and
        // "appbrain".
        boolean resultSend = LocalBroadcaster.getInstance(this).sendBroadcast(intent);
        if (debugLogging) {
            Log.d("WSK:OnlineGameActivity", "{processInstallReferrerUrl} Send result = " + resultSend);
        }
    }

    /**
     * Does nothing unless a wait is active. Listeners are told which task was cancelled before
     * waitTask is reset to 0.
     */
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

    public void processJsAction(String message, Bundle data) {
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Processing JSAction: " + message);
        }
        if (message.equals("rate")) {
            // Only the "rate" action is handled. Any other message is just logged.
            int rate = getBundleInt(data, "rate");
            processRateMoment(rate);
        }
    }

    public boolean hasStoredReferrer() {
        // An empty value or "0" counts as absent for the uid and the login. Either one present is
        // enough.
        boolean check1 = gameUid != null && !gameUid.equals("") && !gameUid.equals("0");
        boolean check2 = gameLogin != null && !gameLogin.equals("") && !gameLogin.equals("0");
        return check1 || check2;
    }

    protected void processLocalMessage(Context context, Intent intent) {
        if (debugLogging) {
            Log.d("WSK:OnlineGameActivity", "Processing local message: " + intent.toString());
        }
    }

    public boolean checkInternalUrl(String url) {
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "{checkInternalURL} URL: " + url);
        }
        // When a server domain is set, only the host part is tested with endsWith. A URL with no
        // path slash after the host is never internal. Note that "evil-example.com" also ends with
        // "example.com".
        if (gameServerUrl.length() > 0) {
            // Check domain name
            int adsServerStart = url.indexOf("://");
            // The scheme must start after index 0, so a URL that begins with "://" is rejected.
            if (adsServerStart > 0) {
                adsServerStart += 3;
                int adsServerEnd = url.indexOf("/", adsServerStart);
                if (adsServerEnd > 0) {
                    String urlDomain = url.substring(adsServerStart, adsServerEnd);
                    if (debugLogging) {
                        Log.i("WSK:OnlineGameActivity", "Domain content: " + urlDomain);
                    }
                    if (urlDomain.endsWith(gameServerUrl)) {
                        if (debugLogging) {
                            Log.i("WSK:OnlineGameActivity", "Internal url by [internalDomain]");
                        }
                        return true;
                    }
                }
            }
        } else {
            // Without a server domain, the check falls back to a plain prefix match against
            // campaign.
            if (url.startsWith(campaign)) {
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
        // This counter is increased on every finished page and drives the auto-rate window below.
        errorCount++;
        if (debugLogging) {
            Log.d("WSK:OnlineGameActivity", "{processPageFinished} Pages counter: " + errorCount);
        }
        if (rateRequestsAllowed) {
            if (firstRunTime > 0) {
                if (maxHistorySize > 0) {
                    // Auto-rate only fires within a window of six page finishes. With
                    // maxHistorySize 20 that is counts 20 through 25, so it can retry a few times
                    // without firing on every later page.
                    if (errorCount >= maxHistorySize && errorCount <= maxHistorySize + 5) {
                        if (gameUrl.length() > 0) {
                            // A page that canShowRateRequest rejects ends this call at once. The
                            // counter has already advanced, so repeated rejections can use up the
                            // whole window without ever prompting.
                            if (!canShowRateRequest(currentUrl)) {
                                if (debugLogging) {
                                    Log.w("WSK:OnlineGameActivity", "[rate] Can start auto-rate event because of current URL!");
                                }
                                return;
                            }
                        }
                        // Auto rate call
                        long passedTime = GameUtil.getServerTime() - firstRunTime;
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
        // Each entry is appended as "[rateId]value/time;". For rateId 3, value 5 and time 1000 the
        // entry is "[3]5/1000;". The log only grows, and the whole log is saved and sent each
        // time.
        lastLoadedUrl = lastLoadedUrl + "[" + rateId + "]" + id + "/" + lastRateTime + ";";
        settingsPutString("rate_requests_log", lastLoadedUrl);
        settingsPutLong("rate_requests_last", lastRateTime);
        Bundle bundle = new Bundle();
        bundle.putString("button", rate);
        bundle.putString("rate_value", String.valueOf(id));
        bundle.putString("rate_id", String.valueOf(rateId));
        bundle.putString("log", lastLoadedUrl);
        bundle.putString("count", String.valueOf(rateRequestCount));
        onActivityReady(bundle);
        // Only a positive value is stored as the rating, so a 0 or a negative id still counts as a
        // request but keeps the previous rate_value.
        if (id >= 1) {
            clickCount = id;
            settingsPutInt("rate_value", clickCount);
        }
    }

    public Boolean checkGameRules() {
        if (debugLogging) {
            Log.i("WSK:OnlineGameActivity", "Checking Game Rules confirmation...");
        }
        // A paused activity skips the rules dialog and reports success, as if no rules were
        // required.
        if (!gameRulesRequired || activityPaused) {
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
            // The message is read as HTML, so the rules string resource may contain markup.
            alertDialog.setMessage(Html.fromHtml(tempMessage));
            // The negative and neutral buttons only open external pages and leave the rules
            // unaccepted, so the dialog appears again next time.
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
        // False means the dialog was shown and the caller must not continue. Play resumes only
        // from the positive button, after acceptance is stored.
        return false;
    }
}
