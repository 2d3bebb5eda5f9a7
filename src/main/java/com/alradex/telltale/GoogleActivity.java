/*
 * Connects the native engine's store and platform hooks to Google Play Billing and Play Games.
 * Billing calls made before the client is connected are not dropped: they set a request flag, and
 * onBillingSetupFinished replays them once setup succeeds. Enumeration fires two independent async
 * queries, one for product details and one for owned purchases. Each query writes into the SkuInfo
 * registry, and together they drive isDataReturned (both answered) and isDataValid (both
 * succeeded). A purchase needs product details cached by an earlier enumeration, and its outcome
 * is reported through nativeOnPurchaseComplete, which also clears the pending SKU.
 */
package com.alradex.telltale;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.VideosClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleActivity extends TelltaleActivity {
    /**
     * Request code for the Google sign-in activity, started when achievements or video capture are
     * requested without a signed-in account.
     */
    private static final int RC_SIGN_IN = 9001;
    BillingClient mBillingClient;
    /**
     * SKU of the purchase in flight, or null when none is pending; it is cleared after every
     * reported outcome.
     */
    String mCurrentPurchaseSku;
    /**
     * True only between startConnection and onBillingSetupFinished. It stops enumerate and
     * purchase from starting a second connection while one is in progress.
     */
    boolean mBillingClientConnecting = false;
    boolean mBillingClientConnected = false;
    /**
     * Set when enumerate or purchase arrives before the client is connected, so the call can be
     * replayed after setup or trigger a reconnect on disconnect.
     */
    boolean mbEnumerationRequested = false;
    boolean mbPurchaseRequested = false;
    /**
     * The Completed flags mean a query has answered, whatever the outcome. The Successful flags
     * mean it answered OK and its data was stored.
     */
    boolean mbOfferEnumerationCompleted = false;
    boolean mbOfferEnumerationSuccessful = false;
    boolean mbPurchaseEnumerationCompleted = false;
    boolean mbPurchaseEnumerationSuccessful = false;

    @Override
    public void updatePurchasesInternal() {
        Log.i("Telltale", "updatePurchasesInternal");
        enumerate();
    }

    @Override
    public void onPurchaseInternal(final String sku) {
        Log.i("Telltale", "onPurchaseInternal");
        // Overwrites any SKU already pending, so only the latest request gets its outcome
        // reported.
        mCurrentPurchaseSku = sku;
        purchase();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCurrentPurchaseSku = null;

        Log.d("Telltale", "Creating BillingClient.");
        mBillingClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                        Log.d("Telltale", "onPurchasesUpdated: " + result.getDebugMessage());
                        // Stops if the client field is null.
                        if (mBillingClient == null) return;

                        boolean purchaseSuccess = false;

                        // purchaseSuccess only means this callback concerns the pending SKU;
                        // whether it succeeded is decided by the response code below. With a null
                        // list, such as on a cancel, any pending SKU is treated as concerned, so
                        // USER_CANCELED reports failure with its message.
                        if (purchases == null) {
                            purchaseSuccess = (mCurrentPurchaseSku != null);
                        } else {
                            // Every purchased product in the update is recorded as owned, even
                            // ones other than the pending SKU. If a non-null list lacks the
                            // pending SKU, nothing is reported and the SKU stays pending.
                            for (Purchase purchase : purchases) {
                                for (String productId : purchase.getProducts()) {
                                    if (mCurrentPurchaseSku != null) {
                                        if (mCurrentPurchaseSku.equals(productId)) {
                                            purchaseSuccess = true;
                                        }
                                    }

                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        if (!purchase.isAcknowledged()) {
                                            // Only takes effect while connected; otherwise the
                                            // purchase stays unacknowledged until a later
                                            // enumeration sees it again.
                                            acknowledge(purchase);
                                        }

                                        SkuInfo newSkuInfo = SkuInfo.GetSkuInfo(productId);
                                        newSkuInfo.enabled = true;
                                        newSkuInfo.purchased = true;
                                        SkuInfo.AddSkuInfo(newSkuInfo);
                                    }
                                }
                            }
                        }

                        // Each branch reports exactly once and clears the pending SKU, so a later
                        // update does not report it again.
                        if (purchaseSuccess) {
                            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                nativeOnPurchaseComplete(mCurrentPurchaseSku, false, getPurchaseErrorMessage(result));
                                mCurrentPurchaseSku = null;
                            } else {
                                Log.d("Telltale", "Purchase successful.");
                                nativeOnPurchaseComplete(mCurrentPurchaseSku, true, "Purchase Successful");
                                mCurrentPurchaseSku = null;
                            }
                        }
                    }
                })
                .enablePendingPurchases()
                .build();

        Log.d("Telltale", "Starting connection.");
        connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void connect() {
        // Only an established connection short-circuits. A connect already in flight is guarded by
        // the callers checking mBillingClientConnecting.
        if (mBillingClientConnected) {
            return;
        }

        mBillingClientConnecting = true;

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.d("Telltale", "onBillingServiceDisconnected");
                mBillingClientConnected = false;
                // Reconnects only while a request is still waiting; an idle disconnect stays
                // disconnected until the next enumerate or purchase.
                if (mbEnumerationRequested || mbPurchaseRequested) {
                    connect();
                }
            }

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                Log.d("Telltale", "onBillingSetupFinished: " + result.getDebugMessage());

                mBillingClientConnecting = false;

                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && mBillingClient != null) {
                    mBillingClientConnected = true;

                    // Connected is already true here, so enumerate runs its queries instead of
                    // deferring again, and clearing the flag afterwards is safe.
                    if (mbEnumerationRequested) {
                        enumerate();
                        mbEnumerationRequested = false;
                    }

                    if (mbPurchaseRequested) {
                        purchase();
                        mbPurchaseRequested = false;
                    }
                } else {
                    // On failed setup a pending enumeration is marked answered but unsuccessful on
                    // both halves, rather than left waiting forever.
                    if (mbEnumerationRequested) {
                        mbOfferEnumerationCompleted = true;
                        mbPurchaseEnumerationCompleted = true;
                        mbOfferEnumerationSuccessful = false;
                        mbPurchaseEnumerationSuccessful = false;
                        mbEnumerationRequested = false;
                    }

                    // A deferred purchase is failed here with a fixed message and the pending SKU
                    // cleared.
                    if (mbPurchaseRequested) {
                        nativeOnPurchaseComplete(mCurrentPurchaseSku, false, "Error purchasing: failed to connect");
                        mCurrentPurchaseSku = null;
                        mbPurchaseRequested = false;
                    }
                }
            }
        });
    }

    private void enumerate() {
        // The Completed flags are reset before the connection check, so a deferred enumeration
        // still reads as unanswered until both queries return.
        mbOfferEnumerationCompleted = false;
        mbPurchaseEnumerationCompleted = false;

        if (!mBillingClientConnected) {
            if (!mBillingClientConnecting) {
                connect();
            }
            mbEnumerationRequested = true;
            return;
        }

        // Requests details for every known SKU as a one-time in-app product.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String sku : MySKU.getAll()) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        // The two queries below run concurrently, and either may answer first. That is why each
        // callback recomputes isDataReturned from both Completed flags.
        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetailsList) {
                Log.d("Telltale", "onProductDetailsResponse: " + result.getDebugMessage());

                mbOfferEnumerationCompleted = true;
                isDataReturned = (mbPurchaseEnumerationCompleted && mbOfferEnumerationCompleted);

                // On failure it returns after marking the query completed but before touching the
                // Successful flag or isDataValid.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // Enumeration failed
                    return;
                }

                if (mBillingClient == null) return;

                if (productDetailsList != null) {
                    for (ProductDetails productDetails : productDetailsList) {
                        // Caches the ProductDetails on the SKU entry; purchase() needs it to
                        // launch the billing flow.
                        SkuInfo newSkuInfo = SkuInfo.GetSkuInfo(productDetails.getProductId());
                        newSkuInfo.enabled = true;
                        newSkuInfo.productDetails = productDetails;
                        SkuInfo.AddSkuInfo(newSkuInfo);
                    }
                }

                mbOfferEnumerationSuccessful = true;
                isDataValid = mbPurchaseEnumerationSuccessful && mbOfferEnumerationSuccessful;
            }
        });

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                Log.d("Telltale", "onQueryPurchasesResponse: " + result.getDebugMessage());

                mbPurchaseEnumerationCompleted = true;
                // The same completion bookkeeping as the product-details callback, applied to the
                // owned-purchases half.
                isDataReturned = (mbPurchaseEnumerationCompleted && mbOfferEnumerationCompleted);

                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // Enumeration failed
                    return;
                }

                if (mBillingClient == null) return;

                if (list != null) {
                    for (Purchase purchase : list) {
                        // Pending or other non-purchased states are skipped, so only completed
                        // purchases are acknowledged and marked owned.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            if (!purchase.isAcknowledged()) {
                                acknowledge(purchase);
                            }
                            for (String productId : purchase.getProducts()) {
                                SkuInfo newSkuInfo = SkuInfo.GetSkuInfo(productId);
                                newSkuInfo.enabled = true;
                                newSkuInfo.purchased = true;
                                SkuInfo.AddSkuInfo(newSkuInfo);
                            }
                        }
                    }
                }

                mbPurchaseEnumerationSuccessful = true;
                isDataValid = mbPurchaseEnumerationSuccessful && mbOfferEnumerationSuccessful;
            }
        });
    }

    private void purchase() {
        // Defers like enumerate: it connects if no attempt is running and lets
        // onBillingSetupFinished call this again.
        if (!mBillingClientConnected) {
            if (!mBillingClientConnecting) {
                connect();
            }
            mbPurchaseRequested = true;
            return;
        }

        SkuInfo skuInfo = SkuInfo.GetSkuInfo(mCurrentPurchaseSku);
        // Product details exist only after a successful product-details query. For example,
        // purchasing a SKU before enumerate has answered reports "unknown product".
        if (skuInfo != null && skuInfo.productDetails != null) {
            BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(skuInfo.productDetails)
                    .build();

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                    .build();

            BillingResult result = mBillingClient.launchBillingFlow(this, billingFlowParams);
            // A non-OK launch is reported at once. An OK launch only opens the flow, and its
            // outcome arrives later in the PurchasesUpdatedListener.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                // Purchase failed
                nativeOnPurchaseComplete(mCurrentPurchaseSku, false, getPurchaseErrorMessage(result));
                mCurrentPurchaseSku = null;
            }
        } else {
            // Unknown sku
            nativeOnPurchaseComplete(mCurrentPurchaseSku, false, "Error purchasing: unknown product");
            mCurrentPurchaseSku = null;
        }
    }

    private void acknowledge(Purchase purchase) {
        // Returns silently when disconnected, with no retry here.
        if (!mBillingClientConnected) {
            return;
        }

        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult result) {
                // Result is ignored
            }
        });
    }

    /**
     * Maps a billing response code to a readable message. For example, USER_CANCELED gives "Error
     * purchasing: Transaction was canceled by the user."; any code not listed gives just "Error
     * purchasing".
     */
    private String getPurchaseErrorMessage(BillingResult result) {
        String rc = null;

        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                rc = "The request has reached the maximum timeout before Google Play responds.";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                rc = "The requested feature is not supported by the Play Store on the current device.";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                rc = "Transaction was canceled by the user.";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                rc = "A user billing error occurred during processing.";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                rc = "The requested product is not available for purchase.";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                rc = "The purchase failed because the item is already owned.";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                rc = "Requested action on the item failed since it is not owned by the user.";
                break;
        }

        return (rc != null) ? "Error purchasing: " + rc : "Error purchasing";
    }

    void complain(String message) {
        Log.e("Telltale", "**** Telltale Error: " + message);
    }

    void alert(String message) {
        // The dialog's single OK button has no listener, so it only dismisses the dialog.
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d("Telltale", "Showing alert dialog: " + message);
        bld.create().show();
    }

    @Override
    protected boolean isSignedInInternal() {
        // Reports the billing connection state, not Play Games sign-in.
        return mBillingClientConnected;
    }

    // Are we running on a TV?
    @Override
    protected boolean isTVInternal() {
        boolean bIsTV;

        // All three must hold: the UI mode is television, the "com.google.android.tv" feature is
        // present, and leanback is supported.
        bIsTV = ((getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION);
        if (bIsTV) {
            bIsTV = getContext().getPackageManager().hasSystemFeature("com.google.android.tv");
        }

        return bIsTV && getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    @Override
    protected void onUnlockAchievementInternal(final String achievementId) {
        // The trimmed ID is used both for the unlock call and in every log line.
        final String strippedId = achievementId.trim();
        Log.d("Telltale", "Unlocking achievement: " + strippedId);
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        // Without a signed-in account the unlock is only logged as failed; no sign-in is started,
        // unlike the achievements UI and video capture.
        if (account != null) {
            Games.getAchievementsClient(this, account).unlockImmediate(strippedId)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.d("Telltale", "Achievement unlocked: " + strippedId);
                        } else {
                            Log.e("Telltale", "Failed to unlock achievement: " + strippedId);
                        }
                    }
                });
        } else {
            Log.e("Telltale", "Failed to unlock achievement: " + strippedId + ". User is not signed in.");
        }
    }

    @Override
    protected void openAchievementUIInternal() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null) {
            Games.getAchievementsClient(this, account).getAchievementsIntent()
                .addOnCompleteListener(new OnCompleteListener<Intent>() {
                    @Override
                    public void onComplete(Task<Intent> task) {
                        if (task.isSuccessful()) {
                            Intent intent = task.getResult();
                            if (intent != null) {
                                // The result of this activity is requested under code 777,
                                // separate from RC_SIGN_IN.
                                startActivityForResult(intent, 777);
                            }
                        } else {
                            Log.e("SDL", "Failed to open achievement UI: " + task.getException().getMessage());
                        }
                    }
                });
        } else {
            // With no account, this starts the games sign-in flow (also requesting email) instead
            // of showing achievements.
            GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestEmail()
                    .build();
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions);
            startActivityForResult(googleSignInClient.getSignInIntent(), RC_SIGN_IN);
        }
    }

    @Override
    protected void startVideoRecordingInternal() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account == null) {
            Log.e("SDL", "Failed to start video recording. User is not signed in.");
            GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                    .requestEmail()
                    .build();
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions);
            startActivityForResult(googleSignInClient.getSignInIntent(), RC_SIGN_IN);
            return;
        }

        // The capture overlay is fetched asynchronously, so the log line below runs before the
        // overlay actually opens.
        VideosClient videosClient = Games.getVideosClient(this, account);
        videosClient.getCaptureOverlayIntent()
                .addOnCompleteListener(new OnCompleteListener<Intent>() {
                    @Override
                    public void onComplete(Task<Intent> task) {
                        if (task.isSuccessful()) {
                            Intent intent = task.getResult();
                            if (intent != null) {
                                startActivityForResult(intent, 777);
                            }
                       } else {
                            Log.e("SDL", "Error starting video: " + task.getException().getMessage());
                        }
                    }
                });

        Log.i("SDL", "Starting video recording");
    }

    @Override
    protected boolean isDataAvailableInternal() {
        // True once both enumeration queries have answered, even if either failed; isDataValid
        // tracks success separately.
        return isDataReturned;
    }

    @Override
    protected boolean isFacebookLoginActiveInternal() { return false; }

    @Override
    protected boolean doFacebookLoginInternal(String permissions) {
        return false;
    }

    @Override
    protected String getFacebookAcessTokenInternal(String appID) {
        return "";
    }

    @Override
    protected String getPurchaseProviderInternal() {
        return "Google";
    }
}
