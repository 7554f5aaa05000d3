package net.valsarex.onlinegame;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;
import androidx.fragment.app.FragmentActivity;
import app.push.GameUtil;
import app.push.ValsarexApi;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.k_2;
import logging.ErrorLogger;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The base activity hosting the game WebView. It tracks the lifecycle state, collects device
 * identifiers and registers each new app version once.
 */
public abstract class ValsarexOnlineGameActivity extends FragmentActivity {
 public WebView webView;
 public SharedPreferences prefs;
 public Handler handler;

 protected String extraParam;
 protected String referrerUrl;
 protected String packageName;
 protected String versionName;
 protected int versionCode;

 private Dialog exitDialog;

 protected boolean loadingProgressEnabled;

 /* Split Screen */
 protected boolean browserButtonsVisible;

 protected String requireUserAgentString;

 protected LinearLayout browserButtonsLayout;

 protected String[] allowedHosts;

 protected int activityState = 1;

 private boolean pageLoaded = false;

 /* Debug mód */
 protected boolean debugLogging = false;

 public String advertisingId = "";

 public String billingStatus = "no";

 public String installReferrer = "";

 /* Set while an app registration is in progress */
 protected boolean extraHandlerEnabled = false;

 protected boolean activityDestroyed = false;
 public ArrayList pendingMessages = null;

 protected String channel = "";

 protected boolean backkeyDisable = false;

 private ValueCallback fileUploadCallback = null;

 /**
  * This task is reposted for each retry. Each run builds a new RegisterAppTask, because an
  * AsyncTask instance can execute only once.
  */
 private Runnable delayedStartTask = new Runnable() {
  @Override
  public void run() {
   if (debugLogging) Log.d("WSK:OnlineGameActivity", "Task: RegApp");
   new RegisterAppTask().execute();
  }
 };

 protected boolean appRegistrationEnabled = true;

 /**
  * SoftKeyboardLayout
  */
 public class SoftKeyboardLayout extends LinearLayout {
  private int maxVisibleHeight;
  private int screenHeight;

  public SoftKeyboardLayout(Context context, AttributeSet attrs) {
   super(context, attrs);
   LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   layoutInflater.inflate(R.layout.soft_keyboard_layout, this);

   // The screen height is captured once, at construction, and is not updated if the display
   // metrics change later.
   Display defaultDisplay = getWindowManager().getDefaultDisplay();
   DisplayMetrics displayMetrics = new DisplayMetrics();
   defaultDisplay.getMetrics(displayMetrics);

   if (debugLogging) Log.d("WSK:OnlineGameActivity", "[CheckSoftKeyboardLayout] Display width: " + displayMetrics.widthPixels);
   if (debugLogging) Log.d("WSK:OnlineGameActivity", "[CheckSoftKeyboardLayout] Display height: " + displayMetrics.heightPixels);
   screenHeight = displayMetrics.heightPixels;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
   int visibleHeight = MeasureSpec.getSize(heightMeasureSpec);
   int currentHeight = getHeight();

   // Heights above the screen height are ignored
   if (currentHeight <= screenHeight) {
    maxVisibleHeight = Math.max(maxVisibleHeight, currentHeight);
   }
   if (!pageLoaded) {
    if (debugLogging) Log.d("WSK:OnlineGameActivity", "[CheckSoftKeyboardLayout.onMeasure] Activity is invisible!");
   }

   // Buttons are toggled only in activity state 3, and only after the page has loaded. Otherwise
   // their visibility is left as it is.
   if (webView != null && activityState == 3) {
    if (browserButtonsVisible && pageLoaded) {
     if (debugLogging) Log.d("WSK:OnlineGameActivity", "[CheckSoftKeyboardLayout.onMeasure] Checking keyboard...");
     // The tallest height seen so far is treated as the height with no keyboard. A smaller
     // measured height means the soft keyboard has taken space, so the browser buttons are hidden.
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
   // The result is a marker string unless the lookup succeeds. "#EXCEPTION" survives only when an
   // exception other than those caught in the inner block occurs; an IllegalStateException keeps
   // the value "#UNKNOWN" that was set just before the call.
   String aid = "#EXCEPTION";
   if (debugLogging) Log.d("WSK:OnlineGameActivity", "Running: Advertising Id identification...");
   AdvertisingIdClient.Info adInfo = null;
   try {
    try {
     adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
     aid = "#UNKNOWN";
    } catch (IOException e) {
     // Unrecoverable error connecting to Google Play services
     aid = "#NOTCONNECTED";
     e.printStackTrace();
     ErrorLogger.error("WSK:OnlineGameActivity", "Problem getting Advertising Id!", e);
    } catch (k_2 e) {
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
   // When the lookup succeeds, the id returned by getId() replaces the marker, and it can be null.
   if (adInfo != null) {
    // Use the advertising id
    aid = adInfo.getId();
   }

   if (debugLogging) Log.d("WSK:OnlineGameActivity", "Result Advertising Id: " + aid);
   // aid can be null!
   Message msg = Message.obtain();
   // The result is posted to the handler as message 330, so it reaches the handler's thread rather
   // than staying on this background thread.
   msg.what = 330;
   msg.obj = aid;
   handler.sendMessage(msg);
  }
 }

 /**
  * AsyncTask: registers the app version
  */
 class RegisterAppTask extends AsyncTask<Void, Void, Boolean> {
  private ValsarexApi registrar;
  String versionKey;
  boolean prepared = false;

  @Override
  protected Boolean doInBackground(Void... params) {
   // onPreExecute sets prepared only once every check has passed. Skipped runs therefore return
   // FALSE without touching registrar, which stays null in that case.
   if (!prepared) {
    return Boolean.FALSE;
   }
   registrar.sendRequest();
   return Boolean.TRUE;
  }

  @Override
  protected void onCancelled(Boolean result) {
   extraHandlerEnabled = false;
   super.onCancelled();
  }

  @Override
  protected void onPostExecute(Boolean result) {
   // When the registrar reports failure but errorCode is 0, the task retries after two minutes.
   // Any other result, success or a nonzero error code, stores versionKey, so that version is not
   // registered again.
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
   extraHandlerEnabled = false;
  }

  @Override
  protected void onPreExecute() {
   prepared = false;
   if (!appRegistrationEnabled) {
    if (debugLogging) Log.w("WSK:OnlineGameActivity", "App registration disabled!");
    return;
   }

   // extraHandlerEnabled acts as a single-flight guard: only one registration is prepared at a
   // time, and it is cleared in onPostExecute or onCancelled. Every early return below it leaves
   // the flag set to true until that task finishes.
   if (extraHandlerEnabled) {
    // A registration is already running
    return;
   }
   extraHandlerEnabled = true;

   String clientId = getString(R.string.app_reg_id);
   String clientKey = getString(R.string.app_reg_key);
   if (!isNullOrEmpty(clientId) && !isNullOrEmpty(clientKey) && prefs != null) {
    // The key combines name and code, so a rebuild that keeps the name but bumps the code still
    // counts as a new version.
    versionKey = versionName + "-" + versionCode;
    String lastUsedVersion = prefs.getString("regapp", "");
    // Registration is skipped when this exact name-code pair is already stored under "regapp". For
    // example, "1.2-12" matches a stored "1.2-12", while "1.2-13" does not.
    if (versionKey.equals(lastUsedVersion)) {
     if (debugLogging) Log.d("WSK:OnlineGameActivity", "No need to register app!");
     return;
    }

    if (!GameUtil.isOnline(ValsarexOnlineGameActivity.this)) {
     if (debugLogging) Log.d("WSK:OnlineGameActivity", "[AsyncRegApp] No network connectoin!");
     // Without a network connection the task reschedules itself through the same Runnable after
     // 120000 ms.
     handler.postDelayed(delayedStartTask, 120000L);
     return;
    }

    registrar = new ValsarexApi(getApplicationContext());
    registrar.debug = debugLogging;
    registrar.configure(clientId, clientKey, advertisingId);

    // An empty stored value means no version was ever saved, so the request is reported as a first
    // install rather than an update.
    String action = lastUsedVersion.equals("") ? "install" : "update";

    // Additional parameters
    String countryCode = getResources().getConfiguration().locale.getCountry();
    String languageCode = getResources().getConfiguration().locale.getLanguage();
    String display = getResources().getDisplayMetrics().widthPixels + "x" + getResources().getDisplayMetrics().heightPixels;
    int densityDpi = getResources().getDisplayMetrics().densityDpi;
    String density;
    // Only the low, medium and high buckets get names. Any other density is sent as its raw value,
    // for example 480 becomes "DPI-480".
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
    registrar.addParam("referrer_extra", extraParam);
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
    prepared = true;
   }
  }
 }
}
