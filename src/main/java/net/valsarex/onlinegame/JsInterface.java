package net.valsarex.onlinegame;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import java.util.Iterator;

import org.json.JSONObject;

import logging.ErrorLogger;

/**
 * The game page's bridge, exposed to JavaScript as "jsInterface". Each call posts a message to the
 * activity's handler (102: message, 103: event) whose data holds the String "action" and one
 * String per parameter, e.g. jsInterface.sendMessage("rate", '{"rate": 4}').
 */
public class JsInterface {
    private final Handler handler;

    /**
     * The context is not kept; only the handler is used.
     */
    public JsInterface(Context context, Handler handler) {
        this.handler = handler;
    }

    @JavascriptInterface
    public void sendMessage(String action, String params) {
        post(102, action, params);
    }

    @JavascriptInterface
    public void sendEvent(String action, String params) {
        post(103, action, params);
    }

    // params is a JSON object; every value is passed on as a String ("" or null: no parameters).
    private void post(int what, String action, String params) {
        Bundle data = new Bundle();
        if (params != null && params.length() > 0) {
            try {
                JSONObject json = new JSONObject(params);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // optString turns numbers and nested values into text, so {"rate": 4} arrives
                    // as the String "4".
                    data.putString(key, json.optString(key));
                }
            } catch (Exception e) {
                // A string that is not a JSON object still posts the message, with only the action
                // in it.
                ErrorLogger.logError("WSK:JsInterface", "Can't parse parameters of action: " + action, e);
            }
        }
        // The action is put last, so a parameter named "action" is overwritten by it.
        data.putString("action", action == null ? "" : action);
        Message message = handler.obtainMessage(what);
        message.setData(data);
        // The page calls in on the WebView's own thread, and the message hands the work over to
        // the handler's looper.
        handler.sendMessage(message);
    }
}
