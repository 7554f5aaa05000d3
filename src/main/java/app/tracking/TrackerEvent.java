/*
 * Represents one tracking event with a type, a timestamp, a sent flag and string parameters kept
 * in a Bundle. An event is either built fresh, stamped with server time, or restored from JSON
 * using the same type, time, sent and params keys that toJson writes.
 */
package app.tracking;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.ErrorLogger;
import app.push.GameUtil;

public class TrackerEvent {
	public String eventType;
	public Bundle params;
	public long timestamp;
	public boolean sent;

	/**
	 * Defaults are set first. A missing params object makes p null and throws, but the type, time
	 * and sent already read are kept. A missing time yields 0, not the server time.
	 */
	public TrackerEvent(JSONObject j) {
		eventType = "";
		params = new Bundle();
		timestamp = GameUtil.getServerTime();
		sent = false;
	
		try {
			eventType = j.optString("type");
			timestamp = j.optLong("time");
			sent = j.optBoolean("sent");

			JSONObject p = j.optJSONObject("params");
			JSONArray names = p.names();
			if (names != null) {
				for (int i = 0; i < names.length(); i++) {
					String key = names.getString(i);
					// Each value is read back as a string, so 3 becomes "3".
					String val = p.optString(key);
					params.putString(key, val);
				}
			}
		} catch (Exception ex) {
			ErrorLogger.log("ValsarexEvent", "{ValsarexEvent} Problem parsing event JSON!", ex);
		}
	}

	public TrackerEvent(String eventType) {
		this.eventType = eventType;
		this.params = new Bundle();
		this.timestamp = GameUtil.getServerTime();
		this.sent = false;
	}

	/**
	 * Null keys are ignored and null values are stored as empty strings; returns this so calls can
	 * be chained.
	 */
	public TrackerEvent putParam(String key, String value) {
		if (key == null)
			return this;
		if (value == null)
			value = "";
		params.putString(key, value);
		return this;
	}

	/** The name the activity calls putParam by. */
	public TrackerEvent put(String key, String value) {
		return putParam(key, value);
	}

	public JSONObject toJson() {
		try {
			JSONObject p = new JSONObject();
			for (String key : params.keySet()) {
				p.put(key, params.get(key));
			}

			JSONObject j = new JSONObject();
			j.put("type", eventType);
			j.put("time", timestamp);
			j.put("sent", sent);
			j.put("params", p);
			return j;
		} catch (Exception ex) {
			ErrorLogger.log("ValsarexEvent", "Problem preparing event JSON!", ex);
			// Callers get null when building the JSON fails.
			return null;
		}
	}
}
