package billing.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import logging.ErrorLogger;
import androidx.core.content.ContextCompat;

/**
 * Base purchase screen built on the Play Billing client. Subclasses supply notifyPurchaseServer();
 * this class drives connect, list query, purchase, notify and consume, and always reports through
 * setFinalResult. Result codes used: 10000 success, 10001 back or other payments, 10002 external
 * action, 10003 not finished, 10004 list error, 10005 connection error, 10006 support, 10007
 * personal action.
 */
public abstract class PurchaseActivity extends Activity {

    public boolean debugEnabled = false;
    public int resultCode = -1;
    public Handler handler;         // Event-based processing

    protected boolean notifyInProgress = false;     // True when notify started
    protected boolean notifySuccess = false;    // True when notify success

    protected String itemTitle = "";    // Item title
    protected Purchase notifyPurchase;  // Purchase object for AsyncNotifyProcess
    protected Bundle notifyBundle; // Different return data from method
    protected String extra = ""; // Extra parameter
    protected String guid = ""; // Guid parameter
    private String selectedItemId = ""; // Item ID for selected menu position

    protected String actionText = ""; // Special action text
    protected String actionNotify = ""; // Notify about special action
    protected String actionUrl = ""; // Action URL
    protected String actionLast = ""; // Is this item last on the list?
    protected String actionHtml = ""; // Special action text with HTML

    protected String personalUrl = ""; // Special personal action URL
    protected String personalText = ""; // Special personal action text
    protected String personalHtml = ""; // Special action text with HTML

    private String highlightColor = ""; // Color for highlight elements on list

    public boolean logEnabled = true;   // Is log enabled? (normally - yes)
    protected int defaultCount = 3;

    public ArrayList menuItems; // Internal structure for data list

    protected Intent resultIntent;  // Intent data for result
    private ListView listView;      // Main ListView object

    public boolean otherMethodsDisabled = false; // If true, the other methods button shows the alternative text

    public boolean testEnabled = false;  // Enable option to test PURCHASED state

    public boolean compactMode = false; // Small device mode (less data to display)

    public HashMap itemIcons = new HashMap(); // Icon table for specific items
    public HashMap iconOverrides = new HashMap();  // Icon override list

    protected Bundle extraBundle;   // Different return data from method

    // Texts:
    public String actionSubtitle = "";
    public String personalSubtitle = "";
    public String personalSubtitleAlt = ""; //Used when personalUrl is not empty
    public String noNetworkMessage = "";
    public String connectionErrorMessage = "";
    public String preparingErrorMessage = "";
    public String emptyListMessage = "";
    public String consumeWaitMessage = "";
    public String consumeFailedMessage = "";
    public String pendingDialogMessage = "";
    ProgressDialog consumeWaitDialog; // Consuming wait dialog instance
    private int selectedPosition = -1; // Currently selected position on ListView

    private BillingClient billingClient = null;
    private BillingClientStateListener billingListener = null;
    private int reconnectAttempts = 0; // Counter for billingClient reconnection process
    List productIds; // List of product IDs (items) items
    protected List skuDetails; // List of available purchases with details
    /**
     * Checked by the handler, the dialogs and the async callbacks; 5 is set only in onDestroy and
     * makes them all return early, so any new callback that touches views should check it too.
     */
    private int connectionState = 0; // State: 0=Ready, 1=Wait for init, 2=Query list, 5=ending/closed (silently ignoring messages)

    protected Purchase pendingPurchase = null; // Purchased item waiting for consumption
    /**
     * Filled in handlePurchases and read in onConsumeResponse to recover the full Purchase from
     * the token the consume call returns. A purchase with no token is stored under its first
     * product ID instead.
     */
    protected HashMap purchasesByToken = null; // List of current purchases // The keys of the map are the purchase tokens for easy lookup.

    /**
     * Set just before launchBillingFlow and reused by getUpdatedPurchaseJson, so the test item
     * JSON carries the same values that were sent with the flow.
     */
    String obfuscatedAccountId = ""; // Base64 encoded guid
    String obfuscatedProfileId = ""; // Base64 encoded extra

    // Simply show text in Toast (based on resource)
    protected void showToastResource(int resource_id) {
        showToast(getString(resource_id), Toast.LENGTH_LONG);
    }

    // Simply show text in Toast (based on name)
    protected void showToastText(String toastText) {
        showToast(toastText, Toast.LENGTH_LONG);
    }

    /**
     * Action button click handler
     */
    public void ClickActionButton(View v) {
        log("Action button click");
        if (debugEnabled) Log.i("WSK:PurchaseActivity", "Action button click");
        if (!actionUrl.equals("")) {
            setFinalResult(10002); // External payment
            finish();
        }
    }

    protected void showToast(String toastText, int duration) {
        if (toastText != null) {
            if (debugEnabled) Log.i("WSK:PurchaseActivity", "{toast} > " + toastText);
            Toast.makeText(this, toastText, duration).show();
        }
    }

    // Load message strings from resources
    public void loadMessageStrings() {
        actionSubtitle = getString(R.string.billing_action_subtitle);
        personalSubtitle = getString(R.string.billing_personal_subtitle);
        personalSubtitleAlt = getString(R.string.billing_personal_subtitle_alt);
        noNetworkMessage = getString(R.string.billing_network_error);
        connectionErrorMessage = getString(R.string.billing_connection_error);
        preparingErrorMessage = getString(R.string.billing_preparing_error);
        emptyListMessage = getString(R.string.billing_empty_list);
        consumeWaitMessage = getString(R.string.billing_consume_wait);
        consumeFailedMessage = getString(R.string.billing_could_not_finish);
        pendingDialogTitle = getString(R.string.billing_pending_dialog_title);
        pendingDialogMessage = getString(R.string.billing_pending_dialog_message);
    }

    // Update purchase JSON
    public String getUpdatedPurchaseJson(Purchase purchase) {
        String purchaseData = "{}"; // Default empty value

        if (purchase != null) {
            // The original JSON is returned unchanged for every product that is not an
            // android.test item, so its signature still matches.
            purchaseData = purchase.getOriginalJson(); // Default original JSON
            String purchaseItem = getFirstProductId(purchase); // Process purchased item

            // Only keys that are missing or null are added; values already present in the JSON are
            // kept.
            if (purchaseItem.contains("android.test.")) {
                // This block is required to fix the purchase JSON for test items.
                // JSON does not contain the additional parameters to identify the user's identity
                log("{updatedPurchaseJSON} Updating purchase JSON for test item!");
                try {
                    JSONObject jsonObject = new JSONObject(purchaseData);
                    if (jsonObject.isNull("obfuscatedAccountId")) {
                        jsonObject.put("obfuscatedAccountId", obfuscatedAccountId);
                    }
                    if (jsonObject.isNull("obfuscatedProfileId")) {
                        jsonObject.put("obfuscatedProfileId", obfuscatedProfileId);
                    }
                    purchaseData = jsonObject.toString(); // In case of no exception, with obfuscatedAccountId & obfuscatedProfileId added to JSON
                } catch (Exception e) {
                    ErrorLogger.logError("WSK:PurchaseActivity", "Can't update purchase JSON!", e);
                }
            }
        }

        return purchaseData;
    }

    // Unpack string packed with simple obfuscation method
    public static String unpackString(String packedString) {
        // Removes characters in place as it walks the string: the character at i decides how many
        // characters go (c % 4 + 2, counting itself) and how far to advance (c % 3 + 1) over the
        // string that is left.
        String result = packedString;
        for (int i = 0; i < result.length(); ) {
            char c = result.charAt(i);
            int skipCount = c % 4 + 1;
            int step = c % 3 + 1;
            // If the removal runs past the end, substring throws StringIndexOutOfBoundsException,
            // so the input must leave enough characters after each marker.
            result = result.substring(0, i) + result.substring(i + skipCount + 1);
            i += step;
        }

        return result;
    }

    // Personal action option activate
    public void onPersonalActionClick() {
        log("Personal action button click");
        if (debugEnabled) Log.i("WSK:PurchaseActivity", "Personal action button click");
        if (!personalUrl.equals("")) {
            setFinalResult(10007); // Personal action
            finish();
        } else {
            showToastResource(R.string.wsk_billing_personal_error);
        }
    }

    // Hide wait dialog
    protected void hideConsumeWaitDialog() {

        if (debugEnabled) Log.i("WSK:PurchaseActivity", "{HideDialogConsumeWait}");
        // The dialog is left alone once the activity is finishing or destroyed, and the field then
        // keeps its reference.
        if (connectionState == 5 || billingClient == null || isFinishing()) {
            log("{HideDialogConsumeWait} Ignoring process in destruction fase!");
        } else if (consumeWaitDialog != null) {
            try {
                if (consumeWaitDialog.isShowing()) {
                    consumeWaitDialog.hide();
                }
                consumeWaitDialog.dismiss();
            } catch (Exception e) {
                if (debugEnabled) Log.d("WSK:PurchaseActivity", "***** EXCEPTION: " + e.getMessage());
                log("Exception: " + e.getMessage());
            }
            consumeWaitDialog = null;
        }
    }

    // Check is network available
    protected static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This only checks that an active network exists, not that it reaches the internet.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * At this stage we have a complete list of products available.
     * Query the details (titles and prices) of these items.
     * The result of querying the list (or an error) will be sent to the listener onProductDetailsResponse()
     */
    public void queryProductDetails() {
        // Set first so that onProductDetailsResponse can tell a normal answer apart from one that
        // arrives after onDestroy has set state 5.
        connectionState = 2; // State: 2=Query list

        // Create a list of products with product type as "inapp" (products only / 'in-app')
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        // Every entry must be a String; the list is built in onCreate from the items extra, plus
        // the test product when allowed.
        for (Object item : productIds) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId((String) item)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    /**
                     * Call the final method of the query processing chain.
                     *
                     * @param billingResult
                     *     Code for product processing success or error.
                     *
                     * @param productDetailsList
                     *     A list with product data.
                     */
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List productDetailsList) {
                        // Let's double-check that our activity has not been deleted and that the variables where we want to write the data are not null.
                        if (billingResult == null || connectionState == 5 || billingClient == null || isFinishing() || menuItems == null) {
                            log("{billingResult} is null! Error preparing items list!");
                            showToastText(preparingErrorMessage);
                            setFinalResult(10004); // Preparing error
                            finish();
                            return;
                        }

                        int responseCode = billingResult.getResponseCode(); // Get response code from list processing results
                        if (responseCode == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                            int itemCount = productDetailsList.size();
                            if (itemCount == 0) {
                                log("{querySkuDetailsAsync} Error: SKU list is empty!");
                                showToastText(emptyListMessage);
                                setFinalResult(10004); // Preparing error
                                finish();
                                return;
                            }
                            // The copy decouples skuDetails from the list the library passed in,
                            // so later reads in handlePurchases and the click handler see a fixed
                            // snapshot.
                            skuDetails = new ArrayList<>(productDetailsList); // Copy SKUs list
                            // Clearing here keeps the list from doubling if the query runs again
                            // after onStart.
                            menuItems.clear(); // Clear menu items

                            // Special action (call merchant action)
                            if (compactMode && !actionText.equals("")) {
                                log("Adding action!");
                                menuItems.add(new MenuItem(
                                        "action",
                                        actionHtml,
                                        actionSubtitle,
                                        "action")
                                );
                            }

                            //Personal action (call personal method)
                            if (compactMode && !personalText.equals("")) {
                                log("Adding personal action!");
                                String personalSubtitleUse = personalUrl.equals("") ? personalSubtitle : personalSubtitleAlt;
                                menuItems.add(new MenuItem(
                                        "personal",
                                        personalHtml,
                                        personalSubtitleUse,
                                        "personal")
                                );
                            }

                            log("{onSkuDetailsResponse} SKU count: " + itemCount);
                            int validItemCount = 0; // Processed items counter

                            /**
                             * We cycle and process all the elements of the list, to which in the main activity access is granted.
                             */
                            for (int itemIndex = 0; itemIndex < productIds.size(); itemIndex++) {
                                String productId = (String) productIds.get(itemIndex); // Current SKU name
                                log("{onSkuDetailsResponse} Request details for SKU: " + productId);

                                ProductDetails productDetails = findProductDetails(productId, skuDetails);
                                if (productDetails == null) {
                                    log("{onSkuDetailsResponse} WARNING: Null response for SKU: " + productId);
                                    continue;
                                }

                                String purchaseTitle = productDetails.getTitle();
                                // Titles that start with "#" hide a product without removing it
                                // from the catalog.
                                if (purchaseTitle.startsWith("#")) {
                                    log("{onSkuDetailsResponse} SKU disabled by #: " + productId);
                                    continue;
                                }

                                // The counter grows only for shown products, so default icon IDs
                                // are "1", "2", … in display order. For example, with three IDs
                                // where the second is hidden by "#", the icons are "1" and "2".
                                validItemCount++;   // Number of valid products in the list
                                String iconId = String.valueOf(validItemCount); // Icon sets based on element order

                                if (iconOverrides.containsKey(productId)) {
                                    iconId = (String) iconOverrides.get(productId);  // if the right icon is overriden
                                }

                                // This is null for products that are not one-time INAPP items. The
                                // query asks for INAPP only.
                                ProductDetails.OneTimePurchaseOfferDetails priceParts = productDetails.getOneTimePurchaseOfferDetails();
                                log("Item: " + productId + "=" + priceParts.getFormattedPrice() + " (" + priceParts.getPriceAmountMicros() + ") currency=" + priceParts.getPriceCurrencyCode() + " icon=" + iconId);

                                menuItems.add(new MenuItem(productId, purchaseTitle, priceParts.getFormattedPrice(), iconId));
                            }

                            if (debugEnabled) Log.d("WSK:PurchaseActivity", "Initial inventory query finished; enabling main UI.");

                            // Hide wait screen
                            Message msg = Message.obtain();
                            // Message 5 hides the wait screen. It goes through the handler so the
                            // UI change runs on the main thread, since this callback may come on
                            // another thread.
                            msg.what = 5;
                            handler.sendMessage(msg);

                            // Set back to ready before message 6 is sent, so the purchases query
                            // is not read as part of the listing phase.
                            connectionState = 0; // Initial state

                            // Query current purchases
                            Message purchasesMessage = Message.obtain();
                            // Message 6 asks for purchases still owned, so an earlier purchase
                            // that was not consumed is finished now.
                            purchasesMessage.what = 6;
                            handler.sendMessage(purchasesMessage);
                        } else {
                            // Processing error
                            log("{querySkuDetailsAsync} Error: (" + responseCode + ") " + billingResult.getDebugMessage());
                            log("Error preparing items list!");
                            showToastText(preparingErrorMessage);
                            setFinalResult(10004); // Preparing error
                            finish();
                        }
                    }
                }
        );
    }

    // Getting product purchase data from SkuDetails list
    public ProductDetails findProductDetails(String productId, List productDetailsList) {
        ProductDetails result = null;
        if (productDetailsList == null || productId == null) {
            return result;
        }

        for (int i = 0; i < productDetailsList.size(); i++) {
            if (((ProductDetails) productDetailsList.get(i)).getProductId().equals(productId)) {
                return (ProductDetails) productDetailsList.get(i);
            }
        }

        return result;
    }


    // Pending purchases list dialog title
    public String pendingDialogTitle = "";

    // Get current purchases list for specific onPurchase flow loop processing
    public void handlePurchases(List purchases) {
        // A null or empty list changes nothing, and an earlier pendingPurchase is kept.
        if (purchases != null && purchases.size() > 0) {
            log("{handlePurchasesList} Purchases list count: " + purchases.size());
            // Only the last PURCHASED entry in the list is kept for consumption; earlier ones are
            // indexed but not consumed in this pass.
            pendingPurchase = null; // Clear pending purchase by default
            String pendingList = "";

            // Cycle through existing, possibly uninitialized purchases
            Iterator iterator = purchases.iterator();
            while (iterator.hasNext()) {
                Purchase purchase = (Purchase) iterator.next();

                String purchaseToken = purchase.getPurchaseToken();
                if (purchaseToken == null || purchaseToken.length() == 0) {
                    purchaseToken = getFirstProductId(purchase);
                }

                // Must happen before consumption, because onConsumeResponse looks the purchase up
                // by its token.
                purchasesByToken.put(purchaseToken, purchase);
                log("{handlePurchasesList} purchase: " + purchase);
                log("{handlePurchasesList} getSku: " + getFirstProductId(purchase));
                log("{handlePurchasesList} getObfuscatedAccountId()=" + purchase.getAccountIdentifiers().getObfuscatedAccountId());
                log("{handlePurchasesList} getObfuscatedProfileId()=" + purchase.getAccountIdentifiers().getObfuscatedProfileId());
                log("{handlePurchasesList} getOrderId()=" + purchase.getOrderId());
                log("{handlePurchasesList} getPurchaseToken()=" + purchase.getPurchaseToken());
                log("{handlePurchasesList} isAcknowledged()=" + purchase.isAcknowledged());

                int state = purchase.getPurchaseState();
                if (state == Purchase.PurchaseState.PURCHASED) {
                    log("{handlePurchasesList} Purchased item found: " + getFirstProductId(purchase));
                    pendingPurchase = purchase;
                } else if (state == Purchase.PurchaseState.PENDING) {
                    log("{handlePurchasesList} Pending item found: " + getFirstProductId(purchase));

                    // Load purchase title for pending dialog
                    String itemTitle = getFirstProductId(purchase);
                    ProductDetails productDetails = findProductDetails(itemTitle, skuDetails);
                    if (productDetails != null) {
                        itemTitle = productDetails.getTitle();
                    }
                    if (pendingList.length() > 0) {
                        pendingList += "\n";
                    }
                    pendingList += "* " + itemTitle;
                } else {
                    log("{handlePurchasesList} Purchase state: UNKNOWN/" + purchase.getPurchaseState());
                }
            }

            // When pending purchases exist, consumption waits for the user to close the
            // non-cancelable dialog. The OK handler then consumes the saved purchase.
            if (pendingList.length() > 0) {
                log("{handlePurchasesList} Notifying about pending purchases...");
                new AlertDialog.Builder(PurchaseActivity.this)
                        .setTitle(pendingDialogTitle)
                        .setMessage(pendingDialogMessage + "\n\n" + pendingList)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                log("{handlePurchasesList} Pending dialog clicked");
                                if (pendingPurchase != null) {
                                    log("{handlePurchasesList} Starting consumption for saved purchase...");
                                    startConsumption(pendingPurchase);
                                    pendingPurchase = null;
                                }
                            }
                        })
                        .setNegativeButton("", null)
                        .setCancelable(false)
                        .show();
            } else {
                // Start consumption for the purchased item
                if (pendingPurchase != null) {
                    startConsumption(pendingPurchase);
                }
            }
        } else {
            log("{handlePurchasesList} No purchases provided");
        }
    }

    /**
     * Start consumption process
     */
    public void startConsumption(Purchase purchase) {

        // Cleared first so the pending-dialog OK handler cannot start the same purchase again.
        pendingPurchase = null; // Clear pending purchase on start
        // Only one notify and consume cycle can run at a time; a second call is dropped, not
        // queued.
        if (notifyInProgress) {
            // Overlapping notifies should be ignored...
            if (debugEnabled) Log.w("WSK:PurchaseActivity", "**** Warning: Notify still in progress! Consumption ignored!");
            log("Warning: Notify still in progress! Consumption ignored!");
            return;
        }

        // Check purchase parameter
        if (purchase == null) {
            if (debugEnabled) Log.w("WSK:PurchaseActivity", "**** Consuming purchase is NULL!");
            log("Problem: Consuming purchase is NULL!");
            return;
        }

        if (debugEnabled) Log.d("WSK:PurchaseActivity", "Consuming purchase for item: " + getFirstProductId(purchase));

        // Ignore consumption action for test items
        if (getFirstProductId(purchase).equals("android.test.refunded")) {
            if (debugEnabled) Log.w("WSK:PurchaseActivity", "**** Ignoring consumption for test item!");
            return;
        }

        // Get item title from saved catalog
        String purchaseSKU = getFirstProductId(purchase);    // Get SKU
        String itemTitle = "";  // Default title
        // The title is taken from the menu; it stays empty when the product is not listed.
        for (int i = 0; i < menuItems.size(); i++) {
            MenuItem menuItem = (MenuItem) menuItems.get(i);
            if (menuItem.sku.equals(purchaseSKU)) {
                itemTitle = menuItem.title;
                break;
            }
        }
        if (debugEnabled) Log.i("WSK:PurchaseActivity", "Item title: " + itemTitle);
        log("Item title: " + itemTitle);
        this.itemTitle = itemTitle;

        // Prepare paramaters
        notifyPurchase = purchase;  // Save to use across asynchronious tasks

        // Start notify task
        sendMessageToHandler(7); // Message for opening wait dialog
        if (debugEnabled) Log.i("WSK:PurchaseActivity", "{startPurchaseConsumption} Starting AsyncNotifyProcess()");
        (new NotifyTask()).execute(new Void[0]);
    }

    // Asynchronous notify process
    class NotifyTask extends AsyncTask {

        boolean notifyStarted = false;      // Initial validation parameter to start notify process
        String errorMessage = "";   // Error message to show after notify returns

        @Override
        protected void onPreExecute() {
            // This early return leaves notifyStarted false, so doNotify does nothing and
            // onNotifyFinished only hides the dialog and clears the shared fields.
            if (notifyInProgress) {
                if (debugEnabled) Log.d("WSK:PurchaseActivity", "*** WARNING: Notify still in progress!");
                log("Notify still in progress!");
                return;
            }

            // Validate notifyInProgress & purchase before starting process
            notifyInProgress = true;

            if (notifyPurchase == null) {
                if (debugEnabled) Log.d("WSK:PurchaseActivity", "*** WARNING: Notify purchase is NULL!");
                log("Notify purchase is NULL!");
                return;
            }

            // Mark notify process for execution
            notifySuccess = false;
            notifyStarted = true;
        }

        protected Boolean doNotify(Void... params) {
            if (!notifyStarted) {
                return Boolean.FALSE;  // Ignore notify when can't start
            }

            // Runs on the background thread. notifySuccess must be set to true by the subclass, or
            // the outcome counts as a failure; the returned string is shown only on failure.
            errorMessage = notifyPurchaseServer();  // Error message from sub-class notify
            return Boolean.TRUE;
        }

        @Override
        protected void onCancelled(Object result) {
            onNotifyCancelled((Boolean) result);
        }

        protected void onNotifyCancelled(Boolean result) {
            // Notify canceled
            if (debugEnabled) Log.i("WSK:PurchaseActivity", "{AsyncNotifyProcess.onCancelled}");
			sendMessageToHandler(8); // Remove consumption wait screen
            notifyInProgress = false;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            onNotifyFinished((Boolean) result);
        }

        protected void onNotifyFinished(Boolean result) {

            if (!notifyStarted) {
				sendMessageToHandler(8); // Remove consumption wait screen
            } else if (notifySuccess) {

                // Notify finished and success
                if (notifyPurchase != null) {

                    // Consumption needs a connected client. If the client dropped during the
                    // notify call, the activity ends with 10003, and the server has already been
                    // notified for a purchase that is still unconsumed.
                    if (billingClient != null && billingClient.isReady()) {
                        // Official way of consumption
                        if (debugEnabled) Log.d("WSK:PurchaseActivity", "Starting consumption...");
                        log("Starting consumption...");
                        consumePurchase(notifyPurchase);
                    } else {
                        // Needed for close and clear message loop (it's impossible to initiate consumption)
                        log("WARNING:  Consumption canceled because billingClient not ready!");
                        showToastResource(R.string.billing_could_not_finish);
                        setFinalResult(10003); // Not successfully finished
                        finish();
						sendMessageToHandler(8); // Remove consumption wait screen
                    }
                } else {
					sendMessageToHandler(8); // Remove consumption wait screen
                }
            } else {
                // Notify finished and failed

                // Is there an error message to display?
                if (!errorMessage.equals("")) {
                    showToastText(errorMessage);
                }
                if (debugEnabled) Log.e("WSK:PurchaseActivity", "**** Notify finished with error!");
                showToastResource(R.string.billing_could_not_finish);
                log("Notify unsuccessful!");
                setFinalResult(10003); // Not successfully finished
                finish();
				sendMessageToHandler(8); // Remove consumption wait screen
            }

            // Reset notify vars
            notifyPurchase = null;
            notifyInProgress = false;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doNotify((Void[]) params);
        }
    }

    // Consume purchase and return its data as result
    void consumePurchase(Purchase purchase) {
        log("{consumePurchase} purchase=" + purchase);
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                log("{onConsumeResponse} Purchase token: " + purchaseToken);
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    log("{onConsumeResponse} Success!");
                    // The token from the callback is the lookup key; with no match, placeholder
                    // values are returned, still with the success code.
                    Purchase consumedPurchase = (Purchase) purchasesByToken.get(purchaseToken);
                    String itemData;
                    String purchaseData;
                    String signature;
                    if (consumedPurchase != null) {
                        itemData = consumedPurchase.getOriginalJson();
                        purchaseData = getUpdatedPurchaseJson(consumedPurchase);
                        signature = consumedPurchase.getSignature();
                    } else {
                        itemData = "{}";
                        signature = "?";
                        purchaseData = "{}";
                    }
                    log("{onConsumeResponse} skuDetails: " + itemData);
                    resultIntent.putExtra("item", itemData);
                    resultIntent.putExtra("purchase", purchaseData);
                    resultIntent.putExtra("signature", signature);
                    resultIntent.putExtra("extra", extraBundle);
                    setFinalResult(10000); // Success
                } else {
                    log("{onConsumeResponse} Error: (" + responseCode + ") " + billingResult.getDebugMessage());
                    log("Purchase not consumed!");
                    showToastText(consumeFailedMessage);
                    setFinalResult(10003); // Not successfully finished
                }
                if (debugEnabled) Log.d("WSK:PurchaseActivity", "End consumption flow.");
                sendMessageToHandler(8); // Remove consumption wait screen
                // Both the success and failure outcomes close the activity once consumption has
                // answered.
                finish();
            }
        };

        billingClient.consumeAsync(consumeParams, consumeResponseListener);
    }

    // List menu items
    static class ViewHolder {
        int position;

        TextView titleView;
        TextView priceView;
        ImageView iconView;
        LinearLayout rowView;
    }

    // Adapter for forming list of purchase options
    class PurchaseAdapter extends ArrayAdapter {
        PurchaseAdapter() {
            // The adapter holds the menuItems list from onCreate; the list is mutated in place, so
            // it must never be replaced with a new list.
            super(PurchaseActivity.this, R.layout.item, menuItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View row;

            if (convertView == null) {
                holder = new ViewHolder();
                row = getLayoutInflater().inflate(R.layout.item, parent, false);
                holder.titleView = (TextView) row.findViewById(R.id.title);
                holder.priceView = (TextView) row.findViewById(R.id.price);
                holder.iconView = (ImageView) row.findViewById(R.id.icon);
                holder.rowView = (LinearLayout) row.findViewById(R.id.item_row);
                row.setTag(holder);
            } else {
                // Reused rows keep their earlier icon and background; setImageResource runs only
                // for nonzero icons, so a row without an icon can still show a recycled one.
                holder = (ViewHolder)convertView.getTag();
                row = convertView;
            }

            MenuItem menuItem = (MenuItem) menuItems.get(position);

            // Detect device orientation
            boolean isLandscape = false;
            try {
                Resources resources = getResources();
                if (resources != null && resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    isLandscape = true;
                }
            } catch (Exception e) {
                ErrorLogger.logError("WSK:PurchaseActivity", "{MenuPurchaseDataAdapter.getView} Problem detecting orientation!", e);
            }

            holder.position = position;
            String menuText = menuItem.title;
            boolean lineBreak = false; // True when a line break was added after ":"
            if (!menuItem.sku.equals("action") && !menuItem.sku.equals("personal")) {
                // Removes the trailing "(…)" block together with the character before it. For
                // example, "Coins (App)" becomes "Coins". A title that ends with ")" but has no
                // "(" gives index -2 here and throws.
                if (menuText.endsWith(")")) {
                    // Cut off the bracketed suffix at the end of the title
                    int bracketPosition = menuText.lastIndexOf("(");
                    menuText = menuText.substring(0, bracketPosition - 1);
                }
                // Runs after the cut so that digits inside the removed suffix are not marked up.
                // Titles go through Html.fromHtml, so "<" or "&" in a title is read as markup.
                menuText = menuText.replaceAll("(\\d+)", "<b>$1</b>"); // Make digits bold
                if (menuText.contains(": ") && !isLandscape && !compactMode) {
                    // Move items to new line after ":" char
                    menuText = menuText.replaceFirst(": ", ":<br/>");
                    lineBreak = true;
                }

                // Highlight the part starting with " +"
                if (menuText.contains("+")) {
                    if (!isLandscape && !compactMode) {
                        // Move highlight +chars to new line and make them small
                        menuText = menuText.replaceFirst(" \\+", (lineBreak ? " " : "<br/>") + "<small><font color=\"" + highlightColor + "\">+") + "</font></small>";
                    } else {
                        // Just paint + with highlight color (no new line in landscape)
                        menuText = menuText.replaceFirst(" \\+", " <font color=\"" + highlightColor + "\">+") + "</font>";
                    }
                }
            }
            holder.titleView.setText(Html.fromHtml(menuText));
            holder.priceView.setText(menuItem.price);

            if (compactMode) {

                // Set item icon
                Integer icon = 0;
                if (itemIcons != null && itemIcons.containsKey(menuItem.icon)) {
                    icon = (Integer) itemIcons.get(menuItem.icon);
                }
                // Icon 0 means no mapping or a value that could not be parsed, and leaves the view
                // as it was.
                if (icon != 0) {
                    holder.iconView.setImageResource(icon);
                }

                // Set cell background color
                Integer selectorResId = R.drawable.item_background;
                if (menuItem.sku.equals("action")) {
                    selectorResId = R.drawable.item_background_action;
                }
                if (menuItem.sku.equals("personal")) {
                    selectorResId = R.drawable.item_background_action;
                }
                // The selected style wins over the action style; selectedPosition is set in the
                // click listener.
                if (position == selectedPosition) {
                    selectorResId = R.drawable.item_background_selected;
                }
                holder.rowView.setBackgroundResource(selectorResId);
            }

            return row;
        }
    }

    // Optional button for other purchase methods
    public void onOtherPaymentsButtonClick(View v) {
        log("OtherPaymentsButtonClick");
        setFinalResult(10001); // Other payments
        finish();
    }

    // Support button click handler
    public void onSupportButtonClick(View v) {
        log("SupportButtonClick");
        setFinalResult(10006); // Support
        finish();
    }

    public void attachLogToResult() {
        // Add log data to the resulting intent
        if (!logEnabled) return;
        if (debugEnabled) Log.i("WSK:PurchaseActivity", "Preparing purchase log...");
        if (logEntries == null) return;
        // Entries are joined with "|", so an entry that contains "|" cannot be split back apart.
        String logData = TextUtils.join("|", logEntries);
        if (debugEnabled) Log.i("WSK:PurchaseActivity", "Log data: " + logData);
        resultIntent.putExtra("log", logData);
    }

    // Set final result code
    public void setFinalResult(int resultCode) {
        if (debugEnabled) Log.i("WSK:PurchaseActivity", "Final result: " + resultCode);
        this.resultCode = resultCode;
        log("Final result: " + resultCode);
        attachLogToResult();
        // The same resultIntent is reused, so extras from earlier calls stay unless they are
        // overwritten.
        setResult(resultCode, resultIntent);
    }

    // Handler for hardware Back button
    @Override
    public void onBackPressed() {
        if (debugEnabled) Log.i("WSK:PurchaseActivity", "Back key pressed");
        log("Back key pressed");
        setFinalResult(10001); // Canceled
        finish();
    }

    // Android "components" lifecycle methods
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        log("{onConfigurationChanged} @ {PurchaseActivity}");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize error logger object
        ErrorLogger.init(this.getApplicationContext());
        debugEnabled = ErrorLogger.isDebug(); // import global flag
        if (debugEnabled) Log.i("WSK:PurchaseActivity", "{onCreate}");

        // Set activity layout
        setContentView(R.layout.layout_activity_purchase);

        // Inserted as-is into font color attributes in getView.
        highlightColor = getString(R.string.wsk_billing_highlight_color); // Color string (e.g. #990000)

        // Get main data from parent Intent
        Intent startIntent = getIntent();

        // Debug flag from intent
        debugEnabled = startIntent.getBooleanExtra("debug", false);
        if (debugEnabled) Log.d("WSK:PurchaseActivity", "Creating PurchaseActivity");
        logEnabled = startIntent.getBooleanExtra("log_enabled", false);
        testEnabled = startIntent.getBooleanExtra("test_enabled", false);
        compactMode = getString(R.string.billing_compact_mode).equals("1"); // Small device mode check

        // Prepare item icon overrides array
        String iconOverridesString = getString(R.string.billing_icon_overrides);   // Syntax: item:icon;item:icon...
        // Entries without exactly one ":" are skipped without notice. Example: "gold:3;silver:1"
        // maps gold to "3" and silver to "1".
        for (String iconData : iconOverridesString.split(";")) {
            String[] splitData = iconData.split(":");

            if (splitData.length == 2) {
                String iconItem = splitData[0]; // Item SKU
                String iconNumber = splitData[1]; // Icon number

                iconOverrides.put(iconItem, iconNumber);
                if (debugEnabled) Log.i("WSK:PurchaseActivity", "Item to icon: " + iconItem + " => " + iconNumber);
            }
		}

        // Load text messages
        loadMessageStrings();

        // Prepare additional bundle
        extraBundle = new Bundle();

        // Bundle data for special purposes
        notifyBundle = startIntent.getBundleExtra("notify");
        if (notifyBundle == null) {
            log("notifyBundle is empty!");
        }

        // Set item title
        TextView itemTitleView = (TextView) this.findViewById(R.id.item_title);
        String itemTitle = startIntent.getStringExtra("title");
        // getStringExtra returns null when the extra is absent, and equals then throws; the title
        // and app_name extras must always be sent.
        if (itemTitleView != null && !itemTitle.equals("")) {
            itemTitleView.setText(itemTitle);
        }
        if (!compactMode) {
            TextView titleView = (TextView) this.findViewById(R.id.title_field);
            String appName = startIntent.getStringExtra("app_name");
            if (titleView != null && !appName.equals("")) {
                titleView.setText(appName);
            }

            // Set main window title (in taskbar)
            if (!appName.equals("")) {
                this.setTitle(appName); // for task item name
            }

            // Set icon resource number
            ImageView imageView = (ImageView) findViewById(R.id.purchase_launcher_icon);
            int iconResource = startIntent.getIntExtra("icon", 0);
            if (imageView != null && iconResource != 0) {
                imageView.setImageResource(iconResource);
            }
        }

        // Make list of items
        productIds = new ArrayList();
        String items = startIntent.getStringExtra("items");
        if (debugEnabled) Log.d("WSK:PurchaseActivity", "Items: " + items);
        log("items=" + items);

        // Special test item enabled
        if (debugEnabled && testEnabled) {
            if (debugEnabled) Log.d("WSK:PurchaseActivity", "Test item added: android.test.purchased");
            productIds.add("android.test.purchased");
        }

        // Add items from intent
        for (String itemCode : items.split(";")) {
            if (debugEnabled) Log.d("WSK:PurchaseActivity", "Adding item: " + itemCode);
            productIds.add(itemCode);
        }

        // Extra value
        extra = startIntent.getStringExtra("extra");
        if (extra == null) {
            extra = "";  // In case parameter is not set
        }
        log("extra=" + extra);

        // Random GUID parameter
        guid = startIntent.getStringExtra("guid");
        if (guid == null) {
            guid = "";  // In case GUID not defined
        }
        log("guid=" + guid);

        // Special action for external payment method
        actionText = startIntent.getStringExtra("action_text");
        if (actionText == null) {
            actionText = "";
        }
        actionNotify = startIntent.getStringExtra("action_notify");
        if (actionNotify == null) {
            actionNotify = "";
        }
        actionUrl = startIntent.getStringExtra("action_url");
        if (actionUrl == null) {
            actionUrl = "";
        }
        actionLast = startIntent.getStringExtra("action_last");
        if (actionLast == null) {
            actionLast = "";
        }
        if (!actionText.equals("")) {
            log("action=1");
        }

        // Personal action
        personalUrl = startIntent.getStringExtra("personal_url");
        if (personalUrl == null) {
            personalUrl = "";
        }
        personalText = startIntent.getStringExtra("personal_text");
        if (personalText == null) {
            personalText = "";
        }
        if (!personalText.equals("")) {
            log("personal=1");
        }

        // Disabling the option for other payment methods
        String otherMethodsDisabledString = startIntent.getStringExtra("other_disabled");
        if (otherMethodsDisabledString == null) {
            otherMethodsDisabledString = "";
        }
        otherMethodsDisabled = otherMethodsDisabledString.equals("1");
        if (debugEnabled) Log.d("WSK:PurchaseActivity", "Other methods disabled: " + otherMethodsDisabled);

        // Set "other payments" button text according to settings
        Button otherPaymentsButton = (Button) this.findViewById(R.id.other_button);
        if (otherPaymentsButton != null) {
            otherPaymentsButton.setText(otherMethodsDisabled ? R.string.wsk_billing_donate : R.string.wsk_billing_other_payments);   // Donate or Pay
        }

        // Support button make visible if needed
        Button supportButton = (Button) this.findViewById(R.id.support_button);
        if (supportButton != null) {
            String supportButtonVisible = getString(R.string.billing_support_button_visible).equals("1") ? "1" : "0"; // Visibility string
            supportButton.setVisibility(supportButtonVisible.equals("1") ? View.VISIBLE : View.GONE);
        }

        // Compact mode activation (pocket mode)
        if (compactMode) {

            // Remove additional divider line
            ListView listView = (ListView) findViewById(R.id.list);
            if (listView != null) {
                listView.setDividerHeight(0);
            }

            // Hide table row
            View headerRow = (TableRow) findViewById(R.id.donate_row);
            if (headerRow != null) {
                headerRow.setVisibility(View.GONE);
            }

            // Prepare view item icons
			String iconResourceString = startIntent.getStringExtra("icons");
			if (iconResourceString == null) {
		   		iconResourceString = "";
			}

            // View id for images
            for (String iconResourceInfo : iconResourceString.split("\\|")) {

                if (debugEnabled) Log.d("WSK:PurchaseActivity", "Parsing icon: " + iconResourceInfo);
                String[] iconResourceData = iconResourceInfo.split(":");

                // Process parsed number
                if (iconResourceData != null && iconResourceData.length == 2) {

                    String sku = iconResourceData[0];
                    String iconResourceValue = iconResourceData[1];

                    // Int value of icon drawable resource id
                    Integer iconResource = 0;
                    try {
                        iconResource = Integer.parseInt(iconResourceValue);
                    } catch (Exception e) {
                        ErrorLogger.logError("WSK:PurchaseActivity", "Can't parse {iconResourceData} value!", e);
                    }

                    itemIcons.put(sku, iconResource);
                }
            }
        }

        // Prepare catalog before start
        resultIntent = new Intent();
        menuItems = new ArrayList();

        // Fill list object
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new PurchaseAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {

                log("item_click_position=" + position);

                // Set selected view position and refresh screen state
                selectedPosition = position;
                // The row backgrounds read selectedPosition only when getView runs again, which
                // this call may not trigger.
                listView.refreshDrawableState();
                if (debugEnabled) Log.d("WSK:PurchaseActivity", "Selected list position: " + position);

				// Process null case
				if (menuItems == null) {
					return;
				}

                // Process invalid position
                MenuItem menuItem = (MenuItem) menuItems.get(position);
                if (menuItem == null) {
                    return;
                }
                if (debugEnabled) Log.d("WSK:PurchaseActivity", "Selected item id: " + menuItem.sku);
                if (menuItem.sku.equals("")) {
                    return;
                }

                // Get selected SKU
                selectedItemId = menuItem.sku;
                if (selectedItemId.equals("action")) {
                    // Call action button click method
                    if (debugEnabled) Log.w("WSK:PurchaseActivity", "Action item clicked!");
                    ClickActionButton(null);
                } else if (selectedItemId.equals("personal")) {
                    // Call personal method (not related to the app)
                    if (debugEnabled) Log.w("WSK:PurchaseActivity", "Personal action item clicked!");
                    onPersonalActionClick();
                } else {

                    // Check network availability
                    if (!isNetworkAvailable(getApplicationContext())) {
                        // This check comes before the client check, so offline users see the
                        // network message and not a connection error.
                        if (debugEnabled) Log.w("WSK:PurchaseActivity", "**** No network connection!");
                        showToastText(noNetworkMessage);
                        log("No network connection!");
                        return; // Interrupt action
                    }

                    // Processing error if billingClient not initialized
                    if (billingClient == null || !billingClient.isReady()) {
                        log("Error: {billingClient} not ready!");
                        showToastResource(R.string.billing_connection_error);
                        return; // Interrupt action
                    }

                    // Initiate purchase for selected item
                    ProductDetails productDetails = findProductDetails(selectedItemId, skuDetails);
                    if (productDetails == null) {
                        showToastResource(R.string.wsk_billing_could_not_start);
                        log("Error in purchase process! skuDetails == null");
                        return;
                    }

                    // Element for product data
                    ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                    productDetailsParamsList.add(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build()
                    );

                    // Filling in the user's ID fields...

                    obfuscatedAccountId = encodeBase64(guid);
                    obfuscatedProfileId = encodeBase64(extra);

                    // Launch the billing flow
                    log("Launch purchase flow for: " + selectedItemId + " extra: " + extra);

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList) // Products to purchase
                            .setObfuscatedAccountId(obfuscatedAccountId) // Optional param for user identification
                            .setObfuscatedProfileId(obfuscatedProfileId) // Optional param for user identification
                            .build();

                    BillingResult billingResult = billingClient.launchBillingFlow(PurchaseActivity.this, billingFlowParams);
                    int response = billingResult.getResponseCode();
                    // OK only means the flow opened; the outcome arrives in onPurchasesUpdated.
                    if (response != BillingClient.BillingResponseCode.OK) {
                        showToastResource(R.string.wsk_billing_could_not_start);
                        log("Error in purchase process! Code: " + response);
                    }
                }
            }
        });

        // Show wait screen
        setWaitScreen(true);

        // Loop Handler for onMessage events listener
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                processHandlerMessage(msg);
            }
        };

        // Purchase updates listener
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
                // Process the result.
                int billingResultCode = billingResult.getResponseCode();
                // A successful purchase goes through handlePurchases, which starts notify and
                // consume. An OK with null purchases matches none of these branches and does
                // nothing.
                if (billingResultCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    log("{purchasesUpdatedListener} Handling purchases: " + purchases.size());
                    handlePurchases(purchases); // Do next...
                } else if (billingResultCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // Handle an error caused by a user cancelling the purchase flow.
                    showToastResource(R.string.wsk_billing_canceled);
                    log("Purchase canceled by user!");
                } else {
                    // Handle any other error codes.
                    showToastResource(R.string.wsk_billing_could_not_start);
                    log("Error in purchase process! Code: " + billingResultCode);
                }
            }
        };

        purchasesByToken = new HashMap();

        // billingClient listener and instance
        try {
            billingListener = new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();

                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        // The BillingClient is ready. You can query purchases here.
                        log("{onBillingSetupFinished} Billing client is ready!");
                    } else {
                        log("{onBillingSetupFinished} Error in setup process: (" + responseCode + ") " + billingResult.getDebugMessage());

                        // Try to reconnect after a delay
                        handler.sendEmptyMessageDelayed(2, 500);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Try to reconnect after a delay
                    log("{onBillingServiceDisconnected}");

                    handler.sendEmptyMessageDelayed(2, 500);
                }
            };

            // BillingClient instance
            billingClient = BillingClient.newBuilder(this)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
            billingClient.startConnection(billingListener);
        } catch (Exception e) {
            ErrorLogger.logError("WSK:PurchaseActivity", "Can't prepare billingClient!", e);
            log("Error preparing billingClient!");

            // End activity after delay and information
            Message msg = Message.obtain();
            // Message 3 with arg1 1 finishes with a connection error. The handler drops it if
            // billingClient is null, so whether the activity actually closes depends on whether
            // the client was built before the exception.
            msg.what = 3; // Finish
            msg.arg1 = 1; // Message flag for error
            handler.sendMessageDelayed(msg, 100);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (debugEnabled) Log.i("WSK:PurchaseActivity", "{onStart}");
        log("Sending message: MSG_START:1");
        // Message 1 polls every 500 ms until the client is ready and then queries products. It
        // runs on each onStart, so coming back to the screen rebuilds the list.
        connectionState = 1; // State: 1=Wait for init
        handler.sendEmptyMessageDelayed(1, 500);

        // Update text strings according to locale
        loadMessageStrings();

        // Special notify action
        if (!actionNotify.equals("")) {
            showToastText(actionNotify);
            log("Action notify");
        }

        // Prepare personal action HTML if defined
        if (!personalText.equals("")) {
            int linkColor = ContextCompat.getColor(this, R.color.billing_link_color); // Link color
            // The mask drops the alpha byte. Example: 0xFF1E88E5 gives "#1e88e5". toHexString does
            // not pad, so a color with a red part of zero gives fewer than six digits.
            String personalColor = "#" + Integer.toHexString(linkColor & 0x00ffffff); // Extract RRGGBB part
            String personalName = getString(R.string.billing_personal_name);
            String linkString =
                "<font color=\"" + getString(R.string.billing_action_link_color) + "\"><b>" + personalName + "</b></font> " +
                "<font color=\"" + personalColor + "\">" + personalText + "</font>";

            if (debugEnabled) Log.d("WSK:PurchaseActivity", "Personal action HTML: " + linkString);
            personalHtml = linkString;
        }

        if (!actionText.equals("")) {
            int linkColor = ContextCompat.getColor(this, R.color.billing_link_color); // Link color
            String actionColor = "#" + Integer.toHexString(linkColor & 0x00ffffff);  // Extract RRGGBB part
            String actionName = getString(R.string.billing_action_name);
            String actionSuffix = getString(R.string.billing_action_suffix);
            String actionLinkColor = getString(R.string.billing_action_link_color);
            String actionHighlightColor = getString(R.string.billing_action_highlight_color);

            String linkString =
                "<font color=\"" + actionLinkColor + "\"><b>" + actionName + "</b></font> " +
                "<font color=\"" + actionColor + "\">" + actionText + "</font>";

            // Mark last item on the list
            if (actionLast.equals("1")) {
                // The suffix is added only when action_last is exactly "1".
                linkString += " <font color=\"" + actionHighlightColor + "\">" + actionSuffix + "</font>";
            }

            if (debugEnabled) Log.d("WSK:PurchaseActivity", "Action HTML: " + linkString);
            actionHtml = linkString;

            if (!compactMode) {
                // Update UI elements
                View actionTable = (TableRow) findViewById(R.id.action_row);
                if (actionTable != null) {
                    TextView actionTableTitle = (TextView) findViewById(R.id.action_name);
                    if (actionTableTitle != null) {
                        actionTableTitle.setText(Html.fromHtml(linkString));
                    }
                    actionTable.setVisibility(View.VISIBLE);

                    // Call action button
                    ImageButton donateGoButton = (ImageButton) findViewById(R.id.donate_go_button);
                    if (donateGoButton != null) {
                        donateGoButton.setVisibility(actionUrl.equals("") ? View.GONE : View.VISIBLE);
                    }
                }
                View personalRow = (TableRow) findViewById(R.id.personal_row);
                if (personalRow != null) {
                    personalRow.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        log("onResume");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        log("onRestart");
    }

    @Override
    protected void onPause() {
        super.onPause();
        log("onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        log("onStop");
        sendMessageToHandler(8); // Remove consumption wait screen

        // Empty result in case of crash on exit
        if (resultCode < 0) {
            setFinalResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy");

        if (billingClient != null) {
            log("{billingClient.endConnection()}");
            try {
                // Set before endConnection so that callbacks during or after teardown are ignored.
                connectionState = 5; // Stop all except: onDestroy
                billingClient.endConnection();
                billingClient = null;
            } catch (Exception e) {
                ErrorLogger.logError("WSK:PurchaseActivity", "Can't end connection on Destroy!", e);
            }
        }
    }

    // Message loop method for launched actions
    protected void sendMessageToHandler(int messageId) {
        if (handler != null) {
            handler.sendEmptyMessage(messageId);
        }
    }

    // Proccess incoming handler message
    private void processHandlerMessage(Message msg) {

        log("{processHandlerMessage} msg=" + msg.what);

        // Ignore incoming messages if activity in destruction fase
        if (connectionState == 5 || billingClient == null || isFinishing()) {
            log("{processHandlerMessage} Ignoring messages in destruction fase!");
            return;
        }

        if (msg.what == 5) {
            // Hide wait screen
            log("{processHandlerMessage} Set wait screen OFF...");
            setWaitScreen(false);
        } else if (msg.what == 4) {
            // Show wait screen
            log("{processHandlerMessage} Set wait screen ON...");
            setWaitScreen(true);
        } else if (msg.what == 3) {
            // End activity (finalize)
            log("{processHandlerMessage} Finish activity...");
            if (msg.arg1 == 1) {
                // Error message flag
                showToastText(connectionErrorMessage);
                setFinalResult(10005); // Connection error
            }
            finish();
        } else if (msg.what == 2) {
            // Reconnect billing client if needed...
            reconnectAttempts++;
            log("{processHandlerMessage} Reconnecting billing client... [" + reconnectAttempts + "]");
            // Twenty retries at 500 ms each give about ten seconds before the activity ends with a
            // connection error.
            if (reconnectAttempts > 20) {
                log("Error with connection!");
                showToastText(connectionErrorMessage);
                setFinalResult(10005); // Connection error
                finish();
            } else if (billingClient != null && !billingClient.isReady())  {
                billingClient.startConnection(billingListener);
            }
        } else if (msg.what == 1) {
            // Start check message
            log("{processHandlerMessage} Start check message");

            // If the billingClient is not ready, simply loop the check timer so that it starts when it is ready
            if (!billingClient.isReady()) {
                log("{processHandlerMessage} Start check message again...");
                handler.sendEmptyMessageDelayed(1, 500);
            } else {
                // Try to prepare list
                try {
                    // Checking the products available for sale...
                    queryProductDetails();
                } catch (Exception e) {
                    ErrorLogger.logError("WSK:PurchaseActivity", "Can't prepare items list!", e);
                    log("Error preparing items list!");
                    showToastText(preparingErrorMessage);
                    setFinalResult(10004); // Preparing error
                    finish();
                }
            }
        } else if (msg.what == 7) {
            // Show wait dialog for consumption
            log("{processHandlerMessage} Show consume wait progress dialog...");
            // The same dialog is reused while it exists; hideConsumeWaitDialog dismisses it and
            // sets the field back to null.
            if (consumeWaitDialog == null) {
                consumeWaitDialog = new ProgressDialog(this);
                consumeWaitDialog.setMessage(consumeWaitMessage);
                consumeWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                consumeWaitDialog.setCancelable(false);
            }
            if (consumeWaitDialog != null && connectionState != 5 && billingClient != null && !isFinishing()) {
                if (debugEnabled) Log.i("WSK:PurchaseActivity", "{startPurchaseConsumption} dialogConsumeWait.show();");
                consumeWaitDialog.show();
            }
        } else if (msg.what == 8) {
            // Hide wait screen after consumption
            log("{processHandlerMessage} Hide consume wait progress dialog...");
            hideConsumeWaitDialog();
        } else if (msg.what == 6) {
            // Get current purchases...
            log("{processHandlerMessage} Quering current purchases...");
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult result, List purchases) {
                            if (debugEnabled) Log.d("WSK:PurchaseActivity", "{onQueryPurchasesResponse} billingResult = [" + result.getResponseCode() + "] " + result.getDebugMessage());
                            // Called whatever the response code is; a failed query that passes a
                            // null or empty list is just logged.
                            handlePurchases(purchases);
                        }
                    }
            );
        }
    }

    // Show or hide wait screen over the list
    void setWaitScreen(boolean set) {
        if (debugEnabled) Log.i("WSK:PurchaseActivity", "{setWaitScreen} set = " + set);
        // Both views must exist in the layout, or findViewById returns null and this throws.
        findViewById(R.id.layout_main).setVisibility(set ? View.GONE : View.VISIBLE);
        findViewById(R.id.loading_bar).setVisibility(set ? View.VISIBLE : View.GONE);
    }

    // Log managing methods
    protected ArrayList logEntries; // Array with log data
    public void log(String value) {
        // Created on first use, because log is called in onCreate before any field setup.
        if (logEntries == null) {
            logEntries = new ArrayList();
        }

        // Null and empty entries are dropped, even when logging is on.
        if (value == null || value.equals("")) return;
        if (debugEnabled) Log.i("WSK:PurchaseActivity", "*** LOG: " + value);

        if (logEnabled) {
            logEntries.add(value);
        }
    }

    // Encode to Base64
    public String encodeBase64(String value) {
        String result = "";
        String source = value;

        if (source == null) {
            source = "";
        }

        try {
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            result = Base64.encodeToString(source.getBytes(), Base64.NO_WRAP);
        } catch (Exception e) {
            ErrorLogger.logError("WSK:PurchaseActivity", "Can't encode to Base64! (" + source + ")", e);
        }

        return result;
    }

    // Abstract method implemented in sub-class
    protected abstract String notifyPurchaseServer();

    public String getFirstProductId(Purchase purchase) {
        List<String> products = purchase.getProducts();
        // Only the first product is used; multi-product purchases are read by their first ID
        // everywhere in this class.
        if(products != null && products.size() != 0) {
            return products.get(0);
        }
        return "";
    }
}
