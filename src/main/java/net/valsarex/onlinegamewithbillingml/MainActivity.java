package net.valsarex.onlinegamewithbillingml;

import app.tracking.OnlineGameActivity;

/**
 * The launcher activity: the tracking and billing game activity with the two hooks it leaves open.
 */
public class MainActivity extends OnlineGameActivity {
	/** No per-product icons: the purchase screen shows its default ones. */
	@Override
	protected String getIconsData() {
		// Returns an empty string, not null; the purchase screen then shows its default icons.
		return "";
	}

	/** The licence key is passed through as it is embedded. */
	@Override
	protected String buildKey(String key) {
		return key;
	}
}
