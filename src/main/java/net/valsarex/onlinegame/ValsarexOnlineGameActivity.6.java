package net.valsarex.onlinegame;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import broadcast.LocalBroadcasts;
import com.android.installreferrer.api.InstallReferrerClient;
import java.util.ArrayList;
import java.util.Calendar;
import logging.ErrorLogger;
import app.push.PushManager;
import app.push.PushRecord;

public abstract class ValsarexOnlineGameActivity extends FragmentActivity {

	protected static final String ACTIVITY_ID = "WSK:OnlineGameActivity";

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

	public static final int
		MESSAGE_NOTIFY = 1,
		MESSAGE_ERROR = 2
	;

	protected CookieSyncManager cookieSyncManager;
	protected CookieManager cookieManager;
	protected ImageButton forwardButton2;
	protected String cookieStorageKey;

	public WebView webView;
	public WebSettings webSettings;
	public SharedPreferences prefs;
	public Handler handler;

	protected String gameUid; // User ID for the current game
	protected int layoutId;
	private Dialog exitDialog;

	protected boolean loadingProgressEnabled; // Loading state enabled flag
	protected boolean loadingProgressShown;   // Loading state visibility flag

	protected SharedPreferences defaultPreferences;
	protected int fontSize;
	protected boolean cacheEnabled;
	protected boolean cacheClean;
	protected boolean aboutOnExit;
	protected boolean browserButtonsVisible;
	protected boolean soundsEnabled;
	protected boolean notifyEnabled;

	protected String appName;
	protected String channelId;
	protected RelativeLayout rootLayout;
	protected String gameId;
	protected LinearLayout headerLayout;
	protected String gamePath;
	protected String loginUrl;
	protected String logoutUrl;
	protected LinearLayout bottomLayout;
	InstallReferrerClient installReferrerClient;
	protected LinearLayout browserButtonsLayout;
	protected RelativeLayout waitingLayout;
	protected String[] languageCodes;

	protected int activityState = ACTIVITY_INIT;
	private boolean backLocked = false;
	private boolean pageLoaded = false;

	protected String gameServerUrl = "";
	protected String lastCookie = "";
	protected int rateValue = 0;
	protected boolean checkPassed = true;
	protected boolean isLoading = false;
	protected boolean connectionLost = false;
	protected String currentUrl = "";
	protected String lastReferrer = "";
	public boolean fragmentStackSupported = true;
	protected boolean debugLogging = false;
	protected boolean clearCookiesOnExit = false;
	protected boolean historyEnabled = false;
	public String languageCode = "";
	public ArrayList pendingMessages = null;
	public PushRecord pushRecord = null;
	protected PushManager gameServiceHelper = null;
	protected String installReferrerValue = "";
	protected boolean firstRun = false;

	/** Internal flag for main (control) page load state. */
	protected boolean controlStartPageLoaded = false;

	protected int messageLevel = MESSAGE_NOTIFY;
	protected String lastError = "";
	protected String lastErrorText = "";
	protected boolean fullscreen = false;

	// Waiting process state
	protected boolean waiting = false;
	protected int waitCounter = 0;
	protected int waitTimeout = 0;

	protected boolean adLoaded = false;
	protected ArrayList historyList = new ArrayList<>();
	protected LinearLayout rateRequestLayout = null;
	protected boolean loading = false;
	protected boolean hideAboutOnExit = false;
	protected boolean started = false;

    // Main Broadcast Receiver
    protected BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            processLocalMessage(context, intent);
        }
    };

    /**
     * Dialogs are built lazily by the framework and cached by id. DIALOG_MESSAGE removes itself on
     * dismiss so the next showDialog rebuilds it with fresh lastError/lastErrorText. DIALOG_INFO
     * and DIALOG_LANG stay cached with the content they had when first built.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Try super first
        Dialog dialog = super.onCreateDialog(id);
        if ( dialog != null ) {
            return dialog;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        int iconId = android.R.drawable.ic_dialog_info;
        String message = "";

        switch (id) {
            case DIALOG_LANG:
                ArrayList languageNames = new ArrayList<String>();
                // pendingMessages must be non-null and populated before DIALOG_LANG is shown,
                // otherwise this throws. The item index chosen in the dialog maps straight back to
                // this list.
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
                        // This reads the list at click time, so the list must not shrink while the
                        // dialog is open or the index may fall outside it.
                        openAppPage((PushRecord) pendingMessages.get(which));

                    }
                });
                return dialogBuilder.create();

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
									// This uses the field at click time, not the record the dialog
									// was built from.
									openAppPage(pushRecord);
								}
							});

					dialogBuilder.setNegativeButton(StringIds.cancel, null);

					AlertDialog infoDialog = dialogBuilder.create();
					return infoDialog;
				}
				else {
					return null;
				}

            case DIALOG_MESSAGE:
                if ((lastErrorText != null) && !lastErrorText.equals("")) {

                    // An empty title would leave the dialog headerless, so a generic title is
                    // substituted. Note that this also overwrites lastError.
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
                        public void onDismiss(DialogInterface arg0) {
                            if (debugLogging) {
                                Log.i(ACTIVITY_ID, "Notify dialog dismissed = remove...");
                            }
                            // Without removeDialog the cached instance would be shown again with
                            // the old text.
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
                // Cache wiping on exit happens only when caching is on and the "cache_clean"
                // preference asked for it.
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

        // handler must already exist here. Pending periodic and wait tasks are cancelled so they
        // do not run against a destroyed activity.
        handler.removeCallbacks(periodicClearTask);
        handler.removeCallbacks(waitTask);
        if (gameServiceHelper != null) {
            gameServiceHelper.stopProcessTask();
        }

        // Unregister receiver for local messages
        if (messageReceiver != null) {
            try {
                if (debugLogging) {
                    Log.d(ACTIVITY_ID, "Unregistering broadcast messages receiver...");
                }
                LocalBroadcasts.getInstance(this).unregisterReceiver(messageReceiver);
            } catch (Exception ex1) {
                ErrorLogger.error(ACTIVITY_ID, "Can't unregister receiver for local messages!", ex1);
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
            // The client is cleared so the connection is ended at most once.
            installReferrerClient = null;
        }


        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (debugLogging) {
            Log.i(ACTIVITY_ID, "{onKeyDown} keyCode=" + keyCode + " KeyEvent=" + event.toString());
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && processBackButton()) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // In the INIT state MENU opens the login view. The main view is reachable only while
            // waiting, or when ready and back is not locked. && binds tighter than ||, so
            // backLocked applies only to READY.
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
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
		if (debugLogging) {
			Log.d(ACTIVITY_ID, "[onPause]");
		}
        pageLoaded = false;

        // Cookies are removed only when the activity is really finishing. The sync pushes the
        // removal to storage before syncing stops.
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

        // Syncing is paused on every pause and restarted in onResume.
        cookieSyncManager.stopSync();
        if (isFinishing()) {
            try {
                if (debugLogging) {
                    Log.d(ACTIVITY_ID, "Unregistering broadcast messages receiver...");
                }
                // messageReceiver is nulled so that onDestroy skips its own unregister.
                LocalBroadcasts.getInstance(this).unregisterReceiver(messageReceiver);
                messageReceiver = null;
            } catch (Exception ex2) {
                ErrorLogger.error(ACTIVITY_ID, "Can't unregister receiver for local messages!", ex2);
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

        // Each resume re-reads settings that may have changed in a preferences screen, and applies
        // only the differences.
        int curFontSize = getFontSize();
        if (curFontSize != fontSize) {
            // Update font size
            fontSize = curFontSize;
            webView.getSettings().setDefaultFontSize(fontSize);
        }

        // Most of the app settings
        boolean cacheEnabledNow = defaultPreferences.getBoolean("cache_enabled", true);
        boolean newCacheClean = defaultPreferences.getBoolean("cache_clean", false);
        // The transition from enabled to disabled wipes the existing cache and switches loading to
        // no-cache. The reverse transition only restores default caching.
        if (cacheEnabled && !cacheEnabledNow) {
            try {
                webView.clearHistory();
                webView.clearFormData();
                webView.clearCache(checkPassed);
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            } catch (Exception ex3) {
                Log.d(ACTIVITY_ID, "***** [4] Exception occured: " + ex3.getMessage());
            }
        }
        if(!cacheEnabled && cacheEnabledNow) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }

        cacheEnabled = cacheEnabledNow;
        cacheClean = newCacheClean;
        aboutOnExit = defaultPreferences.getBoolean("about_on_exit", true);
        // hideAboutOnExit overrides the user preference.
        if (hideAboutOnExit) {
            aboutOnExit = false;
        }

        boolean showBrowserMenu = defaultPreferences.getBoolean("browser_menu", true);
		if (debugLogging) {
			Log.d(ACTIVITY_ID, "[onResume] newBrowserMenu = " + showBrowserMenu + " / prefBrowserMenu = " + browserButtonsVisible);
		}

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

		// This restores the layout if something hid it while the preference still says visible.
		if (browserButtonsLayout != null && browserButtonsVisible && browserButtonsLayout.getVisibility() == View.GONE ) {
			if (debugLogging) {
				Log.w(ACTIVITY_ID, "[onResume] Fixing browser buttons visibility!");
			}
			browserButtonsLayout.setVisibility(View.VISIBLE);
		}

		// Notification settings
        boolean newNotifyEnabled = defaultPreferences.getBoolean("notify", true);
        if (notifyEnabled != newNotifyEnabled) {
            notifyEnabled = newNotifyEnabled;
            if (debugLogging) {
                Log.w(ACTIVITY_ID, "[onResume] Requesting new push notification status...");
            }
            // Status code 1 subscribes and 2 unsubscribes, sent only when the preference actually
            // changed.
            getGameClient().requestStatus(
                    (notifyEnabled ? 1 : 2),
                    installReferrerValue);
        }

        boolean newSoundsEnabled = defaultPreferences.getBoolean("sounds", true);
        if (soundsEnabled != newSoundsEnabled) {
            soundsEnabled = newSoundsEnabled;
        }

        cookieSyncManager.startSync();
        onLoginStateChanged(false);

        try {
            // Stores the current time as "ar_alarmed" and resets "ar_index" to 0 in the
            // "AlarmReceiver" store each time the app is resumed.
            Calendar calendar = Calendar.getInstance();
            long alarmTime = calendar.getTimeInMillis();
            SharedPreferences arPrefs = getSharedPreferences("AlarmReceiver", Context.MODE_PRIVATE);
            SharedPreferences.Editor arPrefsEditor = arPrefs.edit();
            arPrefsEditor.putLong("ar_alarmed", alarmTime);
            arPrefsEditor.putInt("ar_index", 0);
            applySharedPreferences(arPrefsEditor);

        } catch (Exception ex1) {
			if (debugLogging) {
				Log.e(ACTIVITY_ID, "EXCEPTION: " + ex1.getMessage());
			}

			if (debugLogging) {
				Log.w(ACTIVITY_ID, "WARNING: Problem saving parameters!");
			}
        }

        // A client status of 0 is taken to mean it has never registered. A subscription is
        // requested then, but only if notifications are allowed.
        if (getGameClient().status == 0 &&
                notifyEnabled) {
			if (debugLogging) {
				Log.i(ACTIVITY_ID, "Subscribe for first time...");
			}
            getGameClient().requestStatus(1, installReferrerValue);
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
        // The advertising ID is requested on every start until adLoaded becomes true.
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
     * replace is ignored; every navigation goes through openBrowserUrl.
     */
    public void navigateTo(String url, boolean replace) {
        openBrowserUrl(url);
    }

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

	protected void setErrorMode(boolean isError) {
		// isLoading doubles as the error flag here. Entering error mode blanks the page and shows
		// the wait page.
		isLoading = isError;
		if (isError) {
			connectionLost = false;
			webView.clearView();
			loadWaitPage();
		}
		updateView();
	}

	public String getUserId() {
		String userId = gameUid;
		if (userId == null || userId.equals("")) {
			// A missing game user ID is reported as "0", never null or empty.
			userId = "0";
		}
		if (debugLogging) {
			Log.d(ACTIVITY_ID, "Game user ID: " + userId);
		}
		return userId;
	}

	public void startWaiting(int timeout) {
		// Only one wait loop may run. A repeated call keeps the original counter and timeout.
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
		// waitTask is first run one second later. waitCounter counts ticks against waitTimeout.
		handler.postDelayed(waitTask, 1000L);
	}

	protected void goBack() {
		if (debugLogging) {
			Log.d(ACTIVITY_ID, "[history] Processing go-back in browser...");
		}

		// Only real pages (not data: URLs or the start page) may go back in history
		boolean backAllowed = currentUrl.length() != 0 && !currentUrl.startsWith("data:") && !currentUrl.startsWith(channelId);
		// With one entry or fewer there is no previous page, so back falls through to the main
		// view instead of leaving the app.
		if (historyList.size() <= 1 || !backAllowed) {
			if (debugLogging) {
				Log.d(ACTIVITY_ID, "[history] Go-back not allowed!...");
			}
			showMainView();
			return;
		}

		int lastIndex = historyList.size();
		// historyList ends with the current page, so the previous page sits at size - 2. Both the
		// current and previous entries are removed because reopening prevUrl through
		// openBrowserUrl presumably appends it again. Example: [A, B, C] leaves [A], and C is
		// replaced by reloading B.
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

	public void stopWaiting() {
		if (debugLogging) {
			Log.i(ACTIVITY_ID, "Stop waitning");
		}
		if (waiting) {
			waiting = false;
			// waitingLayout must be non-null once waiting has started.
			waitingLayout.setVisibility(View.GONE);
		}
	}

	public void rateButtonClick(View view) {
		// The button label itself is the rating, so it must be a plain integer or parsing throws.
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
		// Ratings below 4 are recorded but never lead to the store review prompt.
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

	protected void showInfoDialog() {
		LinearLayout exitLayout = (LinearLayout) getLayoutInflater().inflate(LayoutRes.aboutMessage, null);

		// The dialog is created once and reused. The layout inflated on later calls is discarded,
		// because the first view stays attached.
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

		// The progress bar is hidden only if it is enabled and currently shown, so repeated calls
		// are harmless.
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

        // The fade-out runs only while the rate request is showing (loading true). loading is
        // cleared only when the animation ends, so updateView sees the final state.
        if ( !loading ) {
            return;
        }

        AnimatorSet aset = new AnimatorSet();

        // The layout fades to transparent while shrinking to 80% over 400 ms.
        aset.play(ObjectAnimator.ofFloat(rateRequestLayout, "alpha", 0f))
            .with(ObjectAnimator.ofFloat(rateRequestLayout, View.SCALE_X, 0.8f))
            .with(ObjectAnimator.ofFloat(rateRequestLayout, View.SCALE_Y, 0.8f));

        aset.setDuration(400L);
        aset.setInterpolator(new DecelerateInterpolator());
        aset.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                loading = false;
				updateView();
            }
        });
        aset.start();
    }

    public void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

} // ValsarexOnlineGameActivity
