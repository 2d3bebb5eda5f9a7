/*
 * Runs WDActivityGoogle under Robolectric, with ShadowEngine recording what the native engine is
 * handed. setUp stops after create, so the store connection and sign-in have started, but nothing
 * they post runs until a test calls idle(). Tests can therefore check state both before and after
 * the looper drains. They drive the activity through TelltaleActivity's static calls and reach the
 * listener and billing client through the GoogleActivity reference.
 */
package com.alradex.telltale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.alradex.walkingdead100.WDActivityGoogle;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleActivityTest {
    private static final String EPISODE3 = "com.alradex.wds300.episode3";

    private ActivityController<WDActivityGoogle> controller;
    private GoogleActivity activity;

    @Before
    public void setUp() {
        ShadowEngine.calls.clear();
        SkuInfo.SkuInfos.clear();
        // A static flag, so it is reset here; the catalogue test expects no data before the looper
        // runs.
        TelltaleActivity.isDataReturned = false;
        // the store answers once the test runs the main looper
        controller = Robolectric.buildActivity(WDActivityGoogle.class).create();
        activity = controller.get();
    }

    @After
    public void signOut() {
        zbn.zbc(activity).zbd();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String engineGot() {
        return ShadowEngine.calls.get(ShadowEngine.calls.size() - 1);
    }

    /**
     * After this, the sign-in checks in the achievement and video tests pass.
     */
    private void signIn() {
        zbn.zbc(activity).zbe(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN, GoogleSignInAccount.createDefault());
    }

    @Test
    public void startTakesFocusConnectsAndReleasesOnDestroy() {
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        // create already registered this activity as the static current one; destroy clears it at
        // the end.
        assertSame(activity, TelltaleActivity.getTelltaleActivity());
        assertNotNull(audio.getLastAudioFocusRequest());
        assertEquals("Google", TelltaleActivity.getPurchaseProvider());
        assertFalse(TelltaleActivity.isSignedIn());
        idle();
        // The connection finishes only when the looper drains.
        assertTrue(TelltaleActivity.isSignedIn());

        controller.start().resume().pause();
        // Pause gives audio focus back with the activity's own listener; the next resume asks
        // again with a new request.
        assertSame(activity.afChangeListener, audio.getLastAbandonedAudioFocusListener());
        ShadowAudioManager.AudioFocusRequest taken = audio.getLastAudioFocusRequest();
        controller.resume();
        assertNotSame(taken, audio.getLastAudioFocusRequest());
        assertSame(activity.afChangeListener, audio.getLastAudioFocusRequest().listener);
        controller.pause().stop().destroy();
        assertNull(TelltaleActivity.getTelltaleActivity());
    }

    @Test
    public void catalogueAskedBeforeTheConnectionEndsWithTheStoreProducts() {
        TelltaleActivity.updatePurchases();
        // Asked for before the connection has ended, the catalogue is not in yet.
        assertFalse(TelltaleActivity.isDataAvailable());
        idle();

        assertTrue(TelltaleActivity.isDataAvailable());
        for (String sku : MySKU.getAll()) {
            // Every known SKU is also found in upper case, and none starts out purchased.
            assertTrue(TelltaleActivity.isProductAvailable(sku.toUpperCase()));
            assertFalse(TelltaleActivity.isProductPurchased(sku));
        }
        // episode9 is not part of the catalogue.
        assertFalse(TelltaleActivity.isProductAvailable("com.alradex.wds300.episode9"));
    }

    @Test
    public void purchaseIsRefusedUnpaidAndGrantedAndAcknowledgedWhenPaid() {
        TelltaleActivity.onPurchase("com.alradex.wds300.episode9");
        idle();
        // No purchase is made for a SKU outside the catalogue; the engine gets the failure once
        // the looper runs.
        assertEquals("purchase com.alradex.wds300.episode9 false Error purchasing: unknown product", engineGot());

        TelltaleActivity.updatePurchases();
        idle();
        TelltaleActivity.onPurchase("COM.ALRADEX.WDS300.EPISODE3");
        idle();
        // Without payNextPurchase, the billing client answers with a user cancellation, which is
        // passed to the engine as the message.
        assertEquals("purchase " + EPISODE3 + " false Error purchasing: Transaction was canceled by the user.", engineGot());
        assertFalse(TelltaleActivity.isProductPurchased(EPISODE3));

        // Makes the next purchase succeed.
        activity.mBillingClient.payNextPurchase();
        TelltaleActivity.onPurchase(EPISODE3);
        idle();
        assertEquals("purchase " + EPISODE3 + " true Purchase Successful", engineGot());
        assertTrue(TelltaleActivity.isProductPurchased(EPISODE3));
        final List<Purchase> held = new ArrayList<>();
        activity.mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> held.addAll(purchases));
        idle();
        // A granted purchase has been acknowledged with the store by the time the looper drains.
        assertTrue(held.get(0).isAcknowledged());
    }

    @Test
    public void achievementsAskForSignInThenUnlockAndOpen() {
        TelltaleActivity.openAchievementUI();
        // While signed out, opening achievements starts an activity with request 9001 instead.
        assertEquals(9001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        TelltaleActivity.onUnlockAchievement("first_walker");
        // While signed out, unlocking only logs a failure.
        assertTrue(logged("Failed to unlock achievement: first_walker. User is not signed in."));

        signIn();
        TelltaleActivity.openAchievementUI();
        // Surrounding spaces are trimmed before the unlock, as the logged ID shows.
        TelltaleActivity.onUnlockAchievement("  first_walker ");
        idle();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Once signed in, the achievements screen opens with request 777.
        assertEquals(777, started.requestCode);
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", started.intent.getAction());
        assertTrue(logged("Achievement unlocked: first_walker"));
    }

    @Test
    public void videoRecordingAsksForSignInThenOpensTheOverlay() {
        TelltaleActivity.startVideoRecording();
        // Same pattern as achievements: 9001 while signed out, then 777 with the capture overlay
        // action once signed in.
        assertEquals(9001, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        signIn();
        TelltaleActivity.startVideoRecording();
        idle();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(777, started.requestCode);
        assertEquals("com.google.android.gms.games.SHOW_CAPTURE_OVERLAY", started.intent.getAction());
    }

    private static boolean logged(String message) {
        // Searches every line logged under the Telltale tag.
        return ShadowLog.getLogsForTag("Telltale").stream().anyMatch(item -> item.msg.equals(message));
    }
}
