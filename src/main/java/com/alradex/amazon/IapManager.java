/*
 * Connects the engine's store calls to Amazon's in-app purchasing service. Requests go out through
 * PurchasingService, gated by the active flag. The service's answers come back through the
 * PurchasingListener callbacks, which record per-SKU availability and ownership in SkuInfo. A
 * successful purchase goes straight to grant, or, once receipt verification is on, goes first to
 * AmazonActivity.verifyReceipt and comes back through handleReceiptVerification.
 */
package com.alradex.amazon;

import android.util.Log;

import com.alradex.telltale.SkuInfo;
import com.alradex.telltale.TelltaleActivity;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;

/**
 * Amazon Appstore purchasing for AmazonActivity. Answers come back on the main thread; they keep
 * SkuInfo up to date, and each purchase ends in TelltaleActivity.nativeOnPurchaseComplete.
 * Requests are sent only while active, between the activity's resume and pause.
 */
public class IapManager implements PurchasingListener
{
	private static final String TAG = "Telltale";

	/**
	 * Set by activate and cleared by deactivate; the request methods send nothing while it is
	 * false.
	 */
	private boolean active = false;
	/**
	 * Turns true on the first successful product answer and never goes back; a failed answer
	 * leaves it as it was.
	 */
	private boolean productDataReceived = false;
	/**
	 * Off by default and stays on once enabled; from then on every successful purchase waits for
	 * the engine's verdict.
	 */
	private boolean receiptVerification = false;
	/**
	 * Stays null until a successful user data answer arrives, and is passed as-is to
	 * verifyReceipt.
	 */
	private String userId;
	/**
	 * The SKU of the one purchase in flight, kept so a failed answer with no receipt can still be
	 * reported by SKU; a second requestPurchase before the answer replaces it.
	 */
	private String purchaseSku;

	public IapManager(AmazonActivity activity)
	{
		PurchasingService.registerListener(activity.getApplicationContext(), this);
	}

	public void activate()
	{
		active = true;
	}

	public void deactivate()
	{
		active = false;
	}

	public boolean hasProductData()
	{
		return productDataReceived;
	}

	public void enableReceiptVerification()
	{
		receiptVerification = true;
	}

	public void requestUserData()
	{
		if (active)
			PurchasingService.getUserData();
	}

	public void requestProductData(Set<String> skus)
	{
		if (active)
			PurchasingService.getProductData(skus);
	}

	public void requestPurchaseUpdates()
	{
		// The whole history, as SkuInfo starts empty with each run
		if (active)
			PurchasingService.getPurchaseUpdates(true);
	}

	public void requestPurchase(String sku)
	{
		if (!active)
		{
			// Reported to the engine at once, without a store request, so the engine still hears
			// back.
			TelltaleActivity.nativeOnPurchaseComplete(sku, false, "Error purchasing: store not active");
			return;
		}
		purchaseSku = sku;
		PurchasingService.purchase(sku);
	}

	/**
	 * The engine's verdict on a receipt that onPurchaseResponse handed it through verifyReceipt.
	 */
	public void handleReceiptVerification(String userId, String receiptId, String sku, boolean isLegitimate)
	{
		if (isLegitimate)
		{
			grant(receiptId, sku);
			return;
		}
		// Tells the Appstore the receipt was not fulfilled before reporting failure; userId is not
		// consulted.
		PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.UNAVAILABLE);
		TelltaleActivity.nativeOnPurchaseComplete(sku, false, "Error purchasing: receipt not verified");
	}

	@Override
	public void onUserDataResponse(UserDataResponse response)
	{
		Log.i(TAG, "onUserDataResponse: " + response.getRequestStatus());
		if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL)
			userId = response.getUserData().getUserId();
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response)
	{
		Log.i(TAG, "onProductDataResponse: " + response.getRequestStatus());
		if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL)
			return;

		// SKUs in neither list keep whatever enabled value SkuInfo already holds.
		for (Product product : response.getProductData().values())
			setAvailable(product.getSku(), true);
		for (String sku : response.getUnavailableSkus())
			setAvailable(sku, false);
		productDataReceived = true;
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
		Log.i(TAG, "onPurchaseUpdatesResponse: " + response.getRequestStatus());
		if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
			return;

		for (Receipt receipt : response.getReceipts())
		{
			SkuInfo info = SkuInfo.GetSkuInfo(receipt.getSku());
			// Receipts are applied in order, so for one SKU the last receipt decides; a canceled
			// one marks it not purchased.
			info.purchased = !receipt.isCanceled();
			SkuInfo.AddSkuInfo(info);
		}
		// Fetches the next page; false continues the history rather than restarting it.
		if (response.hasMore())
			PurchasingService.getPurchaseUpdates(false);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response)
	{
		// Taken and cleared before any check, so the pending SKU is gone after both success and
		// failure.
		String sku = purchaseSku;
		purchaseSku = null;
		Log.i(TAG, "onPurchaseResponse: " + response.getRequestStatus());
		if (response.getRequestStatus() != PurchaseResponse.RequestStatus.SUCCESSFUL)
		{
			// The status name becomes the message, e.g. INVALID_SKU gives "Error purchasing:
			// INVALID_SKU".
			TelltaleActivity.nativeOnPurchaseComplete(sku, false, "Error purchasing: " + response.getRequestStatus());
			return;
		}

		Receipt receipt = response.getReceipt();
		// Nothing is fulfilled yet on the verification path; the receipt waits until
		// handleReceiptVerification brings the verdict.
		if (receiptVerification)
			AmazonActivity.verifyReceipt(receipt.getReceiptId(), userId, receipt.getSku(), response.getRequestStatus().toString());
		else
			grant(receipt.getReceiptId(), receipt.getSku());
	}

	private void grant(String receiptId, String sku)
	{
		// Ownership is recorded first, then the Appstore is told the item was fulfilled, then the
		// engine gets its success message.
		SkuInfo info = SkuInfo.GetSkuInfo(sku);
		info.purchased = true;
		SkuInfo.AddSkuInfo(info);
		PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
		TelltaleActivity.nativeOnPurchaseComplete(sku, true, "Purchase Successful");
	}

	private static void setAvailable(String sku, boolean available)
	{
		SkuInfo info = SkuInfo.GetSkuInfo(sku);
		info.enabled = available;
		SkuInfo.AddSkuInfo(info);
	}
}
