package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Google Play billing service (billing client API): outcome of a buy; the list may be null. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
