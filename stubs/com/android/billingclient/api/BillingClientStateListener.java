package com.android.billingclient.api;

/** Stand-in for the Google Play billing service (billing client API): connection callbacks. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
