/*
 * Play Billing stand-in (the Play Store's billing library is not served): a listener the store answers on the main looper.
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetailsList);
}
