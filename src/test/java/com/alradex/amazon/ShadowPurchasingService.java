/*
 * Lets tests see each PurchasingService call as a line of text, in order, and answer through the
 * kept listener; nothing answers on its own, so every response comes from a test.
 */
package com.alradex.amazon;

import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.RequestId;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The Appstore's end of PurchasingService (no Appstore runs here): records each request, one line
 * a request, and keeps the registered listener so that a test can hand it the Appstore's answers.
 */
@Implements(PurchasingService.class)
public class ShadowPurchasingService {
    /**
     * Static, so it outlasts a single test; tests clear it in setUp.
     */
    static final List<String> requests = new ArrayList<>();
    /**
     * The last listener registered; a new activity's manager replaces the previous one.
     */
    static PurchasingListener listener;

    @Implementation
    protected static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    @Implementation
    protected static RequestId getUserData() {
        return record("getUserData");
    }

    @Implementation
    protected static RequestId getProductData(Set<String> skus) {
        // Copied into a sorted set so the line reads the same whatever the set's iteration order.
        return record("getProductData " + new TreeSet<>(skus));
    }

    @Implementation
    protected static RequestId getPurchaseUpdates(boolean reset) {
        return record("getPurchaseUpdates " + reset);
    }

    @Implementation
    protected static RequestId purchase(String sku) {
        return record("purchase " + sku);
    }

    @Implementation
    protected static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        record("notifyFulfillment " + receiptId + " " + result);
    }

    /**
     * Each call returns a new RequestId that no test matches against an answer.
     */
    private static RequestId record(String request) {
        requests.add(request);
        return new RequestId();
    }
}
