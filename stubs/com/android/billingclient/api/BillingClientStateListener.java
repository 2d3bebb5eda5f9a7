/*
 * Play Billing stand-in (the Play Store's billing library is not served): a listener the store answers on the main looper.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult result);
}
