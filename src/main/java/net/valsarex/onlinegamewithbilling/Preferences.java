/*
 * Shows the settings screen built from a preference XML resource and closes it with a distinct
 * result code when one of three action entries is tapped, so the launching activity decides what
 * to do next. onCreate inflates the screen and wires the click listeners. onResume and onPause
 * pair the registration of this activity on the screen's shared preferences, so font-size changes
 * refresh that entry's summary only while the screen is in the foreground.
 */
package net.valsarex.onlinegamewithbilling;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import billing.PreferenceRes;

/**
 * Settings screen; tapping "cache_clean_now" closes it with result code 100 so the caller can act
 * on it ("language" with 200, "delete_account" with 110).
 */
public class Preferences extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Store behind the preference screen; set in onCreate and used to register and unregister the
     * change listener.
     */
    private SharedPreferences sharedPreferences;
    private ListPreference fontSizePreference;

    /**
     * Returns the human-readable label in the list's entries that matches the stored font size
     * value.
     */
    private String getFontSizeEntry() {
        return (String) this.fontSizePreference.getEntry();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int xmlRes = PreferenceRes.preferences;
        // With readAgain false, XML defaults are written only the first time this is ever called,
        // so values the user already changed are kept.
        PreferenceManager.setDefaultValues(this, xmlRes, false);
        addPreferencesFromResource(xmlRes);
        this.sharedPreferences = getPreferenceScreen().getSharedPreferences();
        this.fontSizePreference = ((ListPreference) getPreferenceScreen()
                .findPreference("font_size"));
        Preference button = findPreference("cache_clean_now");
        if (button != null) {
            button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // setResult comes before finish so the caller receives 100; returning true
                    // marks the click as handled.
                    Preferences.this.setResult(100);
                    Preferences.this.finish();
                    return true;
                }
            });
        }
        // "language" and "delete_account" close the screen the same way, with results 200 and 110.
        final String[] keys = {"language", "delete_account"};
        final int[] results = {200, 110};
        for (int i = 0; i < keys.length; i++) {
            // Copied into a final local so each anonymous listener captures its own code rather
            // than the loop index.
            final int result = results[i];
            Preference entry = findPreference(keys[i]);
            if (entry != null) {
                entry.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Preferences.this.setResult(result);
                        Preferences.this.finish();
                        return true;
                    }
                });
            }
        }
    }

    protected void onPause() {
        super.onPause();
        this.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    protected void onResume() {
        super.onResume();
        // Refreshed here because the value may have changed while the listener was unregistered.
        this.fontSizePreference.setSummary(getFontSizeEntry());
        this.sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("font_size"))
        	fontSizePreference.setSummary(getFontSizeEntry());
    }

}
