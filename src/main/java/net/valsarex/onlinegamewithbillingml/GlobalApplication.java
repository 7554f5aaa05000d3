/*
 * Runs once at process start to set up error logging and attribution trackers, keeping their
 * settings in static fields that other code reads through isAdjustEnabled, isMyTrackerEnabled,
 * trackerHelper and myTracker. onCreate first initialises ErrorLogger, then kills the process and
 * stops if resources or assets are unavailable. Otherwise it reads each tracker's key from string
 * resources and starts Adjust and MyTracker only when their keys are set, while trackerHelper is
 * created on every normal start. Adjust attribution changes are rebroadcast as a local
 * "ADJUST_ATTRIBUTION" intent.
 */
package net.valsarex.onlinegamewithbillingml;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import logging.ErrorLogger;
import app.tracking.StringKeys;
import app.tracking.ReportSink;
import app.tracking.TrackerFacade;
import app.tracking.AppsFlyerHelper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;

/**
 * Application entry point 
 * 
 */
public class GlobalApplication extends Application {

	/**
	 * Empty until onCreate reads the resource; empty means Adjust is off.
	 */
	private static String adjustToken = "";
	private static String adjustEnvironment = "";
	public static AppsFlyerHelper trackerHelper;
	
	private boolean loggingEnabled = Boolean.FALSE;
	

	/**
	 * Is Adjust integration allowed
	 */
	public static boolean isAdjustEnabled() {
		// Only the token decides; the environment string plays no part.
		if (adjustToken.equals("")) {
			return Boolean.FALSE;
		} else {
			return Boolean.TRUE;
		}
	}

	/*
	 * MyTracker section 
	 */
	private static String myTrackerKey = "";
	private static boolean myTrackerEnabled = Boolean.FALSE;
	public static TrackerFacade myTracker = new TrackerFacade();
	private static int myTrackerSessionTimeout = 10;
	
	public static boolean isMyTrackerEnabled() {
		// Both a non-empty key and the "1" flag read from resources are required.
		if (myTrackerKey.equals("") || !myTrackerEnabled) {
			return Boolean.FALSE;
		} else {
			return Boolean.TRUE;
		}
	}

	/**
	 * Returns true and kills the process when resources or assets are null or checking them
	 * throws, since the flag starts true and is cleared only after both are found.
	 */
	private boolean checkAppReplacingState() {
		boolean appIsReplacing = Boolean.TRUE;
		
		try {
			if (getResources() == null) {
				if (loggingEnabled) Log.w("WSK:GlobalApplication", "App is replacing!..");								
			} else {
				if (getAssets() == null) {
					if (loggingEnabled) Log.w("WSK:GlobalApplication", "App is replacing!..");					
				} else {
					appIsReplacing = Boolean.FALSE;			
				}
			}
		} catch (Exception e) {
			ErrorLogger.logError("WSK:GlobalApplication", "Problem checking app replacing state {checkAppReplacingState}!", e);
		}
		
		if (appIsReplacing) {
			if (loggingEnabled) Log.w("WSK:GlobalApplication", "Killing app!..");
			android.os.Process.killProcess(android.os.Process.myPid());			
		}
		
		return appIsReplacing;
	}
	
	public void onCreate() {
		super.onCreate();

		// Prepare logging if needed
		ErrorLogger.init(getBaseContext());
		// Read after init so the flag reflects ErrorLogger's settings; every later debug log in
		// this class depends on it.
		loggingEnabled = ErrorLogger.isLoggingEnabled();

		if (loggingEnabled) Log.d("WSK:GlobalApplication", "[onCreate]");
		
		// Sanity check
		if (checkAppReplacingState()) {
			return;
		}
		
		// Adjust section
		try {
			// If a lookup throws, the token keeps its previous value, empty at first start, and
			// Adjust setup is skipped below.
			adjustToken = getString(StringKeys.adjustToken);
			// Resource value "1" selects sandbox; any other value, including empty, selects
			// production.
			adjustEnvironment = 
					getString(StringKeys.adjustEnvironment).equals("1")
						? "sandbox" 
						: "production";
			
			if (loggingEnabled) Log.d("WSK:GlobalApplication", "Adjust parameters: token=" + adjustToken
					+ " enviroment=" + adjustEnvironment);
		} catch (Exception e) {
			ErrorLogger.logError("WSK:GlobalApplication", "Problem getting resources for Adjust in {onCreate}!", e);
		}		
		
		if ( !isAdjustEnabled() ) {
			if (loggingEnabled) Log.w("WSK:GlobalApplication", "Adjust not allowed for this SDK version! Ignoring Adjust setup...");						
		} else {
			// Setup Adjust
			AdjustConfig config = new AdjustConfig(this, adjustToken, adjustEnvironment, true);
			if (loggingEnabled) {
				config.setLogLevel(LogLevel.VERBOSE);
			} else {
				config.setLogLevel(LogLevel.SUPRESS);				
			}
			config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
				@Override
				public void onAttributionChanged(AdjustAttribution attribution) {
					if (loggingEnabled) Log.d("WSK:GlobalApplication", "[onAttributionChanged] Attribution data: " + attribution.toString());						
					
					// Send event information
			        Intent intent = new Intent("ADJUST_ATTRIBUTION");
			        // + Prepare extra parameters
			        intent.putExtra("trackerToken", attribution.trackerToken == null ? "{NULL}" : attribution.trackerToken);
			        intent.putExtra("trackerName", attribution.trackerName == null ? "{NULL}" : attribution.trackerName);
			        intent.putExtra("network", attribution.network == null ? "{NULL}" : attribution.network);
			        intent.putExtra("campaign", attribution.campaign == null ? "{NULL}" : attribution.campaign);
			        intent.putExtra("adgroup", attribution.adgroup == null ? "{NULL}" : attribution.adgroup);
			        intent.putExtra("creative", attribution.creative == null ? "{NULL}" : attribution.creative);
			        intent.putExtra("clickLabel", attribution.clickLabel == null ? "{NULL}" : attribution.clickLabel);
			        
			        // Local broadcast, so only receivers registered in this process get it.
			        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
				}
			});

			try {
				Adjust.onCreate(config);
			} catch (Exception e) {
				ErrorLogger.logError("WSK:GlobalApplication", "Problem preparing Adjust in {onCreate}!", e);
			}
		}        

		// MyTracker section
		trackerHelper = new AppsFlyerHelper(loggingEnabled);
		// Not inside a try, unlike the sections around it, so an exception here ends onCreate
		// before MyTracker is set up.
		trackerHelper.init(getString(StringKeys.trackerHelperKey), this);

		try {
			myTrackerKey = getString(StringKeys.myTrackerKey);
			myTrackerEnabled = getString(StringKeys.myTrackerEnabled).equals("1");
			
			if (loggingEnabled) Log.d("WSK:GlobalApplication", "MyTracker parameters: key=" + myTrackerKey
					+ " enabled=" + myTrackerEnabled);								

			if (loggingEnabled) Log.d("WSK:GlobalApplication", "MyTracker allowed to use: " + isMyTrackerEnabled());
		} catch (Exception e) {
			ErrorLogger.logError("WSK:GlobalApplication", "Problem getting resources for MyTRacker in {onCreate}!", e);
		}
		
		if (isMyTrackerEnabled()) {
			// Prepare MyTracker interface for rest of app
			if (loggingEnabled) Log.d("WSK:GlobalApplication", "[ML][MyTracker] Initializing MyTracker...");
			try {
				// Sink settings are applied before trackInstall so they are in place when the
				// install is tracked.
				ReportSink config = myTracker.createReportSink();
				config.reportName("RU");
				config.reportFlag(false);
				config.reportCount(myTrackerSessionTimeout);

				myTracker.setDebugMode(loggingEnabled);
				myTracker.trackInstall(myTrackerKey, this);
			} catch (Exception e) {
				ErrorLogger.logError("WSK:GlobalApplication", "Problem initializing MyTracker in {onCreate}!", e);				
			}
		}
	}
}
