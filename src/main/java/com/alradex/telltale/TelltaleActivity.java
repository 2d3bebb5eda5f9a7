/*
 * Bridges native code to Android services through static entry points; most of them forward to the
 * live instance in mTelltaleSingleton, either to abstract *Internal hooks a subclass supplies or
 * to the shared HLSPlayer, and the rest answer device, storage and expansion-file queries
 * directly. The player is created in onCreate, backgrounded in onPause, resumed in onResume and
 * released in onDestroy, so the forwarding calls need an instance between onCreate and onDestroy.
 * Permission requests run as a status switch that reports back through nativeOnPermissionComplete.
 * The login and text dialogs are built on the UI thread and publish their answers into
 * synchronized status objects that the caller polls.
 */
package com.alradex.telltale;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.alradex.walkingdead300.R;

import java.io.File;

import org.libsdl.app.SDLActivity;

public abstract class TelltaleActivity extends SDLActivity {
    protected static final String TAG = "Telltale";

	/**
	 * Created in onCreate and nulled in onDestroy; every static HLS method below dereferences it
	 * directly, so those calls are usable only while an instance sits between those two callbacks.
	 */
	private HLSPlayer mHLSPlayer;

	/**
	 * Answered by the subclass; like the other forwarding methods, this needs mTelltaleSingleton
	 * to be set, which holds from onCreate until onDestroy.
	 */
	public static boolean isDataAvailable() {
		return getTelltaleActivity().isDataAvailableInternal();
	}

	public static boolean isProductPurchased(String product_key) {
		// Keys are lowercased before lookup, so "Season2" and "season2" resolve to the same
		// SkuInfo entry.
		product_key = product_key.toLowerCase();

		SkuInfo info = SkuInfo.GetSkuInfo(product_key);

		Log.v(TAG, "isProductPurchased: " + product_key + "(" + info.purchased + ")");

		return info.purchased;
	}

	/**
	 * Same lookup as isProductPurchased, but it reads the entry's enabled flag instead of
	 * purchased; the two flags are read independently.
	 */
	public static boolean isProductAvailable(String product_key) {
		product_key = product_key.toLowerCase();

		SkuInfo info = SkuInfo.GetSkuInfo(product_key);

		Log.v(TAG, "isProductAvailable: " + product_key + "(" + info.enabled + ")");

		return info.enabled;
	}

	public static String getPurchaseProvider() {
		return getTelltaleActivity().getPurchaseProviderInternal();
	}

	public static void startVideoRecording() {
		getTelltaleActivity().startVideoRecordingInternal();
	}

	public static void updatePurchases() {
		getTelltaleActivity().updatePurchasesInternal();
	}

	public static void onPurchase(String product_key) {
		// Lowercased here too, so onPurchaseInternal receives keys in the same form that
		// isProductPurchased and isProductAvailable look up.
		product_key = product_key.toLowerCase();

		getTelltaleActivity().onPurchaseInternal(product_key);
	}
	
	public static void openAchievementUI() {
		getTelltaleActivity().openAchievementUIInternal();
	}
	
	public static void onUnlockAchievement(String achievement_id) {
		getTelltaleActivity().onUnlockAchievementInternal(achievement_id);
		
	}
	
	public static String getFacebookAcessToken(String appId) {
		return getTelltaleActivity().getFacebookAcessTokenInternal(appId);
	}

	public static boolean isFacebookLoginActive() {
		return getTelltaleActivity().isFacebookLoginActiveInternal();
	}

	public static boolean doFacebookLogin(String permissions) {
		return getTelltaleActivity().doFacebookLoginInternal(permissions);
	}

	public static boolean isTV() { return getTelltaleActivity().isTVInternal(); }

	public static boolean isSignedIn() { return getTelltaleActivity().isSignedInInternal(); }
    
	/**
	 * Returns the primary shared storage root as an absolute path; getTelltaleStorageDirectory
	 * builds on it.
	 */
	public static String getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	/**
	 * Builds the app-specific files path by hand from the root and the package name, e.g. root
	 * "/storage/emulated/0" gives "/storage/emulated/0/Android/data/<package>/files".
	 */
	public static String getTelltaleStorageDirectory() {
		return getExternalStorageDirectory()
			+ "/Android/data/" + getContext().getPackageName()
			+ "/files";
	}
	
	/**
	 * Returns one entry per storage volume reported by getExternalFilesDirs(null); the platform
	 * yields null for a volume that is not currently available, and that slot stays null, so a
	 * result of length 2 may be ["/storage/emulated/0/Android/data/<package>/files", null].
	 */
	public static String[] getExternalStorageDirs() {
		
		File[] files = getTelltaleActivity().getExternalFilesDirs(null);
		
		Log.i("SDL", "Got " + Integer.toString(files.length) + " files");
		String[] dirs = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			// Positions stay aligned with the volumes, so null slots are left in place rather than
			// compacted.
			if (files[i] != null) {
				Log.i("SDL", "Ret " + Integer.toString(i) + " = " + files[i].getAbsolutePath());
				dirs[i] = files[i].getAbsolutePath();
			}
		}
		
		return dirs;
	}
	
	/**
	 * True picks the main expansion file and false the patch file; each has its own version number
	 * in integer resources, and the downloader library's helpers turn that version into a file
	 * name and then into the full path where that file is expected.
	 */
	public static String getObbFileName(boolean main) {
		int obb_ver = 0;
		if (main) {
			obb_ver = getTelltaleActivity().getResources().getInteger(R.integer.main_obb_ver);
		} else {
			obb_ver = getTelltaleActivity().getResources().getInteger(R.integer.patch_obb_ver);
		}
		String obb_name = Helpers.getExpansionAPKFileName(getTelltaleActivity(), main, obb_ver);
		return Helpers.generateSaveFileName(getTelltaleActivity(), obb_name);
	}
	
	/**
	 * True while audio is routed to a Bluetooth A2DP device, as AudioManager reports it.
	 */
	public static boolean isUsingBluetooth() {
		AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isBluetoothA2dpOn();
	}
	
	/**
	 * These getters pass android.os.Build fields through unchanged; getHardwareOS gives the
	 * release string, not the API level.
	 */
	public static String getHardwareProduct() {
		return Build.PRODUCT;
	}
	public static String getHardwareModel() {
		return Build.MODEL;
	}
	public static String getHardwareDevice() {
		return Build.DEVICE;
	}
	public static String getHardwareBrand() {
		return Build.BRAND;
	}
	public static String getHardwareManufacturer() {
		return Build.MANUFACTURER;
	}
	public static String getHardwareOS() {
		return Build.VERSION.RELEASE;
	}
	public static String getHardwareDisplay() {
		return Build.DISPLAY;
	}
	public static String getHardwareBoard() {
		return Build.BOARD;
	}
    //--------------------------------------------------------------------------
    // Native access to HLS Player
    //--------------------------------------------------------------------------
	public static void setHLSPlayerTexture(int texture) {
		// Passes the caller's texture id straight to the shared player.
		getTelltaleActivity().mHLSPlayer.setTexture(texture);
	}
	public static boolean isHLSPlayerFrameAvailable() {
		return getTelltaleActivity().mHLSPlayer.checkAndClearFrameAvailablity();
	}
	public static void updateHLSPlayerTexture() {
		getTelltaleActivity().mHLSPlayer.updateTexture();
	}
	public static void setHLSPlayerSource(String source) {
		getTelltaleActivity().mHLSPlayer.setSource(source);
	}
	public static void setHLSPlayerPaused(boolean paused) {
		// The flag is inverted: paused=true becomes setPlayWhenReady(false), and paused=false lets
		// playback run as soon as the player is ready.
		getTelltaleActivity().mHLSPlayer.setPlayWhenReady(! paused);
	}
	public static void setHLSPlayerVolume(float vol) {
		getTelltaleActivity().mHLSPlayer.setVolume(vol);
	}
	// In seconds
	public static void setHLSPlayerTime(float seconds) {
		// Seconds become whole milliseconds by truncation, e.g. 2.5f gives 2500 and 1.0009f gives
		// 1000.
		getTelltaleActivity().mHLSPlayer.seekTo((long)(seconds * 1000f));
	}
	// Ret seconds
	public static float getHLSPlayerTime() {
		// Divides the player's millisecond position by 1000f, so 2500 becomes 2.5f.
		return getTelltaleActivity().mHLSPlayer.getCurrentPosition() / 1000f;
	}
	public static float getHLSPlayerDuration() {
		// Same millisecond-to-seconds conversion as getHLSPlayerTime.
		return getTelltaleActivity().mHLSPlayer.getDuration() / 1000f;
	}
	// Ret state
	public static int getHLSPlayerState() {
		// The player's state code is returned as is, with no mapping.
		return getTelltaleActivity().mHLSPlayer.getPlaybackState();
	}
    
    // Permissions
    
 	public static native void nativeOnPermissionComplete(int permission, boolean value);
 	/**
 	 * Native callback for purchase results, taking the sku, a success flag and a message.
 	 */
 	public static native void nativeOnPurchaseComplete(String sku, boolean value, String msg);
    
    public static boolean hasPermission( final String perm )
    {
        // Always reported as granted
        return true;
    }
    
    /**
     * Turns the numeric permission id into a platform permission string and acts on its current
     * status; each of the four handled statuses either reports through nativeOnPermissionComplete
     * or hands off to a prompt, explanation or exit message whose outcome comes back later.
     */
    public static void requestPermission(int permission)
    {
        String aperm = PermissionUtils.getPermissionString(permission);
        // A status other than the four PERM_STATUS_* values does nothing and the native side
        // never gets a completion.
        int status = PermissionUtils.checkPermissionStatus(mSingleton, aperm);
        
        switch (status) {
            case PermissionUtils.PERM_STATUS_FIRSTTIME_ASKED:
                // Must request again, and if it fails complete the request
                PermissionUtils.askForPermission(mSingleton, aperm, permission);
                break;
            case PermissionUtils.PERM_STATUS_PREVIOUSLY_DENIED:
                // Denied before, explain why it is needed
                PermissionUtils.showPermissionExplanation(mSingleton, permission);
                break;
            case PermissionUtils.PERM_STATUS_GRANTED:
                // Granted
                nativeOnPermissionComplete(permission, true);
                break;
            
            case PermissionUtils.PERM_STATUS_PERMANENTLY_DENIED:
                // Denied
                if(PermissionUtils.isPermissionRequired(permission))
                    PermissionUtils.showPermissionExitMessage(mSingleton, permission);
                else
                    nativeOnPermissionComplete(permission, false);
                break;
        }
    }
    
    /**
     * requestCode is taken as the permission id and fed back into requestPermission, so the
     * outcome comes from re-checking the status rather than from grantResults; a grant then
     * reaches the GRANTED case and notifies native code.
     */
    @Override
    public void onRequestPermissionsResult (
            int requestCode,
            String[] permissions,
            int[] grantResults
            ) {
                requestPermission(requestCode);
            }
    
    
    
    

    /**
     * Shared between the calling thread and the UI thread; each read and write goes through
     * synchronized(status). Both flags start true, so a poll before any dialog has opened looks
     * like a finished cancel.
     */
    private static class AuthDialogStatus {
        public boolean finished = true;
        public boolean cancelled = true;
        /**
         * The out_ fields are not cleared when a dialog opens, so they hold the last accepted
         * answer until OK is pressed again; read them only once finished is true and cancelled is
         * false.
         */
        public String out_username;
        public String out_password;
        public String out_passwordVerify;
    };
	private static AuthDialogStatus authStatus;
    /**
     * Created lazily on first use and then reused for every login dialog, so only one login
     * dialog's answer can be tracked at a time.
     */
    private static AuthDialogStatus getAuthStatus() {
        if (authStatus == null) {
            authStatus = new AuthDialogStatus();
        }
        return authStatus;
    }
    /**
     * Polled by the caller after openAuthDialog; false while the dialog is up, true after OK,
     * Cancel, another dismissal or a failure to build the dialog.
     */
    public static boolean getAuthDialogFinished() {
        AuthDialogStatus status = getAuthStatus();
        synchronized(status) {
            return status.finished;
        }
    }
    public static boolean getAuthDialogCancelled() {
        AuthDialogStatus status = getAuthStatus();
        synchronized(status) {
            return status.cancelled;
        }
    }
    public static String getAuthDialogUsername() {
        AuthDialogStatus status = getAuthStatus();
        synchronized(status) {
            return status.out_username;
        }
    }
    public static String getAuthDialogPassword() {
        AuthDialogStatus status = getAuthStatus();
        synchronized(status) {
            return status.out_password;
        }
    }
    public static String getAuthDialogPasswordVerify() {
        AuthDialogStatus status = getAuthStatus();
        synchronized(status) {
            return status.out_passwordVerify;
        }
    }
    /**
     * Returns at once; the dialog is built later on the UI thread, and the answer is read through
     * the getAuthDialog* getters once getAuthDialogFinished turns true.
     */
    public static boolean openAuthDialog(final String in_username, final String in_message, final boolean in_verify) {

        final AuthDialogStatus status = getAuthStatus();
        synchronized(status) {
            // Reset before the UI work is posted, so a poll made right after this call already
            // sees finished=false and waits rather than reading the previous answer.
            status.finished = false;
            status.cancelled = false;
        }
        mSingleton.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    final Dialog login = new Dialog(getTelltaleActivity());
                    login.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    login.setContentView(R.layout.loginlayout);

                    // Catches any dismissal not caused by OK or Cancel, such as the back key, and
                    // turns it into a cancel; the finished check keeps it from overwriting an OK
                    // that has already stored its answer.
                    login.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            synchronized(status) {
                                if (status.finished == false) {
                                    status.finished = true;
                                    status.cancelled = true;
                                }
                            }
                        }
                    });

                    // A null or empty message leaves the layout's own text in place; the same rule
                    // applies to the username below.
                    if (in_message != null && !in_message.isEmpty()) {
                        TextView textMessage = (TextView) login.findViewById(R.id.txtLoginMessage);
                        textMessage.setText(in_message);
                    }

                    Button btnLogin = (Button) login.findViewById(R.id.btnOk);
                    Button btnCancel = (Button) login.findViewById(R.id.btnCancel);

                    final EditText txtUsername = (EditText) login.findViewById(R.id.txtUsername);
                    if (in_username != null && !in_username.isEmpty()) {
                        txtUsername.setText(in_username);
                    }

                    final EditText txtPassword = (EditText) login.findViewById(R.id.txtPassword);
                    final EditText txtPasswordVerify = (EditText) login.findViewById(R.id.txtPasswordVerify);
                    final LinearLayout linearLayoutV = (LinearLayout) login.findViewById(R.id.linearLayoutV);

                    // Input types and hints are set in code, so they override whatever the layout
                    // declares for these fields.
                    txtUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    txtUsername.setHint(R.string.text_login_username_hint);

                    txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    txtPassword.setHint(R.string.text_login_password_hint);

                    txtPasswordVerify.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    txtPasswordVerify.setHint(R.string.text_login_password_verify_hint);

                    // INVISIBLE hides the verify row but keeps its space in the layout; the verify
                    // field is still read on OK and stored in out_passwordVerify.
                    if (!in_verify) {
                        linearLayoutV.setVisibility(View.INVISIBLE);
                    }

                    btnLogin.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Text is read outside the lock, so only the plain field updates
                            // happen while the status is held.
                            String username = txtUsername.getText().toString();
                            String password = txtPassword.getText().toString();
                            String passwordVerify = txtPasswordVerify.getText().toString();
                            // finished is set before dismiss() triggers the dismiss listener, so
                            // that listener sees finished=true and leaves this accepted result
                            // alone.
                            synchronized(status) {
                                status.finished = true;
                                status.cancelled = false;
                                status.out_username = username;
                                status.out_password = password;
                                status.out_passwordVerify = passwordVerify;
                            }
                            login.dismiss();
                        }
                    });

                    // Cancel sets finished and cancelled itself; the dismiss listener then finds
                    // finished already true and does nothing.
                    btnCancel.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            synchronized(status) {
                                status.finished = true;
                                status.cancelled = true;
                            }
                            login.dismiss();
                        }
                    });
                    login.show();
                }
                catch(RuntimeException e){
                    // A failure while building or showing the dialog, for example a view missing
                    // from the layout, is logged under the method's name.
                    e.printStackTrace();
                    Log.i("openAuthDialog" , String.valueOf(e.getMessage()));
                    // With no dialog to answer, the request ends as a cancel so the poller stops waiting.
                    synchronized(status) {
                        status.finished = true;
                        status.cancelled = true;
                    }
                }
            }
        });
        // The true result only means the request was posted, not that the user answered.
        return true;
    }
    
    /**
     * Follows the same polling protocol as AuthDialogStatus, with a single text value; both flags
     * start true.
     */
    private static class GenericDialogStatus {
        public boolean finished = true;
        public boolean cancelled = true;
        public String out_value;
    }
    private static GenericDialogStatus genericStatus;
    /**
     * Lazily created and shared by every generic text dialog, like the login status.
     */
    private static GenericDialogStatus getGenericStatus() {
        if (genericStatus == null) {
            genericStatus = new GenericDialogStatus();
        }
        return genericStatus;
    }
    /**
     * Poll until true; only then are cancelled and the value meaningful.
     */
    public static boolean getGenericTextDialogFinished() {
        GenericDialogStatus status = getGenericStatus();
        synchronized(status) {
            return status.finished;
        }
    }
    public static boolean getGenericTextDialogCancelled() {
        GenericDialogStatus status = getGenericStatus();
        synchronized(status) {
            return status.cancelled;
        }
    }
    /**
     * out_value keeps the previous OK answer until a new one is stored, so check cancelled first.
     */
    public static String getGenericTextDialogValue() {
        GenericDialogStatus status = getGenericStatus();
        synchronized(status) {
            return status.out_value;
        }
    }
    
    /**
     * Opens a dialog asking for a single text value.
     * @param in_value The initial text. It is set only if not null or empty.
     * @param in_message The message that goes on top of the dialog. It is set only if not null or empty.
     * @param in_password if true the input is masked as a password.
     * @return always true; the result is read with getGenericTextDialogFinished, getGenericTextDialogCancelled and getGenericTextDialogValue
     */
    public static boolean openGenericTextDialog(final String in_value, final String in_message, final boolean in_password) {
        
        final GenericDialogStatus status = getGenericStatus();
        synchronized(status) {
            status.finished = false;
            // Unlike openAuthDialog, cancelled starts true here, so reading cancelled during the
            // wait already gives true; only OK sets it to false.
            status.cancelled = true;
        }
        mSingleton.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    
                    final Dialog textDialog = new Dialog(getTelltaleActivity());
                    textDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    textDialog.setContentView(R.layout.generictextlayout);
                    
                    // Back-key and other dismissals become a cancel, but only if OK or Cancel has
                    // not already finished the request.
                    textDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            synchronized(status) {
                                if (status.finished == false) {
                                    status.finished = true;
                                    status.cancelled = true;
                                }
                            }
                        }
                    });
                    
                    if (in_message != null && !in_message.isEmpty()) {
                        TextView textMessage = (TextView) textDialog.findViewById(R.id.txtMessageGT);
                        textMessage.setText(in_message);
                    }
                    
                    Button btnOk = (Button) textDialog.findViewById(R.id.btnOkGT);
                    Button btnCancel = (Button) textDialog.findViewById(R.id.btnCancelGT);
                    
                    final EditText txtValue = (EditText) textDialog.findViewById(R.id.txtValue);
                    if (in_value != null && !in_value.isEmpty()) {
                        txtValue.setText(in_value);
                    }
                    
                    // Without in_password the field keeps the input type declared in the layout.
                    if (in_password) {
                        txtValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    
                    btnOk.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            
                            String value = txtValue.getText().toString();
                            // The value is stored under the lock before dismiss(), so the dismiss
                            // listener finds finished=true and keeps this result.
                            synchronized(status) {
                                status.finished = true;
                                status.cancelled = false;
                                status.out_value = value;
                            }
                            textDialog.dismiss();
                        }
                    });
                    
                    btnCancel.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            synchronized(status) {
                                status.finished = true;
                                status.cancelled = true;
                            }
                            textDialog.dismiss();
                        }
                    });
                    textDialog.show();
                }
                catch(RuntimeException e){
                    e.printStackTrace();
                    Log.i("openGenericTextDialog" , String.valueOf(e.getMessage()));
                    // With no dialog to answer, the request ends as a cancel so the poller stops waiting.
                    synchronized(status) {
                        status.finished = true;
                        status.cancelled = true;
                    }
                }
            }
        });
        return true;
    }

 	/**
 	 * True only when an active network exists and reports itself connected; with no active network
 	 * the info is null and the result is false. Like the other static calls, it needs
 	 * mTelltaleSingleton.
 	 */
 	public static boolean isNetworkAvailable() {
		ConnectivityManager cm= (ConnectivityManager)mTelltaleSingleton.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}

 	public static void openURL(String url) {
		try {
			// The URL string is parsed and opened with ACTION_VIEW, which leaves the choice of app
			// to the system.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			getTelltaleActivity().startActivity(browserIntent);
		}
		catch (RuntimeException re) {
			// A RuntimeException, including ActivityNotFoundException when no app can open the
			// URL, is logged and swallowed, so callers get no failure signal.
			Log.e("Telltale", "openURL failed for URL: " + url);
		}
	}

    //---------------------------------------------------------------------------------------
    // Activity instance management
    //---------------------------------------------------------------------------------------

    protected static TelltaleActivity mTelltaleSingleton;
    protected static boolean isDataReturned;
    protected static boolean isDataValid;

	/**
	 * Returns the instance stored in onCreate, or null before that and after onDestroy.
	 */
	protected static TelltaleActivity getTelltaleActivity() {
		return mTelltaleSingleton;
	}

    /**
     * These are the hooks a concrete activity must supply; the public static methods of the same
     * name without Internal forward to them.
     */
    abstract protected boolean isDataAvailableInternal();

    abstract protected String getPurchaseProviderInternal();

    abstract protected void startVideoRecordingInternal();
    
    abstract protected void updatePurchasesInternal();
    
    abstract protected void onPurchaseInternal(String product_key);
    
    abstract protected void openAchievementUIInternal();
    
    abstract protected void onUnlockAchievementInternal(String achievement_id);
    
    abstract protected String getFacebookAcessTokenInternal(String appId);
    
    abstract protected boolean isFacebookLoginActiveInternal();
    
    abstract protected boolean doFacebookLoginInternal(String permissions);

	abstract protected boolean isTVInternal();
    
	abstract protected boolean isSignedInInternal();


    /**
     * This listener is passed to every requestAudioFocus and abandonAudioFocus call here, so each
     * abandon releases the same request that was made.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
			AudioManager am = (AudioManager)(mTelltaleSingleton.getSystemService(Context.AUDIO_SERVICE));

			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				// On a permanent loss the focus request is given up; it is requested again in the
				// next onResume.
				am.abandonAudioFocus(afChangeListener);
			}
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set right after super.onCreate, so the static bridge methods can reach this instance
        // from here on.
        mTelltaleSingleton = this;
        
        // Grab the focus
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Focus is requested for the music stream with lasting gain; onResume, which follows
		// onCreate, requests it again with the same listener.
		am.requestAudioFocus(afChangeListener,
				// Use the music stream.
				AudioManager.STREAM_MUSIC,
				// Request permanent focus.
				AudioManager.AUDIOFOCUS_GAIN
				);
		Log.i("SDL", "CPU architecture = " + System.getProperty("os.arch"));

		// HLS player
		mHLSPlayer = new HLSPlayer(this);
    }

    /**
     * Clears the singleton before releasing the player, and calls super.onDestroy last.
     */
    @Override
    protected void onDestroy() {
        // Finish our singleton
        mTelltaleSingleton = null;

		// Release the player
		if (mHLSPlayer != null) {
			mHLSPlayer.release();
			mHLSPlayer = null;
		}

        super.onDestroy();
    }
    
    @Override
    protected void onPause(){
	    AudioManager am = (AudioManager)(mTelltaleSingleton.getSystemService(Context.AUDIO_SERVICE));
	    // Focus is given up on every pause and regained in onResume, so it is held only while the
	    // activity is in the foreground.
	    am.abandonAudioFocus(afChangeListener);

		// Background the player
		if (mHLSPlayer != null)
			mHLSPlayer.setBackgrounded(true);

	    super.onPause();
    }
    
    @Override
    protected void onResume(){
	    // Mirrors onPause: focus comes back with the same listener, and the player leaves its
	    // backgrounded state before super.onResume runs.
	    AudioManager am = (AudioManager)(mTelltaleSingleton.getSystemService(Context.AUDIO_SERVICE));
	    am.requestAudioFocus(afChangeListener,
	        // Use the music stream.
	        AudioManager.STREAM_MUSIC,
	        // Request permanent focus.
	        AudioManager.AUDIOFOCUS_GAIN);

		// Bring the player back to the foreground
		if (mHLSPlayer != null)
			mHLSPlayer.setBackgrounded(false);

	    
	    super.onResume();
    }
}
