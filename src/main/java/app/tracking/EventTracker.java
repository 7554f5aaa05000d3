package app.tracking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.push.ValsarexApi;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import logging.ErrorLogger;

/**
 * Client of the event server. Events wait in a queue until the first flush, so that they carry
 * the base params; each one is then posted on a background thread (ValsarexApi, action "event":
 * type, time, the base params and the event's own params). Every reply is passed on as the local
 * broadcast EVENT_MANAGER_FEEDBACK. Unsent events are kept on release and sent next time.
 */
public class EventTracker {
	/** Reply values the activity applies; the reply's "feedback" list names more. */
	private static final String[] REPLY_KEYS = { "feedback", "process", "referrer_channel", "referrer_extra",
			"referrer_url", "referrer_source", "referrer_method", "rate_requests_limit", "new_version_code", "new_version_name" };

	/** Base params, sent with every event. */
	public Bundle params = new Bundle();
	private final Context context;
	private final boolean debug;
	private final ArrayList<TrackerEvent> queue = new ArrayList<TrackerEvent>();
	/**
	 * A single thread posts events one at a time, in the order flush() handed them over. It is a
	 * daemon thread, so it never keeps the process alive.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "EventTracker");
		thread.setDaemon(true);
		return thread;
	});
	private String serverUrl = "";
	private String appId = "";
	private String secret = "";
	/**
	 * Set by the first flush(), even when it sends nothing. From then on every send() flushes at
	 * once.
	 */
	private boolean flushed = false;
	private boolean released = false;

	public EventTracker(Context context) {
		// Only the application context is kept, so the tracker never holds on to an activity.
		this.context = context.getApplicationContext();
		ErrorLogger.init(context);
		debug = ErrorLogger.isDebugEnabled();
		try {
			// On a parse error the stored queue stays in storage, and the events read before the
			// bad entry stay queued as well.
			JSONArray saved = new JSONArray(storage().getString("queue", "[]"));
			for (int i = 0; i < saved.length(); i++) {
				queue.add(new TrackerEvent(saved.getJSONObject(i)));
			}
			// The stored copy is removed once loaded, so release() writes the only saved copy.
			storage().edit().remove("queue").apply();
		} catch (Exception ex) {
			ErrorLogger.log("WSK:EventTracker", "Problem loading saved events!", ex);
		}
	}

	public void init(String serverUrl, String appId, String secret) {
		// Nulls become "" so the length check in flush() and the log line never meet a null.
		this.serverUrl = serverUrl == null ? "" : serverUrl;
		this.appId = appId == null ? "" : appId;
		this.secret = secret == null ? "" : secret;
		if (debug) Log.i("WSK:EventTracker", "Event server: " + this.serverUrl + this.appId + "/");
	}

	/** A null value is stored as an empty string. */
	public void setParam(String key, String value) {
		if (key == null) return;
		params.putString(key, value == null ? "" : value);
	}

	public void send(TrackerEvent event) {
		if (event == null) return;
		synchronized (queue) {
			queue.add(event);
		}
		// Before the first flush() an event only waits in the queue.
		if (flushed) flush();
	}

	/** Sends every queued event with the current base params; events sent before it wait for it. */
	public void flush() {
		flushed = true;
		if (released) return;
		// With no server url nothing is sent; the events stay queued and release() saves them.
		if (serverUrl.length() == 0) {
			if (debug) Log.w("WSK:EventTracker", "No event server, events kept: " + queue.size());
			return;
		}
		synchronized (queue) {
			for (final TrackerEvent event : queue) {
				// Each event gets its own copy of the base params, taken now. Its own params
				// overwrite base params of the same key, and a later setParam() doesn't change
				// events already handed over.
				final Bundle values = new Bundle(params);
				values.putAll(event.params);
				executor.execute(() -> post(event, values));
			}
			queue.clear();
		}
	}

	/** Stops sending; the events not sent yet are saved for the next start. */
	public void release() {
		released = true;
		// Posts already handed to the executor still run. Events they re-queue after this point
		// are saved by post() itself.
		executor.shutdown();
		save();
	}

	private void save() {
		JSONArray saved = new JSONArray();
		synchronized (queue) {
			for (TrackerEvent event : queue) {
				// Sent events, and events whose toJson() is null, are not saved.
				if (!event.sent && event.toJson() != null) saved.put(event.toJson());
			}
		}
		storage().edit().putString("queue", saved.toString()).apply();
	}

	private SharedPreferences storage() {
		return context.getSharedPreferences("event_tracker", Context.MODE_PRIVATE);
	}

	/**
	 * Runs on the tracker's thread: posts one event and broadcasts the reply. An event the server
	 * could not be reached for is queued again; one it refused (error_code) is dropped.
	 */
	private void post(TrackerEvent event, Bundle values) {
		ValsarexApi api = new ValsarexApi(context);
		api.configure(serverUrl, appId, secret);
		api.setAction("event");
		api.addParam("type", event.eventType);
		api.addParam("time", String.valueOf(event.timestamp));
		for (String key : values.keySet()) {
			api.addParam(key, values.getString(key));
		}
		api.sendRequest();
		if (!api.success) {
			if (debug) Log.w("WSK:EventTracker", "Event not sent: " + event.eventType + " (" + api.errorCode + " " + api.errorMessage + ")");
			// errorCode 0 means no server error was given, so the event is queued again and waits
			// for the next flush(). A server error code drops it.
			if (api.errorCode != 0) return;
			synchronized (queue) {
				queue.add(event);
			}
			// After release() no flush() follows, so a re-queued event has to be saved straight
			// away.
			if (released) save();
			return;
		}
		event.sent = true;
		Intent intent = new Intent("EVENT_MANAGER_FEEDBACK");
		intent.putExtra("event", event.eventType);
		ArrayList<String> keys = new ArrayList<String>();
		for (String key : REPLY_KEYS) keys.add(key);
		// "feedback" is a comma list of further keys. For "a,,b" the empty middle key is skipped
		// by the length check below.
		for (String key : api.getResponseValue("feedback").split(",")) keys.add(key);
		for (String key : keys) {
			String value = api.getResponseValue(key);
			if (key.length() > 0 && value.length() > 0) intent.putExtra(key, value);
		}
		if (debug) Log.d("WSK:EventTracker", "Event sent: " + event.eventType + ", feedback: " + intent.getExtras());
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
