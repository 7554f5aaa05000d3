package net.valsarex.onlinegame;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import logging.ErrorLogger;
import app.push.GameUtil;
import app.push.PushManager;
import app.push.PushRecord;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ValsarexOnlineGameActivity extends FragmentActivity
{
  protected static final String TAG = "WSK:OnlineGameActivity";
  protected static boolean debugMessages = false;

  protected boolean debugLogging = false;

  protected static int rateDelayMs = 5000;

  // Minimum period before a rate request
  protected static long cacheMaxAgeSeconds = 604800;

  // Activity states
  protected static final int STATE_INIT = 1;
  protected static final int STATE_GAME = 3;

  // Message codes used in handler
  protected static final int MSG_RATE_REQUEST = 400;

  protected int activityState = STATE_INIT;

  public SharedPreferences prefs;
  protected SharedPreferences defaultPreferences;
  public Handler handler;
  public WebView webView;
  protected RelativeLayout rootLayout;
  protected LinearLayout headerLayout;
  protected LinearLayout errorLayout;
  protected RelativeLayout headerLayout2;
  protected ImageButton backButton2;
  protected ImageButton forwardButton2;
  protected ImageButton centerButton;
  protected ImageButton homeButton;

  protected boolean loadingProgressEnabled;
  protected boolean loadingProgressShown;
  protected String loadingMessage;
  protected String baseUrl;
  protected String mainUrl;
  protected String moreGamesUrl;
  protected String cookieDomain;
  protected String versionName;
  protected String channelId;
  protected String campaign;
  protected String referrerUrl;
  protected String extraParam;
  protected boolean firstPageLoad = true;
  private boolean pageLoaded = false;
  protected int errorCount = 0;
  protected boolean isLoading = false;
  protected boolean connectionLost = false;
  protected boolean connectionRetry = false;
  protected String currentUrl = "";
  public boolean browserReady = false;
  public boolean closeEnabled = true;
  protected boolean autoRateEnabled;
  protected String extraParams = "";
  protected boolean notifyEnabled;
  protected int fontSize;
  protected boolean soundsEnabled;
  protected boolean gameStarted = false;
  protected boolean activityPaused = false;
  protected boolean activityDestroyed = false;
  public ArrayList pendingMessages = null;
  public boolean consentGiven = false;
  public PushRecord chromeClient = null;
  protected PushManager gameServiceHelper = null;
  protected String installReferrerValue = "";
  protected String appKey = "";
  protected boolean historyEnabled = false;
  protected boolean controlStartPageLoaded = false;
  protected boolean navigationLocked = false;
  protected boolean allUrlsAllowed = true;
  protected boolean fullscreen = false;
  protected int errorCount2 = 0;
  protected String guid = "";
  protected String advertisingId2 = "";
  protected boolean adShown = false;
  protected boolean rateRequestsAllowed = false;
  protected boolean encodeMoreGames = false;
  protected String gameUrl = "";
  protected String lastLoadedUrl = "";
  private Pattern urlPattern;
  protected long lastRateTime = 0;
  protected int rateRequestCount = 0;
  protected int rateRequestsLimit = defaultRateLimit;
  protected LinearLayout rateRequestLayout = null;
  protected boolean rateRequestShown = false;
  protected int rateId = 0;
  protected boolean rateEnabled = false;
  protected boolean rateActive = false;
  protected long firstRunTime = 0;
  protected boolean gameRulesRequired = false;
  protected boolean gameRulesAccepted = false;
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

    // rateEnabled stays set from scheduling until showRateRequest clears it, so a second moment in
    // that window is dropped instead of queueing another delayed message.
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

    // Both time checks compare against server time in seconds; with cacheMaxAgeSeconds at 604800
    // (7 days), a moment 3 days after first run is dropped. A zero timestamp means "never
    // recorded" and skips its check.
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

    // A limit of 0 turns rate requests off entirely, since the count can never be below it.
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

    // lastLoadedUrl is matched as a log of handled IDs in the form "[id]"; for ID 7 the text "[7]"
    // anywhere in it blocks the moment. The check is a plain substring match.
    if( lastLoadedUrl.contains( "[" + mode + "]" ) )
    {
      if( debugLogging )
      {
        Log.w( TAG, "[rate] {processRateMoment} IGNORED: Rate ID event already processed!" );
        if( debugMessages )
          showToast( "RATE IGNORED: Rate ID (" + mode + ") event already processed! Log: " + lastLoadedUrl );
      }
      return;
    }

    // rateId and rateEnabled are set even if the current page cannot show the request now. The
    // request then stays pending and blocks later moments until something else shows or clears it.
    rateId = mode;
    rateEnabled = true;
    if( canShowRateRequest( currentUrl ) )
    {
      // The request is posted through the handler rather than shown directly, giving a delay of
      // rateDelayMs (5000 ms by default) before MSG_RATE_REQUEST is handled.
      handler.sendEmptyMessageDelayed( MSG_RATE_REQUEST, rateDelayMs );
    }
  }

  public void processUrlCheckForRating( String url )
  {
    if( debugLogging )
      Log.w( TAG, "{processUrlCheckForRating} [rate] rateRequestPage=" + rateActive );

    if( rateRequestsAllowed && rateActive && ( urlPattern != null ) )
    {
      try
      {
        if( debugLogging )
          Log.i( TAG, "{processUrlCheckForRating} [rate] Checking vote pattern..." );
        Matcher matcher = urlPattern.matcher( url );
        if( matcher.find() )
        {
          if( debugLogging )
            Log.w( TAG, "[rate] Rate vote detected!" );

          // Cleared before the value is checked, so one matching URL ends the rate page even when
          // the vote is out of range or unparsable.
          rateActive = false;
          String value = matcher.group( 1 );
          int result = Integer.parseInt( value );
          // Votes 4 and 5 open the store listing for this package and count as positive, 0 counts
          // as "later", and 1 to 3 count as negative. Values outside 0..5 are logged and reported
          // to no handler.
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

    // Any URL outside gameUrl while the rate page is active is taken as leaving it and reported as
    // "ignore" with vote 0. This runs after the match above, so a vote URL has already cleared
    // rateActive and is not also reported as ignored.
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
   * Negative limits are clamped to 0, and the value is saved only when it changes, so repeating
   * the same limit does no write.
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

  public int getFontSize()
  {
    // Font size is saved as a string preference; a missing or non-numeric value falls back to 16.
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
   * The cached value is reused only when it is non-empty, so a missing "GUID" preference is read
   * again on every call.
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
   * Built on first use and reused afterwards; the debug flag and the push strings are copied in
   * once, so later changes to debugLogging do not reach it.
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
      gameServiceHelper.start2();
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
        showErrorView();
      }
      else
      {
        setErrorMode( true );
        openBrowserUrl( moreGamesUrl );
        showErrorView();
        onLoginStateChanged( true );
      }
    }
  }

  public void mainMenuPlayClick( View view )
  {
    if( debugLogging )
      Log.i( TAG, "Menu button: Main" );

    if( !checkGameRules() )
      return;

    activityDestroyed = true;

    prepareLinks();
    // An internal page already loaded is kept and just shown; otherwise the main URL is loaded as
    // a fresh first page.
    if( ( webView != null ) && ( currentUrl.length() > 0 ) && checkInternalUrlAt( currentUrl, "{mainMenuPlayClick}" ) )
    {
      showErrorView();
    }
    else
    {
      setErrorMode( true );
      firstPageLoad = true;
      navigateTo( mainUrl, true );
      showErrorView();
    }
  }

  public void mainMenuPreferencesClick( View view )
  {
    if( debugLogging )
      Log.i( TAG, "Menu button: Preferences" );
    Intent intent = new Intent( this, Preferences.class );
    startActivityForResult( intent, 100 );
  }

  public void mainMenuShareClick( View view )
  {
    if( debugLogging )
      Log.i( TAG, "Menu button: Share" );

    prepareLinks();
    String url = getStringOrDefault( StringIds.shareLink, "" );

    // Share parameters are added only when the shareWithParams string is "1". The OM variant only
    // renames the keys; parameters are joined with "&" in the order channel, extra, url, and "?"
    // is added only when at least one was written.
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

      if( !extraParam.equals( "" ) )
      {
        if( urlParams.length() > 0 )
          urlParams.append( "&" );
        urlParams.append( "extra" );
        urlParams.append( "=" );
        urlParams.append( extraParam );
      }

      // Only the referrer value is URL-encoded; the channel and extra values are appended as they
      // are.
      if( !referrerUrl.equals( "" ) && !referrerUrl.contains( "gameportal.example" ) )
      {
        if( urlParams.length() > 0 )
          urlParams.append( "&" );
        // If encoding fails, the key and "=" may already be appended, which leaves an empty value
        // in the shared link.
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
   * The call returns at once when the lost flag is unchanged, so a new retry value alone is not
   * stored. Losing the connection also ends any loading state.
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
    if( campaign == null )
      return "";
    return campaign;
  }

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

  protected void openBrowserUrl(String url)
  {
    if( debugLogging )
      Log.d( TAG, "[BrowserOpenUrl] Url: " + url );

    // When offline, no URL is loaded and currentUrl keeps its old value; only the connection state
    // changes.
    if( !GameUtil.isOnline( this ) )
    {
      if( debugLogging )
        Log.d( TAG, "[BrowserOpenUrl] No network connectoin!" );
      setConnectionState( true, false );
      return;
    }

    if( encodeMoreGames )
    {
      if( debugLogging )
        Log.d( TAG, "[BrowserOpenUrl] Check using HTTPS URL..." );
      url = toHttpsUrl( url );
    }

    // Same leave-the-rate-page rule as processUrlCheckForRating, applied before navigation so
    // links opened from code are also counted.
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
   * Two paths: with a gameUrl the WebView goes to that page and the vote is read later from URLs,
   * otherwise the built-in layout is animated in.
   */
  protected void showRateRequest()
  {
    rateEnabled = false;

    if( gameUrl.length() > 0 )
    {
      if( debugLogging )
        Log.e( TAG, "[rate] {showRateRequest} Redirect to rate page: " + gameUrl );
      // rateActive is set after the load call, so the ignore check inside openBrowserUrl does not
      // fire for this same navigation.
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

    // Alpha and scale are reset before the view is made visible, so the layout fades and grows
    // from 80% to full size over 400 ms instead of flashing at full size first.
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

  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent intent )
  {
    super.onActivityResult( requestCode, resultCode, intent );

    if( debugLogging )
      Log.i( TAG, "Activity result for: " + requestCode + " result=" + resultCode );

    // Code 101 is the WebView file chooser. Each pending callback is answered once and then
    // cleared, since the WebView expects a single reply per request; a cancel or missing data is
    // sent as null or an empty array.
    if( requestCode == 101 )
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
      if( mFilePathCallback != null )
      {
        if( debugLogging )
          Log.i( TAG, "File chooser with {mFilePathCallback}" );

        Uri result = ( ( intent == null || resultCode != RESULT_OK ) ? null : intent.getData() );
        if( debugLogging )
          Log.i( TAG, "Result: " + result );

        // Check for null
        if( result == null )
          mFilePathCallback.onReceiveValue( new Uri[]
            {} );
        else
          mFilePathCallback.onReceiveValue( new Uri[]
            { result } );
        mFilePathCallback = null;
      }
      return;
    }

    // Request 100 is the Preferences screen, and its result code selects the action: 100 clears
    // the cache, 200 rebuilds the views, and 110 requests account deletion.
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
      // Service-mode result 301 turns on debug logging for this activity only, and it is not saved
      // to preferences.
      if( resultCode == 301 )
      {
        if( debugLogging )
          Log.i( TAG, "Enabling debug..." );
        showToast( "Debug is enabled!" );
        debugLogging = true;
      }
      else if( resultCode == 302 )
      {
        // Result 302 reloads the default preferences and forces notifications on before
        // subscribing to the "TEST" tag.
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
}
