/*
 * Connects the purchase hooks of TelltaleActivity to an IapManager and ties that manager to the
 * activity's lifecycle: it is activated on resume and deactivated on pause. Native code gets
 * method IDs once when the class loads, and gets a reference to this instance in onCreate before
 * the manager exists. Product data, purchase requests and receipt verification results all go
 * through the manager. The remaining hooks return fixed values, apart from TV detection, which
 * checks the hardware model.
 */
package com.alradex.amazon;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;

import com.alradex.telltale.MySKU;
import com.alradex.telltale.TelltaleActivity;

public class AmazonActivity extends TelltaleActivity
{
	private IapManager iapManager;

	/**
	 * Runs once when the class loads, before any instance exists, so the cached method IDs are
	 * ready before onCreate.
	 */
	static
	{
		cacheJniMethodIds();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Comes after super.onCreate and before the manager is built, so native code can hold this
		// instance from the start.
		cacheJniObjectReference();

		iapManager = new IapManager(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The manager is activated before any request on every resume, because onPause deactivates
		// it.
		iapManager.activate();
		iapManager.requestUserData();

		// Before product data has arrived, purchase updates are left to updatePurchasesInternal,
		// which requests them along with the product data.
		if (iapManager.hasProductData())
		{
			iapManager.requestPurchaseUpdates();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		iapManager.deactivate();
	}

	@Override
	protected void updatePurchasesInternal()
	{
		// Product data for the MySKU IDs is requested until it arrives; later calls are ignored.
		if (!iapManager.hasProductData())
		{
			iapManager.requestProductData(MySKU.getAll());
			iapManager.requestPurchaseUpdates();
		}
	}


	@Override
	protected boolean isDataAvailableInternal()
	{
		return iapManager.hasProductData();
	}

	@Override
	protected String getPurchaseProviderInternal()
	{
		return "Amazon";
	}

	@Override
	protected void onPurchaseInternal(String productId)
	{
		iapManager.requestPurchase(productId);
	}

	//---------------------------------------------------------------------------------------------------------------------
	// Receipt Verification
	//----------------------------

	public void enableReceiptVerification()
	{
		iapManager.enableReceiptVerification();
	}

	/**
	 * Passes the verification result straight on; the manager decides what a legitimate or
	 * rejected receipt means.
	 */
	public void onReceiptVerificationComplete(final String userId, final String receiptId, final String sku, final boolean isLegitimate)
	{
		iapManager.handleReceiptVerification(userId, receiptId, sku, isLegitimate);
	}
	
	@Override
	protected void startVideoRecordingInternal() { }
	
	@Override
	protected void openAchievementUIInternal() { Log.v("Telltale", "openAchievementUIInternal - not implemented!");	}
	@Override
	protected void onUnlockAchievementInternal(String achId) { Log.v("Telltale", "onUnlockAchievementInternal - not implemented!"); }

	@Override
	protected String getFacebookAcessTokenInternal(String appId) 
	{ 
		Log.i("Telltale", "getFacebookAcessTokenInternal - not implemented!");
		return "";
	}

	@Override
	protected boolean isFacebookLoginActiveInternal() 
	{ 
		Log.i("Telltale", "isFacebookLoginActiveInternal - not implemented!"); 
		return false; 
	}

	@Override
	protected boolean doFacebookLoginInternal(String permissionsCSV) 
	{ 
		Log.i("Telltale", "doFacebookLoginInternal - not implemented!"); 
		return false; 
	}

	@Override
	protected boolean isSignedInInternal()
	{
		return false;
	}
	
	// Fire TV models report hardware names starting with "aft"
	@SuppressLint("DefaultLocale") 
	@Override
	protected boolean isTVInternal()
	{
		// For example, a model string "AFTxyz" becomes "aftxyz" and returns true, while "XYZ"
		// returns false.
		return getHardwareModel().toLowerCase().startsWith("aft");
	}
	
	private static native void cacheJniMethodIds();
	private native void cacheJniObjectReference();

	static native void verifyReceipt(String purchaseToken, String userId, String itemDetails, String itemPurchaseState);
}
