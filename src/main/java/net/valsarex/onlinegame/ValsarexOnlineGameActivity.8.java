package net.valsarex.onlinegame;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.fragment.app.FragmentActivity;
import java.net.URLDecoder;
import java.util.ArrayList;
import logging.ErrorLogger;

public abstract class ValsarexOnlineGameActivity extends FragmentActivity {
  protected static int maxEntries             = 20;
  protected CookieManager cookieManager;
  protected String exchangeUrl2;
  public SharedPreferences prefs;
  public Handler handler;
  private Dialog exitDialog;
  protected boolean stateFlag;
  protected boolean autoRateEnabled;
  protected String moreGamesUrl;
  protected String campaign;
  protected String cookieDomain;
  protected LinearLayout headerLayout;
  protected String cookieStorageKey;
  protected String campaign2;
  protected LinearLayout bottomLayout;
  protected LinearLayout browserButtonsLayout;
  protected String[] allowedHosts;
  protected LinearLayout errorWaitLayout;
  protected String[] blockedHosts;
  protected ImageButton backButton;
  private boolean userLogged                  = false;
  protected String lastUrl                    = "";
  protected int clickCount                    = 0;
  protected boolean firstPageLoad             = true;
  protected int  browserHistoryCount          = 0;
  protected int errorCount                    = 0;
  protected boolean isLoading                 = false;
  protected String currentUrl                 = "";
  protected String baseUrl2                   = "";
  protected String deviceId                   = "";
  public boolean browserReady                 = false;

  protected String sessionCookieKey           = "game_session";

  protected boolean debugLogging              = false;
  protected boolean extraHandlerEnabled       = false;
  protected boolean customUserAgentEnabled    = false;

  protected boolean activityPaused            = false;
  public String mainUrlCache                  = "";
  public ArrayList pendingMessages            = null;

  protected String installReferrerValue       = "";
  protected String appKey                     = "";
  protected boolean historyEnabled            = false;

  protected boolean controlStartPageLoaded    = false;
  protected boolean navigationLocked          = false;
  protected boolean allUrlsAllowed            = true;

  protected boolean fullscreen                = false;
  protected int errorCount2                   = 0;
  protected String guid                       = "";

  protected boolean adEnabled                 = false;

  protected boolean clearHistoryOnLogout      = true;
  protected ArrayList historyList             = new ArrayList<>();
  protected boolean autoPlay                  = false;

  protected boolean rateRequestsAllowed       = false;
  protected String gameUrl                    = "";
  protected boolean rateEnabled               = false;

  protected boolean exitRequiresConfirm       = false;

  private ValueCallback    fileUploadCallback  = null;
  private ValueCallback    fileChooserCallback = null;

  private Runnable delayedStartTask = new Runnable()  {
    @Override
    public void run()  {
      if (debugLogging) { Log.d("WSK:OnlineGameActivity", "Task: RegApp"); }

      new RegisterAppTask().execute();
    }
  };

  protected boolean featureEnabled = true;
  public boolean installReferrerProcessed = false;

  private class BrowserViewClient extends WebViewClient  {
    private boolean browserRequestInProgress    = false;
    private boolean browserLoadingClickedPage   = false;

    @Override
    public void doUpdateVisitedHistory(WebView paramWebView, String paramString, boolean paramBoolean)  {
      super.doUpdateVisitedHistory(paramWebView, paramString, paramBoolean);

      if (debugLogging)  {
        if ((paramString != null) && (paramString.contains("data:text/html")))  {
          Log.i("WSK:OnlineGameActivity", "{doUpdateVisitedHistory} data:text/html;...");
        } else  {
          Log.i("WSK:OnlineGameActivity", "{doUpdateVisitedHistory} " + paramString);
        }
      }

      // A URL containing cookieStorageKey empties the local history list, and that URL itself is
      // not added; every other URL is recorded.
      if ((clearHistoryOnLogout) && (!isNullOrEmpty(cookieStorageKey)) && (paramString.contains(cookieStorageKey)))  {
        if (debugLogging) { Log.w("WSK:OnlineGameActivity", "[history] Clear history on [logout/exit] url!..."); }
        historyList.clear();
      } else  {
        addLocalHistory(paramString);
      }

      // The counter grows only for pages this client loaded itself after a click, and not for
      // reloads (isReload true); the flag is reset so one load counts once.
      if ((browserLoadingClickedPage) && (!paramBoolean))  {
        ++browserHistoryCount;
        if (debugLogging) { Log.w("WSK:OnlineGameActivity", "Browser history counter increased: " + browserHistoryCount); }
        browserLoadingClickedPage = false;
      }
    }

    public void onPageFinished(WebView paramWebView, String paramString) {
      String str;
      if (debugLogging) {
        if ((paramString != null) && (paramString.contains("data:text/html"))) {
          str = "data:text/html;...";
        } else  {
          str = paramString;
        }
        Log.i("WSK:OnlineGameActivity", "WebView page finished: " + str);
      }

      browserRequestInProgress = false;

      // data: URLs, such as the blank page loaded after an error, leave currentUrl and cookies
      // unchanged.
      if (!paramString.startsWith("data:")) {
        currentUrl = paramString;
        parseCookies(true);
      }

      // The history is wiped after the very first finished page, so the back action cannot return
      // to the loading page; the click counter is reset along with it.
      if (firstPageLoad)  {
        paramWebView.clearHistory();
        paramWebView.clearHistory();
        browserHistoryCount = 0;
        firstPageLoad = false;
        if (debugLogging) { Log.w("WSK:OnlineGameActivity", "History cleared"); }
      }

      hideLoadingProgress();

      if (isLoading) { setErrorMode(false); }

      // A start-page request set navigationLocked in shouldOverrideUrlLoading; finishing that page
      // marks the start page as loaded and notifies the subclass.
      if (navigationLocked) {
        controlStartPageLoaded = true;
        navigationLocked = false;
        onStartPageLoaded();
      }

      processPageFinished();
    }

    @Override
    public void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap)  {
      String str;
      if (debugLogging)  {
        if ((paramString != null) && (paramString.contains("data:text/html")))  {
          str = "data:text/html;...";
        } else {
          str = paramString;
        }
        Log.i("WSK:OnlineGameActivity", "WebView page started: " + str);
      }

      if (exitRequiresConfirm) {
        Log.i("WSK:OnlineGameActivity", "[rate] Additional check for rate url...");
        processUrlCheckForRating(paramString);
      }
      showLoadingProgress();
      // Marks whether this load came from shouldOverrideUrlLoading's own loadUrl call, so
      // doUpdateVisitedHistory can tell click loads from others.
      if (browserRequestInProgress) {
        browserLoadingClickedPage = true;
      } else  {
        browserLoadingClickedPage = false;
      }
    }

    public void onReceivedError(WebView paramWebView, int paramInt, String paramString1, String paramString2)  {
      if (debugLogging) { Log.i("WSK:OnlineGameActivity", "WebView error received!");  }
      browserRequestInProgress = false;
      browserLoadingClickedPage = false;
      if (paramWebView != null)  {
        // Replaces the browser's error page with empty content so it is not shown to the user.
        paramWebView.clearView();
        paramWebView.loadData("", "","");
      }
      if (controlStartPageLoaded) {
        controlStartPageLoaded = false;
        onStartPageLoaded();
      }
      navigationLocked = false;
      setConnectionState(true, true);
      if (debugLogging) { showToast2(paramString1); }
      onWebError(paramWebView, paramInt, paramString1, paramString2);
    }

    public void onUnhandledKeyEvent(WebView paramWebView, KeyEvent paramKeyEvent)  {
      super.onUnhandledKeyEvent(paramWebView, paramKeyEvent);
      if (debugLogging) { Log.w("WSK:OnlineGameActivity", "{BrowserViewClient.onUnhandledKeyEvent} event: " + paramKeyEvent.toString());  }
    }

    public boolean shouldOverrideUrlLoading(WebView paramWebView, String paramString)  {
      if (debugLogging) {  Log.i("WSK:OnlineGameActivity", "URL: " + paramString); }

      if (debugLogging) {  Log.i("WSK:OnlineGameActivity", "Cookies: " + cookieManager.getCookie(campaign)); }

      // When a rate request is shown it takes over the navigation, but only if gameUrl is set;
      // otherwise the URL goes on through the normal checks.
      if ((rateRequestsAllowed) && (rateEnabled) && (canShowRateRequest(paramString)))  {
        if (debugLogging) {  Log.i("WSK:OnlineGameActivity", "Rate request wait => show rate screen"); }
        showRateRequest();
        if (gameUrl.length() > 0) { return true; }
      }
      processUrlCheckForRating(paramString);

      if ((controlStartPageLoaded) && (!navigationLocked)) {
        controlStartPageLoaded = false;
        onStartPageLoaded();
      }

      boolean bool1 = checkInternalUrlAt(paramString, "{shouldOverrideUrlLoading}");
      if (debugLogging)  {
        Log.i("WSK:OnlineGameActivity", "{shouldOverrideUrlLoading} internalRequest = " + bool1);
      }

      // A URL that contains a non-empty deviceId is never sent to the more-games redirect below.
      boolean bool2 = ((!deviceId.equals("")) && (paramString.contains(deviceId)));
      if (debugLogging) { Log.i("WSK:OnlineGameActivity", "ignoreMoreGamesRedirect: " + deviceId); }

      if (debugLogging)  { Log.i("WSK:OnlineGameActivity", "ignore_extra_moregames: " + bool2); }

      boolean bool3 = false;
      if ((!bool1) && (allowedHosts != null) && (allowedHosts.length > 0))  {
        for (String host : allowedHosts) {
          if ((host.length() <= 0) || (!paramString.contains(host))) { continue; }
          if (debugLogging) { Log.i("WSK:OnlineGameActivity", "External url content: " + host); }
          bool3 = true;
        }
      }
      if ((!bool1) && (blockedHosts != null) && (blockedHosts.length > 0))  {
        for (String host : blockedHosts) {
          String str1 = "http://" + host;
          if ((host.length() > 0) && (paramString.startsWith(str1)))  {
            if (debugLogging) { Log.i("WSK:OnlineGameActivity", "External site: " + str1); }
            bool3 = true;
          }
          String str2 = "https://" + host;
          if ((host.length() > 0) && (paramString.startsWith(str2)))  {
            if (debugLogging) { Log.i("WSK:OnlineGameActivity", "External site: " + str2); }
            bool3 = true;
          }
        }
      }
      if (debugLogging) { Log.i("WSK:OnlineGameActivity", "show_moregames: " + bool3);  }
      if (debugLogging) { Log.i("WSK:OnlineGameActivity", "all_urls_allowed: " + allUrlsAllowed);  }

      // The redirect applies only when allUrlsAllowed is false; it opens moreGamesUrl instead of
      // the clicked URL, outside the app when browserReady is set, otherwise in the WebView.
      if ((bool3) && (!bool2) && (!allUrlsAllowed))  {
        if (browserReady)  {
          if (debugLogging) { Log.i("WSK:OnlineGameActivity", "Opening MoreGames url in external browser!"); }
          Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse(moreGamesUrl));
          try { startActivity(localIntent); } catch (Exception e) { ErrorLogger.logError("WSK:OnlineGameActivity", "Can't open external url! URL=" + moreGamesUrl, e); }
        } else  {
          browserRequestInProgress = true;
          browserLoadingClickedPage = false;
          paramWebView.loadUrl(moreGamesUrl);
        }
        return true;
      }

      if (debugLogging) { Log.i("WSK:OnlineGameActivity", "Checking different kind of links..."); }

      // Handled before the external-url check so that sms links always open the messaging app. The
      // whole URL is decoded first, so a "?" inside an encoded body also splits it. Any failure is
      // swallowed and the link is still consumed.
      if (paramString.startsWith("sms"))  {
        // sms:number?body=text
        try {
          String[] arrayOfString = URLDecoder.decode(paramString, "UTF-8").split("\\?");
          Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse(arrayOfString[0]));
          if (arrayOfString.length > 1) {
            localIntent.putExtra("sms_body", arrayOfString[1].replaceAll("body=", ""));
          }
          startActivity(localIntent);
        } catch (Exception ignored) {
        }
        return true;
      }

      if ((!bool1) && (!allUrlsAllowed))  {
        if (debugLogging) { Log.i("WSK:OnlineGameActivity", "Opening expernal url!"); }
        if (shouldInterceptUrl(paramWebView, paramString)) {
          Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse(paramString));
          try { startActivity(localIntent); } catch (Exception e) { ErrorLogger.logError("WSK:OnlineGameActivity", "Can't open external url! URL=" + paramString, e); }
        } else {
          if (debugLogging) { Log.w("WSK:OnlineGameActivity", "External url open declined by handler!..."); }
        }
        return true;
      }

      if (debugLogging) {  Log.i("WSK:OnlineGameActivity", "Check purchase url: [" + cookieDomain + "]");  }
      // The checks below run in order and only the first match applies: an exact cookieDomain
      // match resumes the game, a cookieStorageKey match opens the info dialog, and an appKey
      // match locks navigation for the start page.
      if (paramString.equals(cookieDomain))  {
        onResumeGame();
        return true;
      } else if ((!isNullOrEmpty(cookieStorageKey)) && (paramString.contains(cookieStorageKey))) {
        baseUrl2 = paramString;
        showInfoDialog();
        return true;
      } else if ((!historyEnabled) && (appKey.length() > 0) && (paramString.contains(appKey))) {
        if (debugLogging) { Log.i("WSK:OnlineGameActivity", "Start page requested!"); }
        navigationLocked = true;
      } else if (navigationLocked) {
        navigationLocked = false;
        if (controlStartPageLoaded) {
          controlStartPageLoaded = false;
          onStartPageLoaded();
        }
      }

      if (shouldOverrideNavigation(paramWebView, paramString)) {
        if (debugLogging) { Log.w("WSK:OnlineGameActivity", "Additional URL handler processed!"); }
        return true;
      }

      // Every remaining URL is loaded by this client itself and true is returned, so the WebView
      // never handles navigation on its own.
      browserRequestInProgress = true;
      browserLoadingClickedPage = false;
      paramWebView.loadUrl(paramString);

      return true;
    }
  }

  private class FileChooserChromeClient extends WebChromeClient  {
    @Override
    public boolean onShowFileChooser(WebView paramWebView, ValueCallback paramValueCallback, WebChromeClient.FileChooserParams paramFileChooserParams)  {
      if (debugLogging) { Log.i("WSK:OnlineGameActivity", "[onShowFileChooser] Callback request: " + paramValueCallback.toString());  }
      // Any callback still pending receives null before the new one is stored; the WebView expects
      // each callback to be answered exactly once.
      if (fileUploadCallback != null)  {
        fileUploadCallback.onReceiveValue(null);
        fileUploadCallback = null;
      }
      if (fileChooserCallback != null) {
        fileChooserCallback.onReceiveValue(null);
        fileChooserCallback = null;
      }
      fileChooserCallback = paramValueCallback;
      try  {
        Intent localIntent = paramFileChooserParams.createIntent();
        startActivityForResult(localIntent, 101);
        return true;
      } catch (ActivityNotFoundException ignored) {
        fileChooserCallback = null;
        showToast("Cannot Open File Chooser!");
      }
      return false;
    }
  }

  class ReferrerWaitTask extends AsyncTask<Void, Void, Boolean>  {
    ProgressDialog progressDialog;
    boolean waiting = false;
    int maxSteps = maxEntries;
    int stepDelayMs = 500;

    protected Boolean doInBackground(Void[] params)  {
      String localObject;
      if (debugLogging) { Log.i("WSK:OnlineGameActivity", "Async waiting for referrer params..."); }
      // The wait loop runs only after onPreExecute has set waiting; a task that skipped setup
      // returns false at once and never polls the preferences.
      if (!waiting) { return false; }
      // Polls at most maxSteps times, stepDelayMs apart; with the defaults of 20 steps at 500 ms
      // that is about 10 seconds before giving up.
      for (int step = 0; step < maxSteps; step++) {
        try {
          Thread.sleep(stepDelayMs);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        if (progressDialog != null) { progressDialog.setProgress(step + 1); }
        if (debugLogging) { Log.i("WSK:OnlineGameActivity", "Wait step: " + (step + 1));  }
        // The loop ends early as soon as a non-empty referrer channel has been stored or the
        // install referrer is marked processed, whichever comes first.
        localObject = prefs.getString("referrer_channel", "");
        if (!((String)localObject).equals("")) {
          if (debugLogging) { Log.i("WSK:OnlineGameActivity", "Channel found: " + (String)localObject); }
          break;
        }
        if (installReferrerProcessed) {
          if (debugLogging) {  Log.w("WSK:OnlineGameActivity", "Install referrer already processed!"); }
          break;
        }
      }

      // Fills the progress bar to its maximum so the dialog reads complete even when the loop
      // stopped early.
      if (progressDialog != null) { progressDialog.setProgress(maxSteps);  }

      // Returns true whether or not a channel was found; the caller cannot tell a timeout from a
      // found channel by this result.
      return true;
    }

    protected void onPostExecute(Boolean result) {
      if (waiting) {
        isFinishing();
      }

      // The main URL is set up only after the referrer wait, so anything read from the referrer is
      // available to it.
      initMainUrl();

      // Clearing this flag lets a later task run its onPreExecute setup again, because
      // onPreExecute returns early while the flag is set.
      autoRateEnabled = false;

      scheduleDelayedTask();

      if (autoPlay) { mainMenuPlayClick(null);  }

      // Registration is posted one second later on the handler, not run directly in this callback.
      handler.postDelayed(delayedStartTask, 1000L);
      if (progressDialog != null) {
        progressDialog.dismiss();
        progressDialog = null;
      }
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      // When cancelled after setup, runs the normal completion path so the main URL is still set
      // up and the dialog is still dismissed.
      if (autoRateEnabled) { onPostExecute(Boolean.FALSE); }
    }

    protected void onPreExecute() {
      if (debugLogging) { Log.i("WSK:OnlineGameActivity", "{AsyncWaitReferrerParams.onPreExecute} Preparing..."); }
      // Guards against a second concurrent wait: if another task already started, this one shows
      // no dialog and leaves waiting false, so its background step returns immediately.
      if (autoRateEnabled) { return; }
      autoRateEnabled = true;

      if (progressDialog == null) {
        if (debugLogging) {  Log.i("WSK:OnlineGameActivity", "{AsyncWaitReferrerParams.onPreExecute} Opening dialog..."); }
        progressDialog = new ProgressDialog(ValsarexOnlineGameActivity.this);
        progressDialog.setMessage(getString(R.string.wait_referrer_message));
        // Style 0 is the spinner style; setMax is still set so progress values stay within
        // maxSteps.
        progressDialog.setProgressStyle(0);
        progressDialog.setMax(maxSteps);
        // The dialog cannot be dismissed by the user, so it stays up until onPostExecute closes
        // it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
      }

      if (progressDialog != null) progressDialog.show();
      waiting = true;
    }
  }
}
