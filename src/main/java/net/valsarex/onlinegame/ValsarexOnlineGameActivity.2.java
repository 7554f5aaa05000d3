package net.valsarex.onlinegame;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import logging.ErrorLogger;
import app.push.GameUtil;
import app.push.PushRecord;

public abstract class ValsarexOnlineGameActivity extends FragmentActivity {
	//****************************************************
	// Fields
	//****************************************************
	/*IO:* Test mode: the refresh button starts a test rate event */
    protected static boolean debugMessages;
    protected ImageButton reloadButton;
    protected CookieSyncManager cookieSyncManager;
    protected CookieManager cookieManager;
    protected ImageButton resumeButton;
    protected ImageButton refreshButton;
    protected String pendingUrl;
    protected String pendingData;
    public WebView webView;
    public WebSettings webSettings;
    public SharedPreferences prefs;
    public Handler handler;
    protected String gameSession;
    protected String gameLogin;
    protected String gameUid;
    protected String extraParam;
    protected String referrerUrl;
    protected String packageName;
    protected int appVersion;
    private Dialog exitDialog;
    protected boolean initialized;
    protected int errorCode;
    protected String mainUrl;
    protected String moreGamesUrl;
    protected String supportUrl;
    protected String newsUrl;
    protected RelativeLayout mainLayout;
    protected String loadingMessage;
    protected RelativeLayout browserLayout;
    protected LinearLayout headerLayout;
    protected String cookieStorageKey;
    protected LinearLayout errorLayout;
    protected LinearLayout browserContainer;
    protected LinearLayout bottomLayout;
    protected LinearLayout contentLayout;
    protected LinearLayout footerLayout;
    protected LinearLayout topLayout;
    protected String[] extraLinks;
    protected LinearLayout errorWaitLayout;
    protected RelativeLayout rootLayout;
    protected ImageButton homeButton;
    /*IO:* Current screen: 1 - main, 2 - login, 3 - browser */
    protected int activityState = 1;
    private boolean landscape = false;
    private boolean backLocked = false;
    private boolean resumed = false;
    protected int clickCount = 0;
    protected boolean autoLogin = true;
    protected boolean isLoading = false;
    protected boolean adLoaded = false;
    protected boolean connectionRetry = false;
    protected String currentUrl = "";
    protected String baseUrl2 = "";
    public boolean browserActive = false;
    public boolean closeEnabled = true;
    protected String sessionCookieKey = "game_session";
    protected String loginCookieKey = "game_login";
    protected String uidCookieKey = "game_uid";
    protected String referrerCode = "";
    protected String installReferrer = "";
    protected String campaignName = "";
    /*IO:* Debug enabled mode */
    protected boolean debugLogging = false;
    public boolean preloadEnabled = false;
    protected boolean rateShown = false;
    public ArrayList pendingItems = null;
    protected String lastMessage = "";
    protected boolean firstRun = false;
    protected boolean rateEnabled = false;
    protected int launchCount = 0;
    protected String advertisingId2 = "";
    protected boolean menuVisible = false;
    protected boolean fullScreen = false;
    protected boolean hideFirstRunButtons = false;
    protected Button moreGamesButton = null;
    protected Button settingsButton = null;
    protected boolean dialogVisible = false;
    protected boolean encodeMoreGames = false;
    protected boolean rateRequestsAllowed = false;
    protected LinearLayout rateRequestLayout = null;
    protected boolean loading = false;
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
			// Only a slash that is the first slash and the last character is removed. "a.com/x/"
			// keeps its slashes and then fails the character check.
			if (host.length() > 1 && host.indexOf('/') == host.length() - 1)
				host = host.substring(0, host.length() - 1);
		}
		catch (Exception e) {
            Log.d("WSK:OnlineGameActivity", "***** [3] Exception occured: " + e.getMessage());
		}
		//Fall back to the default host if this does not look like a domain
		if (!(host.contains(".") && host.matches("[^\\.]+?\\.[^\\.]+.*") && host.matches("[\\w\\d\\.]+")))
			host = getString(StringIds.default_host);
		// The result is either null (for null input) or a string of word characters and dots with
		// at least one dot. Anything else falls back to the default host string.
		return host;
	}

    /*IO:* Request to delete account */
	private void requestAccountDeletion() {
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
                                // The link is built from the site URL with a plain "?" appended,
                                // so the site URL string must not already hold a query.
                                String link = getString(StringIds.site_url) + "accountdeletion/";
                                link += "?";
                                link += "device=android&package=" + packageName;
                                link += "&version=" + appVersion;
                                // The user id is appended without URL encoding.
                                link += "&user=" + getUserId();

                                if (debugLogging)
                                    Log.i("WSK:OnlineGameActivity", "Link: " + link);

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                startActivity(intent);
                            } catch (Exception e) {
                                Log.d("WSK:OnlineGameActivity", "***** [18] Exception occurred: " + e.getMessage());
                            }
                        }
                    });
			// Cancel does nothing. The browser opens only after an explicit confirm.
			builder.create().show();
		}
		catch (Exception e) {
            Log.d("WSK:OnlineGameActivity", "***** [17] Exception \toccurred: " + e.getMessage());
		}
	}

    /*IO:* Perform badly arranged strings URL encoding */
	private String urlEncode(String text) {
		String result = "";
		try {
			// URLEncoder throws on null text. This returns "" for it, so callers get "" instead of
			// the word "null" for unset fields.
			result = URLEncoder.encode(text, "UTF-8");
		}
		catch (Exception e) {
			//Silent error
		}
		return result;
	}

	/*IO:* Handle incoming messages from parent */
	protected void selfHandleMessage(Message msg) {
		if (debugLogging)
            Log.d("WSK:OnlineGameActivity", "{SelfHandleMessage} Message received!...");
	}

	/*IO:* Whether the extra browser button is shown */
	protected boolean isExtraButtonVisible() {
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
		// The view must be an ImageButton whose tag is a String. A missing tag throws on the
		// equals calls below.
		String tag = (String) ((ImageButton) view).getTag();
		if (debugLogging)
            Log.i("WSK:OnlineGameActivity", "Browser button: #" + tag);
		
		//Process buttons on non full game screens
		if (tag.equals("1") || tag.equals("2") || tag.equals("3")) {
			// Tags 1 to 3 are gated by the game rules check. Tags 4 and 5 skip it.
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
				showToastResource2(StringIds.not_ready_message);
				return;
			}
			//Open main page of game:
			String link = loadingMessage.contains("$") ? String.format(loadingMessage, gameUid) : loadingMessage;
			openBrowserUrl(link);
		}
		
		//Resume game
		if (tag.equals("3")) {
			//Back to start if not at start
			if (preloadEnabled && !hasStoredReferrer()) {
				showToastResource2(StringIds.not_ready_message);
				return;
			}
			onResumeGame();
		}
		
		//Refresh
		if (tag.equals("4")) {
			//Rate request test!
			if (rateRequestsAllowed && debugMessages) {
                Log.i("WSK:OnlineGameActivity", "[rate] Starting TEST rate event!");
				
				//Process selected rate type
				int type = new Random().nextInt(9) + 1;
				processRateMoment(type);
				
				// In test mode the refresh is replaced by the rate event, so no page reload
				// happens.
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
				// With no network the page is not requested. Only the connection error state is
				// set.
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
		setBrowserLoading(true);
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
		// Uses "&" when the site URL already has a query and "?" otherwise, unlike the deletion
		// link above.
		link += (link.indexOf("?") >= 0 ? "&" : "?");
		link += "device=android&package=" + packageName;
		link += "&version=" + appVersion;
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
		if (exitDialog != null)
			exitDialog.dismiss();
		//Close application
		if (!handleExit())
			finish();
	}

	/*IO:* Rate request - later */
	public void ButtonRateLaterClick(View view) {
		if (debugLogging)
            Log.i("WSK:OnlineGameActivity", "[rate] {ButtonRateLaterClick}");
		// The first argument is the rate value sent with each outcome: 0 later, 1 negative, 5
		// positive.
		reportRate(0, "later");
		hideRateRequest();
	}

	/*IO:* Rate request - negative */
	public void ButtonRateNegativeClick(View view) {
		if (debugLogging)
            Log.i("WSK:OnlineGameActivity", "[rate] {ButtonRateNegativeClick}");
		reportRate(1, "negative");
		hideRateRequest();
	}

	/*IO:* Rate request - positive: open this app in the market */
	public void ButtonRatePositiveClick(View view) {
		if (debugLogging)
            Log.i("WSK:OnlineGameActivity", "[rate] {ButtonRatePositiveClick}");
		// The market is opened before the rate is reported and the request hidden. A failing
		// market start with no fallback activity throws before the report.
		openMarketApp(getPackageName());
		reportRate(5, "positive");
		hideRateRequest();
	}

	//***************************************************
	// Additional features
	//***************************************************
	/*IO:* Show login non-standard view (login screen) */
	protected void showLoginView(boolean showLoading) {
		activityState = 2;
		updateView();
	}

    /*IO:* Show browser screen (or its error state) */
	protected void showErrorView() {
		activityState = 3;
		updateView();
	}

    /*IO:* Prepare code executes on create event */
	public void prepareOnCreate() {
		if (debugLogging)
			Log.i("WSK:OnlineGameActivity", "onCreate prepare before start...");
	}

	/*IO:* Open market page of the app from the record */
	public void openAppPage(PushRecord record) {
		// The record's second field is used as the target package name.
		String packageName = record.second;
		if (debugLogging)
			Log.i("WSK:OnlineGameActivity", "Open app link for: " + packageName);
		//Prepare formated referrer code
		String linkRef = "utm_source=" + urlEncode(extraParam);
		linkRef += "&utm_medium=app";
		linkRef += "&utm_term=" + urlEncode(referrerUrl);
		linkRef += "&utm_campagin=" + urlEncode(getChannel());
		// The whole referrer query is encoded once more so it fits as a single "referrer"
		// parameter value. Its parts were already encoded one by one.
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

	protected void showMainView() {
		activityState = 1;
		backLocked = false;
		updateView();
	}

	/*IO:* Protected method to open app URL for the current market */
	protected void openMarketApp(String packageName) {
		// A null or empty package opens nothing.
		if (packageName == null || packageName.length() == 0)
			return;
		if (debugLogging)
			Log.i("WSK:OnlineGameActivity", "Open app link for: " + packageName);
		//Prepare formated referrer code
		String linkRef = "utm_source=" + urlEncode(extraParam);
		linkRef += "&utm_medium=app";
		linkRef += "&utm_term=" + urlEncode(referrerUrl);
		linkRef += "&utm_campagin=" + urlEncode(getChannel());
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
		ImageButton button = (ImageButton) findViewById(resId);
		if (button == null)
			return;
		// The layout params must be margin params, or the cast throws.
		ViewGroup.MarginLayoutParams prams = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
		// In landscape the spacing goes above and below each button, and in portrait to its left
		// and right.
		if (landscape)
			prams.setMargins(0, margin, 0, margin);
		else
			prams.setMargins(margin, 0, margin, 0);
		
		button.setLayoutParams(prams);
	}

	/*IO:* Schedule new delayed task */
	protected void scheduleDelayedTask() {
		// Posts the start page task after 500 ms. The handler must be set before this is called.
		handler.postDelayed(startPageTask, 500);
	}

	//***************************************************
	// UI code
	//***************************************************
	/*IO:* Hide some buttons in the first use */
	protected void updateActionButtons() {
		//Activate hiding
		if (hideFirstRunButtons && firstRun) {
			// Both buttons must already be bound, since they default to null.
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
		if (debugLogging)
			Log.i("WSK:OnlineGameActivity", "[UpdateView] Current view: " + activityState);
		//Change title according to current view. It protect view against overlapping
		setTitle(getDefaultTitle());

		updateProgressIndicator();

		//Loading: hide everything but the loading layout
		if (loading) {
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
			case 2:
				browserLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.GONE);

				LinearLayout linksLayout = (LinearLayout) findViewById(ViewIds.login_links_layout);

				// Precedence: the analytics flag hides all hint texts, then a zero click count
				// shows title and hint, and otherwise only the status is shown.
				if (analyticsEnabled) {
					((TextView) findViewById(ViewIds.login_status_text)).setVisibility(View.GONE);
					((TextView) findViewById(ViewIds.login_title_text)).setVisibility(View.GONE);
					((TextView) findViewById(ViewIds.login_hint_text)).setVisibility(View.GONE);
					linksLayout.setVisibility(View.GONE);
				}
				else if (clickCount == 0) {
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
				// While back is locked, the extra button text follows the orientation and a close
				// button is added.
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
			case 3:
				if (debugLogging)
					Log.i("WSK:OnlineGameActivity", "[UpdateView] Browser view >>>");
					
				bottomLayout.setVisibility(View.GONE);
				//Show errors, the wait panel or the browser interface
				if (adLoaded) {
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
				// At 320 px or less the margins are left untouched. Above 320 the margin is 8, and
				// above 400 it is 10.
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
				if (btn != null)
					btn.setVisibility((dialogVisible = isExtraButtonVisible()) ? View.VISIBLE : View.GONE);
				break;

			//Basic main view
			case 1:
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
		if (debugLogging)
			Log.d("WSK:OnlineGameActivity", "{ValsarexOnlineGameActivity.prepareGameParams}");
		// Missing values load as "", never null.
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
		// channelId is always present. extra is added only when it is non-empty. Neither value is
		// URL encoded.
		url.append(getGameLinkChannel());
			
		if (extraParam != null && !extraParam.equals("")) {
			url.append("&extra=");
			url.append(extraParam);
		}
		
		mainUrl = url.toString();
		if (debugLogging)
			Log.i("WSK:OnlineGameActivity", "[PrepareMainUrl] mainUrl=" + mainUrl);
	}

	public void prepareMoreGamesUrl() {
		// A null referrer reaches sanitizeHost as null, and urlEncode then turns that into "".
		String referrer = urlEncode(sanitizeHost(referrerUrl));
		String postUrl = "";
		
		// The format string takes four arguments in order: channel, extra param, encoded referrer,
		// and an always-empty post URL.
		moreGamesUrl = String.format(getString(StringIds.more_games_url), getChannel(), extraParam, referrer, postUrl);
		// Chooses "&" or "?" depending on whether the formatted URL already has a query.
		moreGamesUrl += (moreGamesUrl.indexOf("?") >= 0 ? "&" : "?");
		moreGamesUrl += "device=android&package=" + packageName;
		moreGamesUrl += "&version=" + appVersion;
		moreGamesUrl += "&uid=" + getUserId();
		
		String country = "";
		// Reads the country from the system locale, not the app's resources. It is "" when the
		// locale is null.
		Locale locale = Resources.getSystem().getConfiguration().locale;
		if (locale != null) {
			country = locale.getCountry().toUpperCase();
		}
		
		moreGamesUrl += "&country=" + country;
		
		//Link encoding
		if (encodeMoreGames)
			moreGamesUrl = toHttpsUrl(moreGamesUrl);
		
		if (debugLogging)
			Log.i("WSK:OnlineGameActivity", "[PrepareMoreGamesUrl] moreGamesUrl=" + moreGamesUrl);
	}

	protected void onAfterCreate() {
		//Override in subclass
	}

    /*IO:* Main image was clicked: 5 taps in portrait, 5 in landscape, 5 in portrait open the service screen */
	public void MainImageClick(View view) {
		//Reset count
	 	if (activityState == 2 && tapCount == 5 && !landscape)
	 		tapCount = 0;
	 	// When a phase is complete but the next tap comes in the same orientation, the count
	 	// resets to 0, so the sequence has to start over.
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
		
		// The service screen opens at 15 taps and only on screen 2. The count is not reset, so
		// later taps on screen 2 keep opening it.
		if (tapCount >= 15 && activityState == 2)
			openServiceActivity();
	}

    public String formatCampaign(String campaignId) {
		return campaignId;
	}

    protected void setAdvertisingId(String id) {
		if (debugLogging) {
            Log.d("WSK:OnlineGameActivity", "Processing Advertising ID: " + id);
		}
		advertisingId2 = id;
	}
}
