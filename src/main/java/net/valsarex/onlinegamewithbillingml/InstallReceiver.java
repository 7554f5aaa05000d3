/*
 * Receives an install referrer broadcast, hands it to Adjust's own receiver, then parses the
 * referrer's utm parameters and rebroadcasts them locally as an "INSTALL_RECEIVER" intent. The raw
 * referrer is URL-decoded, stripped of tabs and line breaks, split into key=value pairs, and five
 * utm keys are mapped to channel, extra, friend, url and source extras. Referrers marked with
 * appbrain replace these with a configured channel and an "appbrain" flag. Without a "referrer"
 * extra nothing is broadcast.
 */
package net.valsarex.onlinegamewithbillingml;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import logging.ErrorLogger;
import app.tracking.StringKeys;

import com.adjust.sdk.AdjustReferrerReceiver;

import java.net.URLDecoder;

public class InstallReceiver extends BroadcastReceiver {
	/**
	 * Keeps its default until ErrorLogger is read in onReceive, so logging before that point is
	 * off.
	 */
	protected boolean loggingEnabled = Boolean.FALSE;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (loggingEnabled) Log.w("WSK:InstallReceiver", "[ML] {onReceive} WARNING: This method is obsolete!!!");
		 
		// Prepare logging if needed
		ErrorLogger.init(context);
		loggingEnabled = ErrorLogger.isLoggingEnabled();

		if (loggingEnabled) {
			Log.d("WSK:InstallReceiver", "[ML] {onReceive} Intent: " + intent.getPackage() + " / " + intent.getDataString());
		}
		
		if (loggingEnabled) Log.d("WSK:InstallReceiver", "[ML] {onReceive} Calling: AdjustReferrerReceiver()");	
		// Adjust receives the untouched intent before any parsing here.
		new AdjustReferrerReceiver().onReceive(context, intent);
		
		// utm referrer info extractor
		Intent resultIntent = new Intent("INSTALL_RECEIVER");
		
		// Load and store raw referrer info 
		if (!intent.hasExtra("referrer")) {
			if (loggingEnabled) Log.w("WSK:InstallReceiver", "[ML] {onReceive} WARNING: Extra (referrer) not exists!");
			// Returns before the broadcast, so listeners get no intent at all in this case.
			return;
		} else {
			String referrer = intent.getStringExtra("referrer");
			// Decoded once, then tabs and line breaks stripped; a null extra becomes an empty
			// string. A referrer that can't be decoded (a "%" without two hex digits) is taken as sent.
			try {
				referrer = referrer == null ? "" : URLDecoder.decode(referrer);
			} catch (IllegalArgumentException e) {
				// kept as it came
			}
			referrer = referrer.replaceAll("[\\r\\n\\t]", "");
			resultIntent.putExtra("referrer", referrer);
			
			if (loggingEnabled) Log.d("WSK:InstallReceiver", "Referrer=" + referrer);
			
			// Prepare referrer info to return
			String referrerChannel = null;
			String referrerSource = null;
			String referrerExtra = null;
			String referrerUrl = null;
			String referrerFriend = null;
			
			boolean appbrainChannel = Boolean.FALSE;
			
			// Parse received referrer string
			String[] referrerKv = referrer.split("&");
			String kv[];
			for (String keyValue : referrerKv) {
				// The value is the text between the first and second "=": "utm_term=a=b" yields
				// "a", and "utm_source" or "utm_source=" yields "". A later duplicate key
				// overwrites an earlier one.
				kv = keyValue.split("=");
				if (kv == null || kv.length == 0) continue;
				String key = kv[0];
				String value = kv.length == 1 ? "" : kv[1];
				if (key.equals("utm_campaign")) { 
					if (loggingEnabled) Log.d("WSK:InstallReceiver", ">>> referrer_channel=" + value);
					referrerChannel = value;
				}
				if (key.equals("utm_source")) { 
					if (loggingEnabled) Log.d("WSK:InstallReceiver", ">>> referrer_extra=" + value);
					referrerExtra = value;
				}
				if (key.equals("utm_content")) {
					if (loggingEnabled) Log.d("WSK:InstallReceiver", ">>> referrer_friend=" + value);
					referrerFriend = value;
				}
				if (key.equals("utm_term")) {
					if (loggingEnabled) Log.d("WSK:InstallReceiver", ">>> referrer_url=" + value);
					referrerUrl = value;
				}
				if (key.equals("utm_medium")) {
					if (loggingEnabled) Log.d("WSK:InstallReceiver", ">>> referrer_source=" + value);
					referrerSource = value;
				}
			}
			
			if ( (referrerChannel != null) && (referrerChannel.contains("appbrain")) ) {
				appbrainChannel = Boolean.TRUE;
				if (loggingEnabled) Log.d("WSK:InstallReceiver", "(!) Appbrain channel!");				
			}
			// Either field containing "appbrain" switches to appbrain mode: channel becomes the
			// appbrainChannel resource, or "216" when that is empty, and the other four values are
			// dropped. For example, "utm_source=appbrain_x&utm_term=t" sends channel, appbrain and
			// referrer but no url.
			if ( ((referrerExtra != null) && (referrerExtra.contains("appbrain"))) || appbrainChannel ) {
				if (loggingEnabled && referrerExtra != null && referrerExtra.contains("appbrain")) Log.d("WSK:InstallReceiver", "(!) Appbrain extra!");
				
				if (loggingEnabled) Log.d("WSK:InstallReceiver", "[ML] {onReceive} Preparing referrer params for Appbrain installation...");				
				String defaultChannel = context.getString(StringKeys.appbrainChannel);
				referrerChannel = (defaultChannel == null) || defaultChannel.equals("") ? "216" : defaultChannel; 
				if (loggingEnabled) Log.d("WSK:InstallReceiver", ">>> Appbrain channel=" + referrerChannel);
				resultIntent.putExtra("appbrain", "1");
				
				referrerFriend = null;
				referrerSource = null;
				referrerExtra = null;
				referrerUrl = null;
			}
			
			// Extras are added only for keys found, so receivers see a missing extra rather than
			// an empty one.
			if (referrerChannel != null) resultIntent.putExtra("channel", referrerChannel);				
			if (referrerExtra != null) resultIntent.putExtra("extra", referrerExtra);
			if (referrerUrl != null) resultIntent.putExtra("url", referrerUrl);
			if (referrerFriend != null) resultIntent.putExtra("friend", referrerFriend);
			if (referrerSource != null) resultIntent.putExtra("source", referrerSource);
		}
		
        // Send result intent
		if (loggingEnabled) Log.d("WSK:InstallReceiver", "[ML] {onReceive} Sending result intent...");
		// True when at least one local receiver matched the intent.
		boolean result = LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
		if (loggingEnabled) Log.d("WSK:InstallReceiver", "[ML] {onReceive} Send result = " + result);
    }
}
