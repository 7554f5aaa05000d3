/*
 * Wraps the AppsFlyer SDK singleton. init registers a conversion listener and starts tracking; the
 * other methods read the SDK user id, set a customer id, or log standard events with string
 * parameters. All methods share the static enabled flag, so once init turns it off (empty key or a
 * setup exception) every instance stops calling the SDK. Nothing checks that init ran before the
 * logging methods, because enabled starts true. Errors thrown by SDK calls are caught and passed
 * to ErrorLogger instead of propagating, and the per-instance debug flag only adds logcat
 * messages.
 */
package app.tracking;

import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import logging.ErrorLogger;

public class AppsFlyerHelper  {
	/**
	 * Static and initially true, so every instance shares it, and nothing in this class sets it
	 * back to true after init clears it.
	 */
	public static boolean enabled = true;
	private boolean debug;

	public AppsFlyerHelper(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Returns null when tracking is disabled or the SDK call throws, so callers must handle a null
	 * id.
	 */
	public String getAppsFlyerUid(Context context) {
		if (enabled) {
			try {
				if (debug) {
					Log.d("WSK:AppsFlyerHelper", "Receiving AppsFlyer Id...");
				}
				String afUid = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
				if (debug) {
					Log.d("WSK:AppsFlyerHelper", "AppsFlyer Id: " + afUid);
				}
				return afUid;
			} catch (Exception ex) {
				ErrorLogger.log("WSK:AppsFlyerHelper", "Problem setting customer user Id!", ex);
			}
		}
		return null;
	}

	public void init(String devKey, Context context) {
		if (debug) {
			Log.d("WSK:AppsFlyerHelper", "Initializing AppsFlyer...");
		}
		try {
			// A null key throws here, and the catch below then turns tracking off.
			if (devKey.equals("")) {
				enabled = false;
			}
			if (debug) {
				// Only whether the key is empty is logged, never the key itself.
				Log.d("WSK:AppsFlyerHelper", "AppsFlyer dev key=" + (devKey.isEmpty() ? "" : "<hidden>"));
			}
			if (enabled) {
				AppsFlyerLib.getInstance().setDebugLog(debug);
				AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
					@Override public void onConversionDataSuccess(Map<String,Object> conversionData) {
						// Every conversion attribute is logged, whether or not debug is set.
						for (String attrName : conversionData.keySet()) {
							Log.d("WSK:AppsFlyerHelper", "Conversion attribute: " + attrName + " = " + conversionData.get(attrName));
						}
						// Throws NullPointerException if the data has no af_status entry; any
						// status other than "Organic" is treated as non-organic.
						String status = Objects.requireNonNull(conversionData.get("af_status")).toString();
						if (status.equals("Organic")) {
							Log.d("WSK:AppsFlyerHelper", "Conversion: This is an organic install.");
						} else {
							Log.d("WSK:AppsFlyerHelper", "Conversion: This is an Non-organic install.");
						}
					}

					@Override public void onConversionDataFail(String errorMessage) {
						Log.w("WSK:AppsFlyerHelper", "WARNING: error getting conversion data: " + errorMessage);
					}

					@Override public void onAppOpenAttribution(Map<String,String> attributionData) {
						Log.d("WSK:AppsFlyerHelper", "onAppOpenAttribution: This is fake call.");
						for (String attrName : attributionData.keySet()) {
							Log.d("WSK:AppsFlyerHelper", "AppOpen attribute: " + attrName + " = " + attributionData.get(attrName));
						}
					}

					@Override public void onAttributionFailure(String errorMessage) {
						Log.w("WSK:AppsFlyerHelper", "WARNING: onAttributionFailure: " + errorMessage);
					}
				};
				// init with the listener runs before start, the order the SDK expects.
				AppsFlyerLib.getInstance().init(devKey, conversionListener, context);
				AppsFlyerLib.getInstance().start(context, devKey);
				if (debug) {
					Log.d("WSK:AppsFlyerHelper", "AppsFlyer started successfully!");
				}
			} else {
				if (debug) {
					Log.d("WSK:AppsFlyerHelper", "AppsFlyer is not enabled!");
				}
			}
		} catch (Exception ex) {
			// Any setup failure, including a null key, disables tracking for every instance.
			enabled = false;
			ErrorLogger.log("WSK:AppsFlyerHelper", "Problem initializing AppsFlyer!", ex);
		}
	}
	
	public void logLevelEvent(Context context, int level) {
		if (enabled) {
			try {
				if (debug) {
					Log.d("WSK:AppsFlyerHelper", "Sending level event... (level=" + level + ")");
				}
				Map<String,Object> params = new HashMap<>();
				// The level travels as a string, so level 5 is sent as "5"; af_score is always
				// sent empty.
				params.put("af_level", String.valueOf(level));
				params.put("af_score", "");
				// Events are logged against the application context rather than the context passed
				// in.
				AppsFlyerLib.getInstance().logEvent(context.getApplicationContext(), "af_level_achieved", params);
			} catch (Exception ex) {
				ErrorLogger.log("WSK:AppsFlyerHelper", "Problem sending level event!", ex);
			}
		}
	}
	
	public void logLoginEvent(Context context) {
		if (enabled) {
			try {
				if (debug) {
					Log.d("WSK:AppsFlyerHelper", "Sending login event...");
				}
				// The login event carries no parameter map.
				AppsFlyerLib.getInstance().logEvent(context.getApplicationContext(), "af_login", null);
			} catch (Exception ex) {
				ErrorLogger.log("WSK:AppsFlyerHelper", "Problem sending login event!", ex);
			}
		}
	}
	
	public void logPurchaseEvent(Context context, String price, String currency, String productId, String orderId) {
		if (enabled) {
			try {
				if (debug) {
					Log.d("WSK:AppsFlyerHelper", "Sending purchase event... (price=" + price + "; productId=" + productId + "; orderId=" + orderId + ")");
				}
				Map<String,Object> params = new HashMap<>();
				// Price and currency pass through as the given strings; quantity and receipt id
				// are always sent empty.
				params.put("af_revenue", price);
				params.put("af_currency", currency);
				params.put("af_quantity", "");
				params.put("af_content_id", productId);
				params.put("af_order_id", orderId);
				params.put("af_receipt_id", "");
				AppsFlyerLib.getInstance().logEvent(context.getApplicationContext(), "af_purchase", params);
			} catch (Exception ex) {
				ErrorLogger.log("WSK:AppsFlyerHelper", "Problem sending purchase event!", ex);
			}
		}
	}
	
	public void logRegistrationEvent(Context context) {
		if (enabled) {
			try {
				if (debug) {
					Log.d("WSK:AppsFlyerHelper", "Sending registration event...");
				}
				Map<String,Object> params = new HashMap<>();
				params.put("af_registration_method", "");
				AppsFlyerLib.getInstance().logEvent(context.getApplicationContext(), "af_complete_registration", params);
			} catch (Exception ex) {
				ErrorLogger.log("WSK:AppsFlyerHelper", "Problem sending registration event!", ex);
			}
		}
	}
	
	public void setCustomerUserId(String customerId) {
		// Skips empty ids and "0". customerId must not be null, because this check runs outside
		// the try block.
		if (enabled && !customerId.equals("") && !customerId.equals("0")) {
			try {
				if (debug) {
					Log.d("WSK:AppsFlyerHelper", "Setting customer user Id: " + customerId);
				}
				AppsFlyerLib.getInstance().setCustomerUserId(customerId);
			} catch (Exception ex) {
				ErrorLogger.log("WSK:AppsFlyerHelper", "Problem setting customer user Id!", ex);
			}
		}
	}
	
	public void logShareEvent(Context context, String text) {
		if (enabled) {
			try {
				if (debug) {
					Log.d("WSK:AppsFlyerHelper", "Sending share event... (url=" + text + ")");
				}
				Map<String,Object> params = new HashMap<>();
				params.put("af_description", text);
				params.put("platform", "android");
				AppsFlyerLib.getInstance().logEvent(context.getApplicationContext(), "af_share", params);
			} catch (Exception ex) {
				ErrorLogger.log("WSK:AppsFlyerHelper", "Problem sending share event!", ex);
			}
		}
	}

	public void logTutorialEvent(Context context) {
		if (enabled) {
			try {
				if (debug) {
					Log.d("WSK:AppsFlyerHelper", "Sending tutorial event...");
				}
				Map<String,Object> params = new HashMap<>();
				// Every tutorial event reports success, tutorial id 1 and content main, whatever
				// the caller did.
				params.put("af_success", "1");
				params.put("af_tutorial_id", "1");
				params.put("af_content", "main");
				AppsFlyerLib.getInstance().logEvent(context.getApplicationContext(), "af_tutorial_completion", params);
			} catch (Exception ex) {
				ErrorLogger.log("WSK:AppsFlyerHelper", "Problem sending tutorial event!", ex);
			}
		}
	}
}
