/*
 * Maps internal permission IDs to Android permission names and string resources, classifies a
 * permission's runtime state, and shows one-button dialogs. checkPermissionStatus combines the
 * grant check, the system's rationale hint and a per-permission SharedPreferences flag. Both
 * dialog entry points go through showPermissionDialog, which posts an AlertDialog to the UI thread
 * and records its progress in one shared PermissionDialogStatus that other threads poll through
 * getPermissionDialogFinished and getPermissionDialogValue.
 */
package com.alradex.telltale;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alradex.walkingdead300.R;

public class PermissionUtils {
    /**
     * Results of checkPermissionStatus; GRANTED is also returned on devices without runtime
     * permissions.
     */
    public static final int PERM_STATUS_GRANTED = 0;
    public static final int PERM_STATUS_FIRSTTIME_ASKED = 1;
    public static final int PERM_STATUS_PREVIOUSLY_DENIED = 2;
    public static final int PERM_STATUS_PERMANENTLY_DENIED = 3;

    /**
     * Internal IDs, also used as the request code in askForPermission, so a permission result
     * carries the same ID.
     */
    public static final int PERM_ID_READ_PHONE_STATE   = 1;
    public static final int PERM_ID_WRITE_EXTERNAL_STORAGE = 2;



    private static final String PERM_PREFS_NAME = "PermissionPrefs";


    public static boolean isPermissionRequired(int inPermID) {
        return false;
    }

    public static String getPermissionString(int inPermID)
    {
        // Unknown IDs yield an empty string.
        switch(inPermID)
        {
            case PERM_ID_READ_PHONE_STATE: return Manifest.permission.READ_PHONE_STATE;
            case PERM_ID_WRITE_EXTERNAL_STORAGE: return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            default: return "";
        }
    }

    public static String getPermissionExplanation(Activity inActivity, int inPermID)
    {
        switch(inPermID)
        {
            case PERM_ID_READ_PHONE_STATE: return inActivity.getString(R.string.text_perm_read_phone_state);
            case PERM_ID_WRITE_EXTERNAL_STORAGE: return inActivity.getString(R.string.text_perm_write_external_storage);
            default: return "";
        }
    }

    public static String getPermissionExitMessage(Activity inActivity, int inPermID)
    {
        // Only the write-storage ID has an exit message; any other ID gives an empty dialog
        // message.
        switch(inPermID)
        {
            case PERM_ID_WRITE_EXTERNAL_STORAGE: return inActivity.getString(R.string.text_perm_write_external_storage_exit);
            default: return "";
        }
    }

    public static boolean usesRuntimePermissions() {
        // Runtime prompts exist from API 23; below that shouldAskForPermission is always false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasPermission(Context inContext, String in_perm) {
        return (ContextCompat.checkSelfPermission(inContext, in_perm) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean shouldAskForPermission(Context inContext, String in_perm) {
        return usesRuntimePermissions() && !hasPermission(inContext, in_perm);
    }

    public static void askForPermission(Activity inActivity, String in_perm, int in_code) {
        ActivityCompat.requestPermissions(inActivity, new String[]{in_perm}, in_code);
    }

    public static int checkPermissionStatus(Activity inActivity, String inPermissionName)
    {
        // Example: below API 23, or when granted, the result is GRANTED. Otherwise a rationale
        // hint gives PREVIOUSLY_DENIED; with no hint and no stored flag the result is
        // FIRSTTIME_ASKED and the flag is stored; with no hint and a stored flag it is
        // PERMANENTLY_DENIED.
        if(shouldAskForPermission(inActivity, inPermissionName))
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(inActivity, inPermissionName))
            {
                return PERM_STATUS_PREVIOUSLY_DENIED;
            }
            else if (isFirstTimeAskingForPermission(inActivity, inPermissionName))
            {
                // The flag is written when this status is reported, before any request is made, so
                // the next call without a rationale reports PERMANENTLY_DENIED.
                setAskedForPermission(inActivity, inPermissionName);

                return PERM_STATUS_FIRSTTIME_ASKED;
            }
            else
            {
                return PERM_STATUS_PERMANENTLY_DENIED;
            }
        }

        return PERM_STATUS_GRANTED;
    }


    public static void showPermissionExplanation(final Activity activity, int inPermProfileID){

        class PermissionDialogCallback implements IPermissionDialogCallback {

            private Activity mActivity;
            private int mPermissionID;

            public PermissionDialogCallback(Activity inActivity, int inPermissionID)
            {
                mActivity = inActivity;
                mPermissionID = inPermissionID;
            }

            @Override
            public void onclick(boolean b) {
                String permissionString = getPermissionString(mPermissionID);

                askForPermission(mActivity, permissionString, mPermissionID);
            }
        }

        showPermissionDialog(activity, getPermissionExplanation(activity, inPermProfileID), new PermissionDialogCallback(activity, inPermProfileID));

    }

    public static void showPermissionExitMessage(final Activity activity, int inPermProfileID){

        class PermissionDialogCallback implements IPermissionDialogCallback {

            @Override
            public void onclick(boolean b) {
                // Ends the process on either outcome, OK or dismissal.
                System.exit(0);
            }
        }

        showPermissionDialog(activity, getPermissionExitMessage(activity, inPermProfileID), new PermissionDialogCallback());

    }




    // HELPER METHODS





    private static boolean isFirstTimeAskingForPermission(Context inContext, String in_perm) {
        // A missing key reads as true, so a permission never recorded counts as first-time.
        return inContext.getSharedPreferences(PERM_PREFS_NAME, Context.MODE_PRIVATE).getBoolean(in_perm, true);
    }

    private static void setAskedForPermission(Context inContext, String in_perm) {
        SharedPreferences sharedPreference = inContext.getSharedPreferences(PERM_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putBoolean(in_perm, false);
        // commit writes synchronously, so the flag is stored before checkPermissionStatus returns.
        editor.commit();
    }


    /**
     * With finished and result defaulting to true, the getters report a finished, positive dialog
     * before any dialog has been shown.
     */
    private static class PermissionDialogStatus
    {
        public boolean finished = true;
        public boolean result = true;
        public IPermissionDialogCallback callback = null;
    };

    private interface IPermissionDialogCallback
    {
        public void onclick(boolean b);
    };

    /**
     * One shared status object, created on first use; its monitor guards all three fields between
     * the calling thread and the UI thread.
     */
    private static PermissionDialogStatus permissionDialogStatus;
    private static PermissionDialogStatus getPermissionDialogStatus()
    {
        if (permissionDialogStatus == null)
        {
            permissionDialogStatus = new PermissionDialogStatus();
        }
        return permissionDialogStatus;
    }

    /**
     * Other threads poll this until the dialog is answered, then read getPermissionDialogValue for
     * the outcome.
     */
    public static boolean getPermissionDialogFinished()
    {
        PermissionDialogStatus status = getPermissionDialogStatus();

        synchronized(status) {
            return status.finished;
        }
    }

    public static boolean getPermissionDialogValue()
    {
        PermissionDialogStatus status = getPermissionDialogStatus();

        synchronized(status) {
            return status.result;
        }
    }

    private static void showPermissionDialog(final Activity in_activity, final String in_message, final IPermissionDialogCallback in_callback) {

        final PermissionDialogStatus status = getPermissionDialogStatus();

        synchronized(status)
        {
            // finished is cleared before the dialog is posted, so a poll right after this call
            // already sees it pending.
            status.finished = false;
            status.callback = in_callback;
        }

        in_activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(in_activity);
                    builder.setMessage(in_message);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            synchronized (status) {
                                // The dismiss listener also fires after OK, when finished is
                                // already true, so the callback runs once; back or a tap outside
                                // arrives here with finished false and reports false.
                                if (!status.finished) // They tapped outside the dialog
                                {
                                    status.finished = true;
                                    status.result = false;
                                    if (status.callback != null) {
                                        status.callback.onclick(false);
                                    }
                                }
                            }
                        }
                    });

                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            synchronized (status) {
                                // The callback runs while the status lock is held.
                                status.finished = true;
                                status.result = true;
                                if (status.callback != null) {
                                    status.callback.onclick(true);
                                }
                            }
                        }
                    });
                    // Get the AlertDialog from create()
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    Log.i("SDL", String.valueOf(e.getMessage()));
                    // With no dialog shown, it ends as a dismissal would, so the callback still runs.
                    synchronized (status) {
                        status.finished = true;
                        status.result = false;
                        if (status.callback != null) {
                            status.callback.onclick(false);
                        }
                    }
                }
            }
        });
    }

}
