/*
 * Checks TelltaleActivity's static helpers on a fully started WDActivityGoogle under Robolectric.
 * They cover device queries, storage and expansion file paths, opening links, the permission flow,
 * the login and text dialogs, and audio focus. Results bound for the engine are read from
 * ShadowEngine, so setUp clears its calls before building the activity. Dialogs and permission
 * explanations are posted to the main looper, so tests call idle() before looking for them and
 * again after clicking, before reading the outcome.
 */
package com.alradex.telltale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alradex.walkingdead100.WDActivityGoogle;
import com.alradex.walkingdead300.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TelltaleActivityTest {
    /**
     * The app's package name as it appears in the storage and OBB paths.
     */
    private static final String PACKAGE = "com.alradex.walkingdead300";

    private TelltaleActivity activity;

    @Before
    public void setUp() {
        ShadowEngine.calls.clear();
        activity = Robolectric.buildActivity(WDActivityGoogle.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceStateAndTVNeedsTheTVModeAndFeatures() {
        assertFalse(TelltaleActivity.isTV());
        RuntimeEnvironment.setQualifiers("+television");
        // The television UI mode on its own does not make the device a TV; with both system
        // features added, it does.
        assertFalse(TelltaleActivity.isTV());
        shadowOf(activity.getPackageManager()).setSystemFeature("com.google.android.tv", true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertTrue(TelltaleActivity.isTV());

        // Robolectric's default active network counts as available; removing it makes the check
        // fail.
        assertTrue(TelltaleActivity.isNetworkAvailable());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(TelltaleActivity.isNetworkAvailable());

        assertFalse(TelltaleActivity.isUsingBluetooth());
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
        // Bluetooth use follows the A2DP flag.
        assertTrue(TelltaleActivity.isUsingBluetooth());

        // The Facebook calls report nothing: an empty token and no login.
        assertEquals("", TelltaleActivity.getFacebookAcessToken("app"));
        assertFalse(TelltaleActivity.isFacebookLoginActive());
        assertFalse(TelltaleActivity.doFacebookLogin("email"));
    }

    @Test
    public void storagePathsAndExpansionFileNames() {
        String shared = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(shared, TelltaleActivity.getExternalStorageDirectory());
        // The Telltale directory is the shared storage root plus Android/data, the package and
        // files.
        assertEquals(shared + "/Android/data/" + PACKAGE + "/files", TelltaleActivity.getTelltaleStorageDirectory());
        // Exactly one entry: the app's external files directory.
        assertArrayEquals(new String[] {activity.getExternalFilesDir(null).getAbsolutePath()},
                TelltaleActivity.getExternalStorageDirs());
        // true gives the main expansion file name and false gives the patch one; the rest of the
        // name is the same.
        assertEquals(shared + "/Android/obb/" + PACKAGE + "/main.20107." + PACKAGE + ".obb",
                TelltaleActivity.getObbFileName(true));
        assertEquals(shared + "/Android/obb/" + PACKAGE + "/patch.20107." + PACKAGE + ".obb",
                TelltaleActivity.getObbFileName(false));
    }

    @Test
    public void openURLStartsAViewerAndLogsAURLThatNothingHandles() {
        // Makes startActivity throw when nothing resolves the intent, which is the failure openURL
        // is expected to log.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        // Registers a viewer for this exact intent so the first URL resolves.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);

        TelltaleActivity.openURL("https://example.com/news");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/news", started.getDataString());

        TelltaleActivity.openURL("nothing:handles-this");
        // Nothing resolves this URL, so no activity starts and the failure is logged.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("Telltale").stream()
                .anyMatch(item -> item.msg.equals("openURL failed for URL: nothing:handles-this")));
    }

    /** The system's permission screen answers the activity's last request. */
    private void answerPermissionRequest(int grantResult) {
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Granting also updates the app's permission state, so later permission checks see it.
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        // These extras are what Activity reads from a permission request's result.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grantResult});
        // Delivered as the result of the permission activity the request started, which Activity
        // routes to onRequestPermissionsResult.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
    }

    @Test
    public void permissionsAreAskedExplainedAndReported() {
        // first ask: the system request carries the id, its answer comes back through the activity
        TelltaleActivity.requestPermission(PermissionUtils.PERM_ID_READ_PHONE_STATE);
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The permission ID doubles as the request code.
        assertEquals(PermissionUtils.PERM_ID_READ_PHONE_STATE, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, asked.requestedPermissions);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        // The engine hears that permission 1 is granted only after the answer arrives.
        assertEquals("[permission 1 true]", ShadowEngine.calls.toString());
        TelltaleActivity.requestPermission(PermissionUtils.PERM_ID_READ_PHONE_STATE);
        // Asked again once granted, the answer reaches the engine at once, with no system answer
        // needed.
        assertEquals("permission 1 true", ShadowEngine.calls.get(1));

        // denied at the first ask, with no explanation wanted: refused for good
        TelltaleActivity.requestPermission(PermissionUtils.PERM_ID_WRITE_EXTERNAL_STORAGE);
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        // ID 2 is reported as false straight from the denial.
        assertEquals("permission 2 false", ShadowEngine.calls.get(2));

        // denied before: the explanation, then the system request again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        TelltaleActivity.requestPermission(PermissionUtils.PERM_ID_WRITE_EXTERNAL_STORAGE);
        // The explanation dialog is only posted, so the flow is not finished until it is answered.
        assertFalse(PermissionUtils.getPermissionDialogFinished());
        idle();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        // The message is the string resource for this permission.
        assertEquals(activity.getString(R.string.text_perm_write_external_storage),
                shadowOf(explanation).getMessage().toString());
        explanation.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(PermissionUtils.getPermissionDialogFinished());
        // The neutral button ends the explanation with a true value and asks the system again with
        // ID 2.
        assertTrue(PermissionUtils.getPermissionDialogValue());
        assertEquals(PermissionUtils.PERM_ID_WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Still three engine calls: nothing is reported until the new system request is answered.
        assertEquals(3, ShadowEngine.calls.size());
    }

    @Test
    public void loginDialogReportsOkCancelAndDismiss() {
        TelltaleActivity.openAuthDialog("walker@example.com", "Sign in to continue", false);
        // Opening only posts the dialog; it stays unfinished until a button is pressed or it is
        // dismissed.
        assertFalse(TelltaleActivity.getAuthDialogFinished());
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Sign in to continue", ((TextView) dialog.findViewById(R.id.txtLoginMessage)).getText().toString());
        assertEquals("walker@example.com", ((EditText) dialog.findViewById(R.id.txtUsername)).getText().toString());
        // With the last argument false, the linearLayoutV row is invisible.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.linearLayoutV).getVisibility());
        ((EditText) dialog.findViewById(R.id.txtPassword)).setText("secret");
        dialog.findViewById(R.id.btnOk).performClick();
        idle();
        assertTrue(TelltaleActivity.getAuthDialogFinished());
        assertFalse(TelltaleActivity.getAuthDialogCancelled());
        assertEquals("walker@example.com", TelltaleActivity.getAuthDialogUsername());
        assertEquals("secret", TelltaleActivity.getAuthDialogPassword());
        // OK reports the typed fields; the hidden verify field comes back empty.
        assertEquals("", TelltaleActivity.getAuthDialogPasswordVerify());

        TelltaleActivity.openAuthDialog(null, null, true);
        idle();
        dialog = ShadowDialog.getLatestDialog();
        // With the last argument true, that row is shown.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.linearLayoutV).getVisibility());
        dialog.findViewById(R.id.btnCancel).performClick();
        idle();
        assertTrue(TelltaleActivity.getAuthDialogFinished());
        // Cancel finishes the dialog and marks it cancelled.
        assertTrue(TelltaleActivity.getAuthDialogCancelled());

        TelltaleActivity.openAuthDialog(null, null, true);
        idle();
        // Opening again resets the cancelled flag.
        assertFalse(TelltaleActivity.getAuthDialogCancelled());
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertTrue(TelltaleActivity.getAuthDialogFinished());
        // Dismissing without a button counts as a cancel.
        assertTrue(TelltaleActivity.getAuthDialogCancelled());
    }

    @Test
    public void textDialogReportsOkAndCancelAndMasksAPassword() {
        TelltaleActivity.openGenericTextDialog("Clementine", "Name your save", false);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Name your save", ((TextView) dialog.findViewById(R.id.txtMessageGT)).getText().toString());
        EditText value = dialog.findViewById(R.id.txtValue);
        assertEquals("Clementine", value.getText().toString());
        value.setText("Lee");
        dialog.findViewById(R.id.btnOkGT).performClick();
        idle();
        assertTrue(TelltaleActivity.getGenericTextDialogFinished());
        assertFalse(TelltaleActivity.getGenericTextDialogCancelled());
        // OK hands back the edited value.
        assertEquals("Lee", TelltaleActivity.getGenericTextDialogValue());

        TelltaleActivity.openGenericTextDialog(null, null, true);
        // Unlike the login dialog, this one reads as cancelled from the moment it opens, before
        // anything is shown.
        assertTrue(TelltaleActivity.getGenericTextDialogCancelled());
        idle();
        dialog = ShadowDialog.getLatestDialog();
        // A true last argument masks the field as a password.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((EditText) dialog.findViewById(R.id.txtValue)).getInputType());
        dialog.findViewById(R.id.btnCancelGT).performClick();
        idle();
        assertTrue(TelltaleActivity.getGenericTextDialogFinished());
        assertTrue(TelltaleActivity.getGenericTextDialogCancelled());
    }

    @Test
    public void audioFocusIsGivenBackOnlyWhenLostForGood() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        activity.afChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A transient loss keeps focus.
        assertNull(shadowOf(audioManager).getLastAbandonedAudioFocusListener());
        activity.afChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss gives focus back with the activity's own listener.
        assertSame(activity.afChangeListener, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
    }
}
