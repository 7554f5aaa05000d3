package com.android.billingclient.api;

/** Stand-in for the Google Play billing service (billing client API): consume callback. */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
