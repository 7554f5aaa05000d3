package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Google Play billing service (billing client API): owned purchases callback. */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
