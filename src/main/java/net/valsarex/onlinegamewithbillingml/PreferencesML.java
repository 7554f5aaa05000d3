/*
 * Applies the app's chosen language before building the settings screen it inherits. The language
 * comes from the "lang" entry in the default preferences file, or from the defaultLanguage
 * resource when that entry is empty, and becomes both the process default locale and the
 * resources' locale.
 */
package net.valsarex.onlinegamewithbillingml;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import logging.ErrorLogger;
import app.tracking.StringKeys;

import java.util.Locale;

import net.valsarex.onlinegamewithbilling.Preferences;

public class PreferencesML extends Preferences {
	protected boolean loggingEnabled = Boolean.FALSE;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Prepare logging if needed
		ErrorLogger.init(getApplicationContext());
		loggingEnabled = ErrorLogger.isLoggingEnabled();		
		if (loggingEnabled) {
			Log.i("WSK:PreferencesML", "onCreate");
		}
	
		// Package name plus "_preferences" is the file name PreferenceManager uses by default, so
		// this reads the same store the settings screen edits.
		SharedPreferences appPreferences = getSharedPreferences(
				getPackageName() + "_preferences", 
				Context.MODE_PRIVATE);

		String defaultLanguage = getString(StringKeys.defaultLanguage);
		String currentLanguage = appPreferences.getString("lang", "");
		
		if (loggingEnabled) Log.i("WSK:PreferencesML", "Current language version: " + currentLanguage + " / Default language: " + defaultLanguage );
	
		String language;
		if (!currentLanguage.equals("")) {
			language = currentLanguage; 
		} else {
			language = defaultLanguage;
		}
		                  
        try {
			// A failure here is only logged, and the screen opens in the locale already in effect.
			Locale locale = new Locale(language);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.setToDefaults();
			config.setLocale(locale);
			getResources().updateConfiguration(config,
					getResources().getDisplayMetrics());			
        } catch (Exception e) {
        	ErrorLogger.logError("WSK:PreferencesML", "Problem setting locale language!", e);
        }        			
		
		// Set title
		setTitle(StringKeys.appTitle);
		
		super.onCreate(savedInstanceState);
	}	
}
