/*
 * Exposes tracking calls whose bodies are empty. getTrackingId returns an empty string,
 * readDeepLink returns null, and the two factories build a new ReportSink or CustomParams on every
 * call.
 */
package app.tracking;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class TrackerFacade {
	public String getTrackingId(Context context) {
		return "";
	}
	
	public void trackInstall(String trackerKey, Context context) {
	}
	
	public void trackCount(int value, String eventType) {
	}
	
	public void trackJson(JSONObject skuDetails, JSONObject purchase, String signature) {
	}
	
	public void trackKeyValue(String userKey, String value) {
	}
	
	public void trackPair(String key, String value) {
	}
	
	public ReportSink createReportSink() {
		return new ReportSink();
	}
	
	public CustomParams getCustomParams() {
		return new CustomParams();
	}
	
	public String readDeepLink(Intent intent) {
		return null;
	}
	
	public void trackEvent(String eventName) {
	}

	public void setDebugMode(Boolean debug) {
	}
}
