package com.alradex.amazon;

import com.alradex.telltale.ShadowEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's Amazon side (libmain, not rebuilt): the JNI caches are no-ops
 * and a receipt handed over for verification is recorded with the engine's other calls.
 */
@Implements(AmazonActivity.class)
public class ShadowAmazonEngine extends ShadowEngine {
    /**
     * One line with the four arguments in call order, so a test compares the whole call with a
     * single string.
     */
    @Implementation
    protected static void verifyReceipt(String purchaseToken, String userId, String itemDetails, String itemPurchaseState) {
        calls.add("verifyReceipt " + purchaseToken + " " + userId + " " + itemDetails + " " + itemPurchaseState);
    }
}
