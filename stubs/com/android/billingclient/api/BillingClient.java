package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Play billing service (billing client API). It answers as for a user who
 * has paid nothing: the connection succeeds, no product is listed, no purchase is owned, a buy is
 * refused (BILLING_UNAVAILABLE) and there is nothing to consume. Only a test's own call to the
 * static test* methods puts products, owned or pending purchases, or the outcome of the next buy
 * into the store, which every client shares; testReset() empties it. Callbacks come on the main
 * looper.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    // The store: listed products, purchases owned or pending, and the outcome of the next buy
    private static final List<ProductDetails> products = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static int nextBuyCode = BillingResponseCode.BILLING_UNAVAILABLE;
    private static int nextBuyState = Purchase.PurchaseState.PURCHASED;
    private static int purchaseCount = 0;

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases = false;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null || !pendingPurchases) {
                throw new IllegalArgumentException("A purchases listener and pending purchases support are required");
            }
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        post(new Runnable() {
            public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        final BillingResult result = connectionResult();
        final List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                for (ProductDetails details : products) {
                    if (ProductType.INAPP.equals(product.productType) && details.getProductId().equals(product.productId)) {
                        found.add(details);
                    }
                }
            }
        }
        if (!ready) found.clear();
        post(new Runnable() {
            public void run() {
                responseListener.onProductDetailsResponse(result, found);
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final BillingResult result = connectionResult();
        final List<Purchase> owned = new ArrayList<>();
        synchronized (BillingClient.class) {
            if (ready && ProductType.INAPP.equals(params.productType)) owned.addAll(purchases);
        }
        post(new Runnable() {
            public void run() {
                responseListener.onQueryPurchasesResponse(result, owned);
            }
        });
    }

    /** Opens the buy only when a test set its outcome (testSetNextBuyResult); refused otherwise. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return connectionResult();
        int code;
        int state;
        synchronized (BillingClient.class) {
            code = nextBuyCode;
            state = nextBuyState;
            nextBuyCode = BillingResponseCode.BILLING_UNAVAILABLE;
        }
        ProductDetails details = params.productDetailsParamsList.isEmpty() ? null : params.productDetailsParamsList.get(0).productDetails;
        if (details == null || code == BillingResponseCode.BILLING_UNAVAILABLE) {
            return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Purchases are not available");
        }
        final BillingResult outcome = new BillingResult(code, "");
        final List<Purchase> bought = new ArrayList<>();
        if (code == BillingResponseCode.OK) {
            bought.add(addPurchase(details.getProductId(), state, params.obfuscatedAccountId, params.obfuscatedProfileId));
        }
        post(new Runnable() {
            public void run() {
                listener.onPurchasesUpdated(outcome, bought.isEmpty() ? null : bought);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /** Consumes an owned (PURCHASED) purchase: it is no longer owned. Anything else is not owned. */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        int code = ready ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.SERVICE_DISCONNECTED;
        synchronized (BillingClient.class) {
            for (Iterator<Purchase> it = purchases.iterator(); ready && it.hasNext(); ) {
                Purchase purchase = it.next();
                if (purchase.getPurchaseToken().equals(params.purchaseToken)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    it.remove();
                    code = BillingResponseCode.OK;
                    break;
                }
            }
        }
        final BillingResult result = new BillingResult(code, code == BillingResponseCode.OK ? "" : "Item not owned");
        post(new Runnable() {
            public void run() {
                responseListener.onConsumeResponse(result, params.purchaseToken);
            }
        });
    }

    private BillingResult connectionResult() {
        return ready ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static synchronized Purchase addPurchase(String productId, int state, String accountId, String profileId) {
        purchaseCount++;
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "order." + purchaseCount)
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", state)
                    .put("purchaseToken", "token." + purchaseCount)
                    .put("acknowledged", false);
            if (accountId != null && !accountId.equals("")) json.put("obfuscatedAccountId", accountId);
            if (profileId != null && !profileId.equals("")) json.put("obfuscatedProfileId", profileId);
            Purchase purchase = new Purchase(json.toString(), "");
            purchases.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Test hooks: only a test's own call changes the store's unpaid default ----

    /** For tests: the store lists this one-time product from now on. */
    public static synchronized ProductDetails testAddProduct(String productId, String title, String description,
            String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
        ProductDetails details = new ProductDetails(productId, title, description,
                new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, priceCurrencyCode));
        products.add(details);
        return details;
    }

    /** For tests: the user already owns (PurchaseState.PURCHASED) or waits for (PENDING) this product. */
    public static Purchase testAddPurchase(String productId, int purchaseState) {
        return addPurchase(productId, purchaseState, "", "");
    }

    /**
     * For tests: the next launchBillingFlow opens and ends with responseCode (e.g. USER_CANCELED);
     * with OK the user gets the product in purchaseState (PURCHASED or PENDING). Used once.
     */
    public static synchronized void testSetNextBuyResult(int responseCode, int purchaseState) {
        nextBuyCode = responseCode;
        nextBuyState = purchaseState;
    }

    /** For tests: the purchases owned or pending now (a consumed one is gone). */
    public static synchronized List<Purchase> testGetPurchases() {
        return new ArrayList<>(purchases);
    }

    /** For tests: back to the unpaid default. */
    public static synchronized void testReset() {
        products.clear();
        purchases.clear();
        nextBuyCode = BillingResponseCode.BILLING_UNAVAILABLE;
        nextBuyState = Purchase.PurchaseState.PURCHASED;
    }
}
