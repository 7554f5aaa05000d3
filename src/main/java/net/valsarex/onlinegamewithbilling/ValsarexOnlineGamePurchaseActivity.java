/*
 * Sends a completed in-app purchase to a configured server and gathers the server's reply and the
 * purchase data into extraBundle for whoever reads the result. notifyPurchaseServer reads
 * connection settings from notifyBundle and builds one "purchase" request through ValsarexApi. On
 * a good reply it copies the order fields, every field of the purchase's JSON and a JSON summary
 * of the product into extraBundle. It returns a user-facing error string, empty when there is
 * nothing to show, and sets the inherited notifySuccess flag on the paths that decide it.
 */
package net.valsarex.onlinegamewithbilling;

import android.content.res.Configuration;
import android.util.Log;

import app.billing.StringRes;
import logging.ErrorLogger;
import app.push.ValsarexApi;

import billing.purchase.PurchaseActivity;

import com.android.billingclient.api.ProductDetails;

import java.util.Iterator;

import org.json.JSONObject;

public class ValsarexOnlineGamePurchaseActivity extends PurchaseActivity {

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (debugEnabled) {
            Log.i("WSK:WOGPurchaseActivity",
                    "{onConfigurationChanged} @ {ValsarexOnlineGamePurchaseActivity}");
        }
    }
	
    /**
     * Only the no-network path returns a non-empty message; a missing bundle or an empty URL
     * counts as success with nothing sent.
     */
    @Override
	protected String notifyPurchaseServer() {
		String errorString = "";

		// Check network
		if (!isNetworkAvailable(getApplicationContext())) {
			// No network connection
			if (debugEnabled) {
				Log.w("WSK:WOGPurchaseActivity", "**** No network connection!"); 
			}
            log("Error: No network connection!");
			notifySuccess = false;
			return getString(StringRes.errorNoNetwork);
        } else if (notifyBundle == null) {
            if (debugEnabled) {
                Log.d("WSK:WOGPurchaseActivity", "No notify bundle defined!");
            }
    		log("Warning: No notify bundle defined!");
        	notifySuccess = true;
            return errorString;
        } else {
        	// Cleared first so values from an earlier notification don't remain in the bundle
        	// alongside this one's.
        	extraBundle.clear();
        	
            // Load parameters
            String notifyUrl = notifyBundle.getString("valsarex_url");
            // Missing settings become empty strings; an empty URL skips the request, while an
            // empty project or secret is passed on as it is.
            if (notifyUrl == null) notifyUrl = "";
            String projectId = notifyBundle.getString("valsarex_project");
            if (projectId == null) projectId = "";
            String secret = notifyBundle.getString("valsarex_secret");
            if (secret == null) secret = "";                         
            
            if (notifyUrl.equals("")) {                                                	
            	if (debugEnabled) {
					Log.d("WSK:WOGPurchaseActivity", "No notify URL defined.");
				}
            	notifySuccess = true;
            } else {            
				// Run API request
                ValsarexApi serverApi = new ValsarexApi(getApplicationContext());
                serverApi.debug = debugEnabled;
                
                // Configure API
                serverApi.configure(notifyUrl, projectId, secret);
                log("ValsarexAPI request...");
    			
            	// Start sending Purchase request
            	serverApi.setAction("purchase");
            	
            	serverApi.addParam("purchase", getUpdatedPurchaseJson(notifyPurchase));
            	serverApi.addParam("signature", notifyPurchase.getSignature());
                
                // Additional parameters
                serverApi.addParam("item_title", itemTitle);
                serverApi.addParam("app_name", notifyBundle.getString("app_name"));
                serverApi.addParam("app_version", notifyBundle.getString("app_version"));
                serverApi.addParam("app_info", notifyBundle.getString("app_info"));

                serverApi.sendRequest();
                // A failed request or a non-zero API error code returns the empty string early,
                // leaving notifySuccess as it was and extraBundle holding nothing from this call.
                if (!serverApi.success) {
                	if (debugEnabled) {  
                        Log.e("WSK:WOGPurchaseActivity", "**** Notify unsuccessful!");
				    }
                	log("Failure: Notify unsuccessful!");
                	return errorString;
                }
                
                if (serverApi.errorCode != 0) {
                	if (debugEnabled) {  
                        Log.e("WSK:WOGPurchaseActivity", "**** API error occured!");                                    
                	}
                	log("API error: " + serverApi.errorCode);
                	return errorString;
                }

                String orderUrl = serverApi.getResponseValue("order_url");
                String success = serverApi.getResponseValue("success");

                if (debugEnabled) {
                    Log.i("WSK:WOGPurchaseActivity", "=> success: " + success);
            		Log.i("WSK:WOGPurchaseActivity", "=> order_url: " + orderUrl);
                }	
                
                // Prepare extra bundle
                extraBundle.putString("order_url", orderUrl);
                extraBundle.putString("success", success);
                log("Success: " + success);
            	log("Order url: " + orderUrl);
            	
        		// Specific response parameters
                String orderId = serverApi.getResponseValue("order_id");
                String serverItemPrice = serverApi.getResponseValue("price");
                
                if (debugEnabled) {
            		Log.i("WSK:WOGPurchaseActivity", "=> order_id: " + orderId);                	
                	Log.i("WSK:WOGPurchaseActivity", "=> item price: " + serverItemPrice);                                		
                }
                
                log("Order ID: " + orderId);
                log("Price: " + serverItemPrice);
        		
                // Additional extra bundle params
                extraBundle.putString("order_id", orderId);
                extraBundle.putString("server_price", serverItemPrice);
                
				String sku = getFirstProductId(notifyPurchase);
				if (debugEnabled) {
					Log.i("WSK:WOGPurchaseActivity", "Preparing purchased item info: " + sku); 
				}
				
				// Get full item information
				ProductDetails productDetails = findProductDetails(sku, skuDetails);
				String jsonPurchaseInfo;
				if (productDetails != null) {
					jsonPurchaseInfo = notifyPurchase.getOriginalJson();
				} else {
					jsonPurchaseInfo = "{}";
				}
				
				// Get one time purchase details
				ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails != null
						? productDetails.getOneTimePurchaseOfferDetails() : null;

				// Prepare JSON info item
				JSONObject jsonItem = new JSONObject();
				// An exception from any put is logged and the keys put before it remain; with no
				// offer details, for example, only productId and type get in.
				try {
					jsonItem.put("productId", sku);
					jsonItem.put("type", "inapp");
					jsonItem.put("price", offerDetails.getFormattedPrice());
					jsonItem.put("price_amount_micros", offerDetails.getPriceAmountMicros());
					jsonItem.put("price_currency_code", offerDetails.getPriceCurrencyCode());
					jsonItem.put("title", productDetails.getTitle());
					jsonItem.put("description", productDetails.getDescription());
				} catch (Exception e) {
					ErrorLogger.logError("WSK:WOGPurchaseActivity", "Problem preparing JSON for SKU!", e);
				}
				String jsonSkuDetails = jsonItem.toString();
				
				if (debugEnabled) {
					Log.i("WSK:WOGPurchaseActivity", "Item JSON: " + jsonSkuDetails);
					Log.i("WSK:WOGPurchaseActivity", "Purchase JSON: " + jsonPurchaseInfo);
				}
				
				try {
					JSONObject json = new JSONObject(jsonPurchaseInfo);
					Iterator<String> iter = json.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						if (debugEnabled) {
							Log.i("WSK:WOGPurchaseActivity", "* " + key + " = " + json.optString(key));
						}
						// Each value is stored as text via optString, so a number 0 in the
						// purchase JSON arrives as the string "0".
						extraBundle.putString(key, json.optString(key));
					}
					// Set only when the purchase JSON parsed; a parse error skips this key.
					extraBundle.putString("json_sku_details", jsonSkuDetails);
				} catch (Exception e) {
					ErrorLogger.logError("WSK:WOGPurchaseActivity", "Can't prepare purchased item parameters!", e);
				}
			}
        	
        	// Reached after a good server reply or when no URL is set.
        	notifySuccess = true;
            return errorString;
        }                                      
	}	
}
