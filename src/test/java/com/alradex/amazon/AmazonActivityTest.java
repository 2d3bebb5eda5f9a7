/*
 * Drives AmazonActivity under Robolectric with ShadowPurchasingService in place of the Appstore.
 * TelltaleActivity's static entry points send requests, which the shadow records as strings, and
 * the tests then play the Appstore's answers into the registered listener by hand. Assertions read
 * three static stores: the request log, the calls ShadowEngine recorded for the native engine, and
 * the SkuInfo state that TelltaleActivity exposes.
 */
package com.alradex.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alradex.telltale.MySKU;
import com.alradex.telltale.ShadowEngine;
import com.alradex.telltale.SkuInfo;
import com.alradex.telltale.TelltaleActivity;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPurchasingService.class)
public class AmazonActivityTest {
    private static final String EPISODE2 = "com.alradex.wds300.episode2";
    private static final String EPISODE5 = "com.alradex.wds300.episode5";
    private static final String SEASON = "com.alradex.wds300.multi";
    /**
     * Its user ID shows up in the verifyReceipt call the verification test expects.
     */
    private static final UserData USER = new UserDataBuilder().setUserId("amzn1.account.walker").setMarketplace("US").build();

    private ActivityController<AmazonActivity> controller;

    @Before
    public void setUp() {
        ShadowEngine.calls.clear();
        ShadowPurchasingService.requests.clear();
        SkuInfo.SkuInfos.clear();
        // setup runs create, start and resume, so the manager is already active and has recorded
        // its first getUserData; the static stores are emptied first so no earlier test's entries
        // show.
        controller = Robolectric.buildActivity(AmazonActivity.class).setup();
    }

    /**
     * Throws if nothing has been recorded; tests call it only after a request.
     */
    private static String lastRequest() {
        return ShadowPurchasingService.requests.get(ShadowPurchasingService.requests.size() - 1);
    }

    private static String engineGot() {
        return ShadowEngine.calls.get(ShadowEngine.calls.size() - 1);
    }

    /**
     * A null cancel date gives a live receipt; any date marks it canceled, which the purchase
     * history turns into not purchased.
     */
    private static Receipt receipt(String receiptId, String sku, Date cancelDate) {
        return new ReceiptBuilder().setReceiptId(receiptId).setSku(sku).setProductType(ProductType.ENTITLED)
                .setPurchaseDate(new Date()).setCancelDate(cancelDate).build();
    }

    /**
     * Calls the listener directly on the test thread, so the manager has reacted by the time this
     * returns; the receipt may be null for a failed status.
     */
    private static void purchaseAnswer(PurchaseResponse.RequestStatus status, Receipt receipt) {
        ShadowPurchasingService.listener.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(status).setUserData(USER).setReceipt(receipt).build());
    }

    /**
     * Every answer lists EPISODE5 as unavailable, so a successful one always disables it.
     */
    private static void productAnswer(ProductDataResponse.RequestStatus status, Map<String, Product> products) {
        ShadowPurchasingService.listener.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(status).setProductData(products).setUnavailableSkus(Collections.singleton(EPISODE5)).build());
    }

    @Test
    public void startActivatesAndAsksForUserDataAndPauseDeactivates() {
        assertEquals("[getUserData]", ShadowPurchasingService.requests.toString());
        assertEquals("Amazon", TelltaleActivity.getPurchaseProvider());
        assertFalse(TelltaleActivity.isTV());
        // isTV follows the device model: the model set here makes it report a TV.
        ShadowBuild.setModel("AFTMM");
        assertTrue(TelltaleActivity.isTV());

        controller.pause();
        // While paused, neither call reaches the store, and the purchase fails straight to the
        // engine.
        TelltaleActivity.updatePurchases();
        TelltaleActivity.onPurchase(EPISODE2);
        assertEquals("[getUserData]", ShadowPurchasingService.requests.toString());
        assertEquals("purchase " + EPISODE2 + " false Error purchasing: store not active", engineGot());
        controller.resume();
        // Each resume asks for user data again.
        assertEquals("[getUserData, getUserData]", ShadowPurchasingService.requests.toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void catalogueComesFromTheAppstoresAnswers() {
        TelltaleActivity.updatePurchases();
        // The shadow sorts the SKU set, so the expected list is sorted too; the catalogue and the
        // full purchase history are asked for together.
        assertEquals("[getUserData, getProductData " + MySKU.getAll().stream().sorted().toList() + ", getPurchaseUpdates true]",
                ShadowPurchasingService.requests.toString());
        productAnswer(ProductDataResponse.RequestStatus.FAILED, Collections.emptyMap());
        // A failed product answer leaves the data marked as not available.
        assertFalse(TelltaleActivity.isDataAvailable());

        TelltaleActivity.updatePurchases();
        Map<String, Product> products = new HashMap<>();
        for (String sku : Arrays.asList(EPISODE2, SEASON)) {
            products.put(sku, new ProductBuilder().setSku(sku).setProductType(ProductType.ENTITLED).setTitle(sku)
                    .setDescription(sku).setPrice("$4.99").setSmallIconUrl("icon").build());
        }
        productAnswer(ProductDataResponse.RequestStatus.SUCCESSFUL, products);
        assertTrue(TelltaleActivity.isDataAvailable());
        // Availability lookups ignore case: the upper-case SKU is found.
        assertTrue(TelltaleActivity.isProductAvailable(EPISODE2.toUpperCase()));
        assertFalse(TelltaleActivity.isProductAvailable(EPISODE5));

        ShadowPurchasingService.listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder()
                .setRequestId(new RequestId()).setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
                .setUserData(USER).setHasMore(true)
                .setReceipts(Arrays.asList(receipt("r1", EPISODE2, null), receipt("r2", SEASON, new Date()))).build());
        // r1 has no cancel date and r2 has one, so only EPISODE2 counts as purchased; hasMore asks
        // for the next page with reset false.
        assertTrue(TelltaleActivity.isProductPurchased(EPISODE2));
        assertFalse(TelltaleActivity.isProductPurchased(SEASON));
        assertEquals("getPurchaseUpdates false", lastRequest());

        int asked = ShadowPurchasingService.requests.size();
        TelltaleActivity.updatePurchases();
        // With product data in, updatePurchases sends nothing more.
        assertEquals(asked, ShadowPurchasingService.requests.size());
        controller.pause().resume();
        // A pause and resume fetches the whole purchase history again.
        assertEquals("getPurchaseUpdates true", lastRequest());
    }

    @Test
    public void purchaseIsFulfilledWhenGrantedAndReportedWhenNot() {
        TelltaleActivity.onPurchase("COM.ALRADEX.WDS300.EPISODE2");
        // The upper-case SKU reaches the store in lower case.
        assertEquals("purchase " + EPISODE2, lastRequest());
        purchaseAnswer(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("r1", EPISODE2, null));
        assertEquals("purchase " + EPISODE2 + " true Purchase Successful", engineGot());
        // The grant also marks the receipt FULFILLED with the Appstore.
        assertEquals("notifyFulfillment r1 FULFILLED", lastRequest());
        assertTrue(TelltaleActivity.isProductPurchased(EPISODE2));

        TelltaleActivity.onPurchase(SEASON);
        // A failed answer has no receipt; the message comes from the status name and the SKU from
        // the pending purchase.
        purchaseAnswer(PurchaseResponse.RequestStatus.INVALID_SKU, null);
        assertEquals("purchase " + SEASON + " false Error purchasing: INVALID_SKU", engineGot());
        assertFalse(TelltaleActivity.isProductPurchased(SEASON));
    }

    @Test
    public void verifiedPurchaseWaitsForTheEnginesVerdict() {
        // The user data answer comes first so the manager has a user ID to pass on with the
        // receipt.
        ShadowPurchasingService.listener.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(USER).build());
        controller.get().enableReceiptVerification();

        TelltaleActivity.onPurchase(SEASON);
        purchaseAnswer(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("r2", SEASON, null));
        // The engine got only the verification request and no completion, and no fulfillment
        // followed the purchase request.
        assertEquals("[verifyReceipt r2 amzn1.account.walker " + SEASON + " SUCCESSFUL]", ShadowEngine.calls.toString());
        assertEquals("purchase " + SEASON, lastRequest());
        controller.get().onReceiptVerificationComplete("amzn1.account.walker", "r2", SEASON, false);
        assertEquals("purchase " + SEASON + " false Error purchasing: receipt not verified", engineGot());
        // A refused verdict marks the receipt UNAVAILABLE and leaves the SKU unpurchased.
        assertEquals("notifyFulfillment r2 UNAVAILABLE", lastRequest());
        assertFalse(TelltaleActivity.isProductPurchased(SEASON));

        // The verdict needs no pending purchase or earlier receipt: r3 was never answered, yet it
        // is granted and fulfilled.
        controller.get().onReceiptVerificationComplete("amzn1.account.walker", "r3", SEASON, true);
        assertEquals("purchase " + SEASON + " true Purchase Successful", engineGot());
        assertEquals("notifyFulfillment r3 FULFILLED", lastRequest());
        assertTrue(TelltaleActivity.isProductPurchased(SEASON));
    }
}
