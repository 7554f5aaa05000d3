package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the Google Play billing service (billing client API): product query callback. */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
