/*
 * Base activity that each screen builds on: it gates startup on the global application state,
 * wires the activity to commands, connectivity and calls, and builds a shared set of dialogs keyed
 * by numeric ids. onCreate checks the shouldExitApplication and shouldLogout flags, registers
 * listeners, applies the chosen language, requests the required permissions and starts CallService
 * only once they are held; onRequestPermissionsResult and onResume finish that permission path.
 * onDestroy reverses the registrations and then runs a pending exit or logout. The no-network
 * helpers pick a dialog id from the connection state, or run a caller's Runnable instead. The
 * static pendingPermissionSettings flag carries the permission-settings choice from the
 * mandatory-permissions dialog to the next resume of any instance.
 */
package com.tortanor.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.talsatix.ScreenType;
import com.talsatix.CallManager;
import com.talsatix.DialogQueue;
import com.talsatix.DialogQueue.CustomDialog;
import com.talsatix.DialogQueue.DialogButton;
import com.talsatix.BuddyList;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.KandyApplication.ApplicationState;
import com.talsatix.R;
import com.talsatix.SmsAutoValidationManager;
import com.talsatix.TServiceId;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.camera.settings.VideoUtils;
import com.talsatix.command.CommandManager;
import com.talsatix.command.CommandManager.CommandType;
import com.talsatix.comm.AndroidDeviceConnectivityMonitor;
import com.talsatix.comm.FringConnectionManager;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.helpers.CallHelper;
import com.talsatix.log.LogManager;
import com.talsatix.sdk.KandySdkManager;
import com.talsatix.session.ParamStore;
import com.talsatix.sticker.StickerManager;
import com.talsatix.ui.HintLayout;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.talsatix.ui.widget.TransparentProgressDialog;
import com.talsatix.util.PermissionUtils;
import com.tortanor.CallService;

import java.util.Locale;
import java.util.Set;

/**
 * Base activity that integrates kandy functionalities.
 *
 */
public class BaseKandyActivity extends BaseHeaderActivity implements CallManager.InCallChangedListener, CommandManager.CommandListener {

	/*
	 * This value will be initialized in {@link #onCreate(Bundle)} and tells whether the
	 * user will be able to interact with the application.
	 */
	protected boolean	           isApplicationReady	        = false;
	/**
	 * Set by the positive choice of the mandatory-permissions dialog and cleared in onResume,
	 * which then starts the call service or shows the dialog again. Being static, it is shared by
	 * every instance of this class and its subclasses, so whichever one resumes next handles it.
	 */
	private static boolean         pendingPermissionSettings;
	protected boolean              clearChatWith                = true;
	@Nullable
	protected Dialog               m_switchDialog               = null;


	/**
	 * Dialog ids in the 3000 range, kept apart from the 2000-range ids declared near the end of
	 * the class. onCreateDialog builds the last three of these; DLG_WAIT_FOR_SMS is not matched
	 * there and falls through to the superclass.
	 */
	protected static final int	   DLG_WAIT_FOR_SMS	            = 3001;
    /**
     * Boolean intent extra; onCreate calls checkInvalidUserDeactivation only when the starting
     * intent carries it as true.
     */
    protected static final String SHOW_INVALID_USER_DEACTIVATION_DIALOG = "SHOW_INVALID_USER_DEACTIVATION_DIALOG";
	public static final int	       DLG_WIFI_BUT_NO_INTERNET	    = 3000;
	protected static final int	   DLG_3G_BUT_NO_INTERNET	    = 3002;
	protected static final int     DLG_NO_CALL_SERVICE	        = 3003;


	/**
	 * Request code for the required-permission request made in onCreate. Only results under this
	 * code can start the call service or show the mandatory-permissions dialog.
	 */
	protected static final int	PERMISSION_RESULT_CODE	        = 50001;
	@Nullable
	protected HintLayout mHintLayout;

	private ImageView            statusImage;

	/**
	 * Teardown runs in a fixed order: listeners first, then the superclass, then either the
	 * pending exit or the view unbinding, and last a pending logout.
	 */
	@Override
	protected void onDestroy() {
		LogManager.logger.verbose(this.getClass().getName() + ":onDestroy");
		uninstallConnectivityListener();
		uninstallCallListeners();

		// Checked for null here although onCreate registers this activity without a check.
		if (CommandManager.getInstance() != null) {
			CommandManager.getInstance().removeListener(this);
		}

		super.onDestroy();
		printRunningActivities();

		// Exit wins over logout. Because this branch clears shouldLogout, the logout step below
		// runs only when no exit was pending.
		if (shouldExitApplication) {
			// Has highest priority.
			shouldLogout = false;
			shouldExitApplication = false;
			KandyApplication.getInstance().exitApplication();
		} else {
			// findViewById returns null for layouts without this id, and unbindDrawables then
			// returns at once.
			unbindDrawables(findViewById(R.id.Root));
			System.gc();
		}

		// Reached with the flag still set only if the exit branch above did not run.
		if (shouldLogout) {
			KandyApplication.getInstance().performLogOut(this);
		}
	}

	/**
	 * Unbind drawables.
	 *
     * @param view root of the views to unbind
     */
	private void unbindDrawables(@Nullable View view) {
		// Recursive walk that stops at a null view, such as a missing root or an empty child slot.
		if (view == null) {
			return;
		}

		// Clearing the drawable callback drops the drawable's reference back to the view, which
		// holds the activity.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}

		// find ListViews.
		if (view instanceof AdapterView) {
			// AdapterView rejects removeAllViews, so for lists the children are only visited and
			// never detached.
			AdapterView listView = (AdapterView) view;

			// With first visible position 5 and last 8, the loop visits positions 5 to 8, which
			// are child indexes 0 to 3.
			for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {
				// Child indexes are relative to the first visible position.
				unbindDrawables(listView.getChildAt(i - listView.getFirstVisiblePosition()));
			}
		} else if (view instanceof ViewGroup) {
			// Unlink all children, and this view to stop the reference to activity.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Children are detached only after the loop, so child indexes stay stable while it
				// runs.
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}

			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Sets up the activity and leaves isApplicationReady true only when creation gets past the
	 * early return for a pending exit or logout and the application state is past STARTED.
	 * Permission requests, the call service start and pending queued dialogs follow from that
	 * check.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FLAG_SECURE blocks screenshots and screen capture of this window unless the feature flag
		// allows them.
		if (!FeatureConfig.getBoolean2("feature_enable_take_screenshot")) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

		// Registered before any early return, so the removal in onDestroy always has a matching
		// add.
		CommandManager.getInstance().addListener(this);

		String conectionMgrStr = "";
		if (KandyApplication.getInstance().getConnectionManager() == null) {
			conectionMgrStr = " No connection manager";
		} else {
			conectionMgrStr = "  ConnectionM.state=" + KandyApplication.getInstance().getConnectionManager().getConnectionState().toString();
		}
		LogManager.logger.verbose(this.getClass().getName() + " onCreate, Application State=" + KandyApplication.getInstance().getApplicationState().toString()
				+ conectionMgrStr + " Intent:" + getIntent().toString());

		Intent intent = getIntent();

		// While an exit or logout is pending, a non-null intent that is neither MAIN, nor in the
		// launcher category, nor launched from history stops creation here with isApplicationReady
		// false. A launcher start, a history start or a null intent instead clears both flags and
		// carries on.
		if (shouldExitApplication || shouldLogout) {
			if (intent != null && !Intent.ACTION_MAIN.equals(intent.getAction()) && !intent.hasCategory(Intent.CATEGORY_LAUNCHER)
					&& (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
				isApplicationReady = false;
				LogManager.logger.warn("BaseKandyActivity:onCreate Activity stopped." + "Exit=" + shouldExitApplication + " Logout=" + shouldLogout + " Intent="
						+ intent);
				return;
			}
			shouldExitApplication = false;
			shouldLogout = false;
			LogManager.logger.verbose(getClass().getName() + ":onCreate reseting flags and running the activity.");
		}

		// Filled only when unset, so the first activity created supplies the application context
		// and content resolver.
		if (KandyApplication.getInstance().getAppContext() == null) {
			KandyApplication.getInstance().setAppContext(getApplicationContext());
		}

		if (KandyApplication.getInstance().getContentResolver() == null) {
			KandyApplication.getInstance().setContentResolver(getContentResolver());
		}

		KandyApplication.getInstance().setRecentActivity(this);

		installConnectivityListener();

		isApplicationReady = true;

		// compareTo follows the enum's declaration order, so any state up to and including STARTED
		// counts as not ready. Only the flag is cleared here, and the language step is skipped.
		if (KandyApplication.getInstance().getApplicationState().compareTo(ApplicationState.STARTED) <= 0) {
			isApplicationReady = false;
			LogManager.logger.warn("Activity(" + this.getClass().getName()
					+ ") started but the application is not ready. Closing on showing splash screen.");
		} else if (FeatureConfig.getBoolean2("featureShow_languageSelection")) {
			String defaultLang = FeatureConfig.getString("default_app_language");
			String userLang = KandyApplication.getInstance().getStartPreferences().getString("USER_SELECTED_LANGUAGE", defaultLang);

			// The "automatic" choice becomes null, which updateLocale treats as a request for
			// Locale.getDefault().
			if (AUTOMATIC_LANGUAGE_SELECTION.equals(userLang)) {
				userLang = null;
			}

			updateLocale(userLang);
		}

		// Starts the call service only when all required permissions are already held. Otherwise
		// only the missing ones are requested, and an empty list sends no request; the answer
		// arrives in onRequestPermissionsResult under PERMISSION_RESULT_CODE.
		if(!shouldExitApplication && PermissionUtils.hasRequiredPermissions()) {
			startCallService();
		} else {
			String[] permissions = PermissionUtils.getMissingRequiredPermissions();
			if(permissions.length > 0) {
				ActivityCompat.requestPermissions(this, permissions, PERMISSION_RESULT_CODE);
			}
		}

		if(!shouldExitApplication) {
			PermissionUtils.checkOptionalPermissions(this);
		}

		// Unlike the ready check above, this includes the STARTED state itself, so queued dialogs
		// are shown even when the activity is marked not ready.
		if (KandyApplication.getInstance().getApplicationState().compareTo(ApplicationState.STARTED) >= 0) {
			// Show the dialogs that are pending in the dialog queue
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The presence manager is used through its DialogQueue type and may be null,
					// in which case nothing is shown.
					DialogQueue dlgQueue = KandyApplication.getInstance().getPresenceManager();
					if (dlgQueue != null) {
						dlgQueue.showPendingDialogs(BaseKandyActivity.this);
					}

				}
			});
		}

		if(intent.getBooleanExtra(SHOW_INVALID_USER_DEACTIVATION_DIALOG, false)){
            checkInvalidUserDeactivation();
        }
	}

	/**
	 * Shows the environment list preselected at the stored position (0 when none is stored). OK
	 * stores the new position with a synchronous commit and deactivates the user with the selected
	 * item's text; Cancel changes nothing.
	 */
	protected void onRegistrationSettingsClicked(){
		LogManager.logger.debug("BaseKandyActivity:onRegistrationSettingsClicked: ");
		final SharedPreferences preferences = KandyApplication.getInstance().getPersistencePreferences();
		int checkedPosition = preferences.getInt("config_environment_position", 0);
		new AlertDialog.Builder(this, R.style.DialogBaseTheme)
				.setTitle(R.string.environments)
				.setSingleChoiceItems(R.array.env_prefrence, checkedPosition, null) //set pre-selected
				.setNegativeButton(R.string.cancel_label, null)
				.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
					public void onClick(@NonNull DialogInterface dialog, int which) {
						LogManager.logger.debug("BaseKandyActivity:onClick: dialog: " + dialog + " which: " + which);
						dialog.dismiss();
						AlertDialog alertDialog = (AlertDialog) dialog;
						// The list view is still readable after dismiss, so the checked position
						// reflects the user's last choice.
						int selectedPosition = alertDialog.getListView().getCheckedItemPosition(); //get selected environment
						preferences.edit().putInt("config_environment_position", selectedPosition).commit();
						String selectedItem = (String) alertDialog.getListView().getItemAtPosition(selectedPosition);
						KandyApplication.getInstance().getConnectionManager().deactivateUser(selectedItem, false, false);
					}
				})
				.create()
				.show();
	}

	/**
	 * Starts CallService with CONNECT_TO_SERVER set to true, through the application's compat
	 * starter.
	 */
	private void startCallService(){
		Intent intent = new Intent(this, CallService.class);
		intent.putExtra("CONNECT_TO_SERVER", true);
		KandyApplication.getInstance();
		KandyApplication.startServiceCompat(this, intent);
	}

	/**
	 * The stored flag is a one-shot: it is cleared before the popup is shown, so it appears once
	 * per deactivation even if showing fails.
	 */
	private void checkInvalidUserDeactivation() {
		SharedPreferences preferences = KandyApplication.getInstance().getStartPreferences();

		if (preferences.getBoolean("INVALID_USER_DEACTIVATION", false)) {
			// Deactivation happened. Show a popup to the user.
			preferences.edit().putBoolean("INVALID_USER_DEACTIVATION", false).commit();
			BaseAlertDialogFragment frag = com.talsatix.ui.widget.BaseAlertDialogFragment.createWithTitle(R.string.invalid_user_token_title);
			frag.setMessageResId(R.string.invalid_user_token_message);
			frag.setShowCancel(false);
			// Fragment transactions can throw once the activity state is saved; such a failure is
			// only logged and the flag stays cleared.
			try {
				frag.show(getSupportFragmentManager(), "invalidUserDeactivationDialog");
			} catch (Exception e) {
				LogManager.logger.error("WelcomeScreen:onCreate:  " + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Update currently used locale.
	 *
     * @param locale language code, or empty to use the default locale
     */
	public void updateLocale(String locale) {
		// A fresh Configuration carries only the locale, so with "de" the resources switch to
		// Locale("de"), while null or "" selects the default locale.
		Configuration config = new Configuration();
		if (!TextUtils.isEmpty(locale)) {
			config.locale = new Locale(locale);
		} else {
			config.locale = Locale.getDefault();
		}
		getResources().updateConfiguration(config, null);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed only when loadHomeActivityIfNeeded restarted the home screen;
		// every other key, and a back press it declines, goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			boolean stopKeyEventHandling = loadHomeActivityIfNeeded();

			if (!stopKeyEventHandling) {
				return super.onKeyDown(keyCode, event);
			} else {
				return true;
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Loads home screen activity if needed.
	 *
	 * @return <code>true</code> if activity has been restarted
	 */
	protected boolean loadHomeActivityIfNeeded() {
		// False when this class is the home class or one of its superclasses. The home screen is
		// restarted only for other screens whose intent has back_to_contact_list set to true.
		boolean displayHomeActivity = !this.getClass().isAssignableFrom(BaseKandyActivity.getHomeScreenActivity());

		if (displayHomeActivity) {
			Intent i = getIntent();
			if (i != null && i.getBooleanExtra("back_to_contact_list", false)) {
				LogManager.logger.verbose(this.getClass().getName() + ":onKeyDown Restarting home screen activity");
				finish();
				Intent newIntent = new Intent(this, BaseKandyActivity.getHomeScreenActivity());
				// FLAG_ACTIVITY_CLEAR_TOP reuses a running home activity and removes those stacked
				// above it.
				newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(newIntent);
				return true;
			}
		}

		return false;
	}

	/**
	 * To be derived if the application is not ready in {@link BaseKandyActivity#onCreate(android.os.Bundle)}.
	 */
	protected void onApplicationNotReady() {
		// Finishes this screen and restarts from SplashActivity unless an exit or logout is
		// pending, in which case it only finishes.
		LogManager.logger.warn("OnApplicationNotReady called");
		uninstallConnectivityListener();
		finish();
		if (!shouldExitApplication && !shouldLogout) {
			LogManager.logger.warn("BaseKandyActivity:onApplicationNotReady restarting the application.");
			startActivity(new Intent(BaseKandyActivity.this, SplashActivity.class));
		}
	}


	@Override
	protected void onStart() {
		LogManager.logger.verbose(this.getClass().getName() + ":onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		LogManager.logger.verbose(this.getClass().getName() + " :onResume");
		super.onResume();

        // Runs once after the user chose the settings option in the mandatory-permissions dialog.
        // If the required permissions are now held the call service starts; otherwise the dialog
        // returns and the cycle repeats.
        if(pendingPermissionSettings){
            pendingPermissionSettings = false;
            if(PermissionUtils.hasRequiredPermissions()){
                startCallService();
            }
            else{
                showMandatoryPermissionsDialog();
            }
        }

	}

	private void finishSplash() {
		// instanceof also matches subclasses of SplashActivity; for every other class this method
		// does nothing.
		if (this instanceof SplashActivity) {
			finish();
			setIntent(null); // Don't start this screen again when restoring
			// application from history stack.
		}
	}

	@Override
	protected void onStop() {
		LogManager.logger.verbose(this.getClass().getName() + ":onStop");
		super.onStop();
	}

	@SuppressWarnings("deprecation")
	@Override
    @Nullable
	protected Dialog onCreateDialog(int dialogId) {
		Resources resources = getResources();

		switch (dialogId) {
			case DLG_EXIT_ID: {
				AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.setMessage(resources.getString(R.string.exit_dlg_text));
				dialog.setButton(resources.getString(R.string.ok_label), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK starts the exit process; the second button only cancels.
						exitApplicationProcessStarted();
					}
				});
				dialog.setButton2(resources.getString(R.string.cancel_label), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(@NonNull DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				return dialog;
			}

			case DLG_VIDEO_WARNING_ID: {
				AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.setMessage(resources.getString(R.string.dlg_video_performance_warning_text));
				dialog.setButton(resources.getString(R.string.ok_label), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(@NonNull DialogInterface dialog, int which) {
						// Accepting the warning switches video quality to high before closing.
						VideoUtils.setVideoQualityHigh();
						dialog.dismiss();
					}
				});
				return dialog;
			}

			case DLG_NETWORK_SPEED: {
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.video_call_network_speed_message);
				builder.setNeutralButton(R.string.ok_label, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(@NonNull DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				return builder.create();
			}

			case DLG_NO_INTERNET_CONNECTION: {
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.dlg_no_internet_connection);
				builder.setNeutralButton(R.string.ok_label, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(@NonNull DialogInterface dialog, int which) {
						// The plain no-internet notices also close the splash screen, so startup
						// does not stay on it.
						finishSplash();
						dialog.dismiss();
					}
				});
				return builder.create();
			}

			case DLG_NO_INTERNET_WIFI_ONLY: {
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.wifi_only_with_switch_dialog_msg);
				builder.setNeutralButton(R.string.wifi_only_continue, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(@NonNull DialogInterface dialog, int which) {
						dialog.dismiss();
						finishSplash();
					}
				});
				// Besides closing the splash screen, the settings button opens
				// MainSettingsActivity at the section named by the more_settings_section extra.
				builder.setPositiveButton(R.string.wifi_only_settings, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(@NonNull DialogInterface dialog, int which) {
						dialog.dismiss();
						finishSplash();
						Intent intent = new Intent(BaseKandyActivity.this, MainSettingsActivity.class);
						intent.putExtra("more_settings_section", "more_settings_item");
						startActivity(intent);
					}
				});
				return builder.create();
			}

			case DLG_NO_INTERNET_WIFI_ONLY_NO_SWITCH: {
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.wifi_only_no_switch_dialog_msg);
				builder.setNeutralButton(R.string.wifi_only_continue, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(@NonNull DialogInterface dialog, int which) {
						dialog.dismiss();
						finishSplash();
					}
				});
				return builder.create();
			}

			case DLG_AIRPLANE_MODE_ON: {
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.dlg_airplane_mode_on);
				builder.setNeutralButton(R.string.ok_label, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(@NonNull DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				return builder.create();
			}

			case DLG_ERROR_IN_CALL:
			case DLG_ERROR_IN_ROOM: {
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Both ids share one builder and differ only in message. OK jumps to the active
				// call screen, which does nothing when no call is active.
				if (dialogId == DLG_ERROR_IN_CALL) {
					builder.setMessage(R.string.error_cant_dial_while_in_call);
				} else {
					builder.setMessage(R.string.error_cant_join_room_while_in_room);
				}
				builder.setNeutralButton(R.string.ok_label, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(@NonNull DialogInterface dialog, int which) {
						showActiveCallScreen();
						dialog.dismiss();
					}
				});
				return builder.create();
			}

			case TRANSPARENT_PROGRESS_DIALOG_ID:
				// A transparent progress dialog with empty title and message.
				return TransparentProgressDialog.showWithTitle(this, "", "");

			case DLG_CPU_BENCHMARK:
				// ProgressDialog.show displays the dialog at once; the managed-dialog system then
				// keeps the returned instance.
				return ProgressDialog.show(this, "", getString(R.string.please_wait));

			case DLG_3G_BUT_NO_INTERNET: {
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string._3g_but_no_internet_dialog_title);
				builder.setMessage(R.string._3g_but_no_internet_dialog_message);
				builder.setNeutralButton(R.string.ok_label, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(@NonNull DialogInterface dialog, int which) {
						finishSplash();
						dialog.dismiss();
					}
				});
				return builder.create();
			}

			case DLG_WIFI_BUT_NO_INTERNET: {
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.wifi_but_no_internet_dialog_title);
				builder.setMessage(R.string.wifi_but_no_internet_dialog_message);
				builder.setNeutralButton(R.string.ok_label, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(@NonNull DialogInterface dialog, int which) {
						finishSplash();
						dialog.dismiss();
					}
				});
				return builder.create();
			}

			case DLG_NO_CALL_SERVICE: {
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.failed_to_connect_to_server_title);
				builder.setMessage(R.string.failed_to_connect_to_server_body);
				builder.setNeutralButton(R.string.ok_label, new DialogInterface.OnClickListener() {

					// Only informs the user; no retry is made here.
					@Override
					public void onClick(@NonNull DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				return builder.create();
			}
		}
		
		return super.onCreateDialog(dialogId);
	}

	/**
	 * Both install and uninstall skip silently when no CallManager exists. onDestroy always
	 * uninstalls, while installing is left to callers.
	 */
	protected void installCallListeners() {
		CallManager callManager = KandyApplication.getInstance().getCallManager();

		if (callManager != null) {
			callManager.registerEventListener(this);
		}
	}

	protected void uninstallCallListeners() {
		CallManager callManager = KandyApplication.getInstance().getCallManager();

		if (callManager != null) {
			callManager.unregisterEventListener(this);
		}
	}

	/**
	 * Save if the looking for friends dialog should display after video done displaying home screen
	 */
	private boolean mDisplayLookingForFriendsAfterVideo = false;

	/**
	 * Consumes the one-shot after_register preference and arms the dialog only when the wake lock
	 * is not held. After 2000 ms the dialog is shown if this activity is resumed, and the flag is
	 * cleared then.
	 */
	protected void displayLookingForFriendsDialog() {

		getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences settingsParams = KandyApplication.getInstance().getStartPreferences();
		if (settingsParams.getBoolean("after_register", false)) {
			SharedPreferences.Editor editPrefs = settingsParams.edit();
			editPrefs.remove("after_register");
			editPrefs.commit();
			if (!KandyApplication.getInstance().getWakeLockHolder().getLock().isHeld()) {
				mDisplayLookingForFriendsAfterVideo = true;
			}
		}

		// The flag is an instance field. If the activity was not resumed when the delay ran out,
		// the flag stays true, and the next call schedules the dialog again even without
		// after_register.
		if (mDisplayLookingForFriendsAfterVideo) {
			// Give a two second delay for the user to see the home screen and then display the dialog
			new android.os.Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mDisplayLookingForFriendsAfterVideo && mIsResumed) {
						mDisplayLookingForFriendsAfterVideo = false;
						showDialog(DLG_LOOKING_FOR_FRIENDS);
					}
				}
			}, 2 * 1000);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		LogManager.logger.debug("BaseKandyActivity: onActivityResult: req: " + requestCode + " res: " + resultCode);
		// Only the sticker-update result is handled here, and it downloads new stickers only when
		// both sticker features are enabled. Every other request code goes to the superclass.
		switch (requestCode) {
			case STICKERS_UPDATE_ACTIVITY_REQUEST_CODE:
				if(FeatureConfig.getBoolean2("feature_enable_stickers") &&
				   FeatureConfig.getBoolean2("feature_enable_stickers_difference_download"))
				{
					KandyApplication.getInstance().getStickers().checkForNewStickers(StickerManager.UpdateMode.DOWNLOAD_NEW);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, intent);
				break;
		}
	}

	/**
	 * Action on contact selection from native app contact list
	 *
	 * @param contact  - contact, selected from native app
	 * @param phoneNumber - phone number to be used in call
	 *
	 * @return true: if action done. false: if contact couldn't be opened
	 */
	protected boolean onContactSelectedFromNative(@Nullable GsmContact contact, @NonNull String phoneNumber) {

		// A null contact returns false. An online contact gets an in-app call. Otherwise a
		// non-empty number is cleaned and dialled.
		if (contact == null) {
			LogManager.logger.debug("BaseKandyActivity:onContactSelectedFromNative contact is null");
			return false;
		}
		if (contact.isOnline()) {
			ContactsActionsHelper.startCall(contact, this, false);
			return true;
		} else if (!TextUtils.isEmpty(phoneNumber)) {
			// Remove non-dial characters
			phoneNumber = phoneNumber.replaceAll("[^[\\+#*0-9]]", "");
			// The service is SIP when the stored sip_status preference is true and fringOut
			// otherwise; the helper's own result is returned. An empty number falls through to
			// false.
			return ContactsActionsHelper.callNumber(contact, KandyApplication.getInstance().getStartPreferences()
					.getBoolean("sip_status", false) ? TServiceId.ESIPServiceId : TServiceId.EfringOut, this, phoneNumber, getSupportFragmentManager());
		}

		// no matches were found
		return false;
	}

	public void startFringOutSelfCareWebsite() {
		LogManager.logger.debug("BaseKandyActivity: startFringOutSelfCareWebsite");
		startActivity(new Intent(this, SelfCareWebActivity.class));
	}

	/**
	 * Perform the CPU benchmark.
	 * After this has completed, the onCPUBenchmarkDone() method will be called
	 */
	public void performCPUBenchmark() {
		// No measurement is made here: the done callback runs at once, on the calling thread.
		LogManager.logger.verbose("BaseKandyActivity:performCPUBenchmark");
		onCPUBenchmarkDone();
	}

	/**
	 * When a CPU benchmark has completed, it will notify this activity using
	 * this method.
	 * Extending classes will override this method in their implementation
	 */
	protected void onCPUBenchmarkDone() {
		LogManager.logger.verbose("BaseKandyActivity:onCPUBenchmarkDone");
	}

	/**
	 * Go to Post Registration Screen
	 */
	protected void goToPostRegistrationScreen() {
		// Finishes this screen and stops SMS listening before the post-registration intent is
		// built, then marks the app as waiting for approval and requests a sync before the new
		// screen starts.
		finish();
		SmsAutoValidationManager.getInstance().stopListenForSms();
		Intent postRegIntent = KandyApplication.getInstance().getProvisionType().getPostRegistrationIntent(this);
		KandyApplication.getInstance().setWaitingForApproval(true);
		KandyApplication.getInstance().requestSyncEvents();
		startActivity(postRegIntent);
	}

	/**
	 * Show the active call screen. If there is no active call or the CallManager is not available
	 * then just print to log and don't do anything.
	 */
	public void showActiveCallScreen() {

		CallManager callManager = KandyApplication.getInstance().getCallManager();

		if (callManager == null) {
			LogManager.logger.error("BaseKandyActivity:showActiveCallScreen CallManager is null");
			return;
		}

			if (callManager.getActiveCall() == null) {
				LogManager.logger.warn("BaseKandyActivity:showActiveCallScreen No active call. No screen will be displayed.");
				return;
			}
            Intent intent = new Intent(this, AudioCallScreenActivity.class);
            // NEW_TASK allows the call screen to start from any context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
	}

	/**
	 * Build the custom dialog
	 *
	 * @param customDialog
	 *            the data of the custom dialog
	 * @return the created dialog
	 */
	protected Dialog buildCustomDialogOld(@NonNull final CustomDialog customDialog) {
		// The custom dialog's title is shown as the message. Cancelling calls onNegative and
		// dismissal calls onPositive. Each button, when present, dismisses the dialog and then
		// calls its own dismiss; button ids are string resource ids resolved through the
		// application context.
		LogManager.logger.verbose("BaseKandyActivity:buildCustomDialogOld");
		Resources resources = KandyApplication.getInstance().getAppContext().getResources();
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setMessage(customDialog.getTitle());
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				customDialog.onNegative();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				customDialog.onPositive();
			}
		});
		final DialogButton positiveButton = customDialog.getPositiveButton();
		if (positiveButton != null) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(positiveButton.getId()), new Dialog.OnClickListener() {

				@Override
				public void onClick(@NonNull DialogInterface dialog, int which) {
					dialog.dismiss();
					positiveButton.dismiss();
				}
			});
		}
		final DialogButton negativeButton = customDialog.getNegativeButton();
		if (negativeButton != null) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(negativeButton.getId()), new Dialog.OnClickListener() {

				@Override
				public void onClick(@NonNull DialogInterface dialog, int which) {
					dialog.dismiss();
					negativeButton.dismiss();
				}
			});
		}
		return dialog;
	}

	public static Class getHomeScreenActivity() {
		// The home screen class is resolved from the settings manager for ScreenType.HOME, not
		// fixed in code.
		return KandyApplication.getInstance().getSettingsManagerInstance().getActivityClass(ScreenType.HOME);
	}

	/**
	 * Add value to Particular Activity state Holder
	 *
	 * @param key
	 *            param key
	 * @param value
	 *            param value
	 * @param activity
	 *            activity
	 */
	public void addToStateHolder(String key, Object value, @NonNull Activity activity) {
		// Keys are prefixed with the activity's class name, for example
		// "com.tortanor.ui.SplashActivity" + "user". The same key stored from different activity
		// classes never collides.
		ParamStore.getInstance().put(activity.getClass().getName() + key, value);
	}

	/**
	 * Retrieve param from state Holder
	 *
	 * @param key
	 *            param key
	 * @param activity
	 *            activity
	 * @return value that was stored with <code>key</code> in state Holder.
	 */
	public Object getFromStateHolder(String key, @NonNull Activity activity) {
		// Uses the same class-name prefix as addToStateHolder, so a value can only be read back
		// through an activity of the same class that stored it.
		return ParamStore.getInstance().remove(activity.getClass().getName() + key);
	}

	/**
	 * @param key
	 * @param activity
	 * @return String that was previously stored as key, value in the state holder
	 */
	@Nullable
	public String getStringFromStateHolder(String key, @NonNull Activity activity) {
		// Values that are missing or not Strings give null; the lookup goes through
		// getFromStateHolder and its remove call either way.
		Object value = getFromStateHolder(key, activity);
		if (value != null && value instanceof String) {
			return (String) value;
		}
		return null;
	}

	@Override
	protected boolean isConnectgOnMoveToForeground() {
		// Every screen built on this class answers true unless a subclass overrides it.
		return true;
	}

	@Override
	public void onCommandReceived(CommandType command) {
		// Exit and restart commands both start the same exit process; all other commands are
		// ignored here.
		if (command == CommandType.EXIT_APPLICATION || command == CommandType.RESTART_APPLICATION) {
			exitApplicationProcessStarted();
		}
	}

	/**
	 * Empty in this class; subclasses that track calls supply the reaction.
	 */
	@Override
	public void isInCallChanged(boolean isInCall, com.ixroto.kandy.api.services.calls.KandyCall activeCall) {
	}

	public boolean showNoConnectionToCallServiceDialogIfNeeded() {
		// Returns true when the call service is not connected and the dialog was requested.
		if (!KandyApplication.getInstance().getConnectionManager().isConnected()) {
			showDialog(DLG_NO_CALL_SERVICE);
			return true;
		}
		return false;
	}

	public boolean showNoNetworkDialogIfNeeded() {
		// The single-argument overloads use the featureEnable_wifiOnly name. The show variants
		// pass no Runnable, so a dialog is shown; the make variants run the given Runnable instead
		// of any dialog.
		return showNoNetworkDialogIfNeeded("featureEnable_wifiOnly");
	}

	public boolean showNoNetworkDialogIfNeeded(String allowNetworkFeatureName) {
		return makeNoNetworkActioIfNeeded(allowNetworkFeatureName, null);
	}

	public boolean makeNoNetworkActioIfNeeded(Runnable actionRunnable) {
		return makeNoNetworkActioIfNeeded("featureEnable_wifiOnly", actionRunnable);
	}

	/**
	 * Returns true when a no-network case was handled, either by a dialog or by running
	 * actionRunnable, and false when the session exists or the network is usable. With no
	 * connection manager the device monitor decides. Example: feature allowed, a manager with a
	 * network connection but no available network, and wifi-only off gives DLG_3G_BUT_NO_INTERNET
	 * and returns true.
	 */
	public boolean makeNoNetworkActioIfNeeded(String allowNetworkFeatureName, Runnable actionRunnable) {
		// Once the session is created the check is skipped, and the caller is always told the
		// network is fine.
		if(KandyApplication.getInstance().getApplicationState() == ApplicationState.SESSION_CREATED) {
			return false;
		}

		boolean isNetworkFeatureAllowed = FringConnectionManager.isFeatureAllowed(allowNetworkFeatureName);
		boolean showNoNetwork = false;
		if (KandyApplication.getInstance().getConnectionManager() == null) {
			showNoNetwork = !isNetworkFeatureAllowed || !AndroidDeviceConnectivityMonitor.isNetworkAvailable(this);
		} else {
			if (FeatureConfig.getBoolean2("featureShow_connectivityIndicator")) {
				// Each check also counts as a user action for the connectivity indicator when that
				// feature is shown.
				KandyApplication.getInstance().getConnectionManager().getConnectivityIndicator().onUserAction();
			}
			showNoNetwork = !isNetworkFeatureAllowed || !KandyApplication.getInstance().getConnectionManager().hasNetworkConnection();
		}
		if (showNoNetwork) {
			if (FeatureConfig.getBoolean2("featureEnable_wifiOnly")) {
				if (!makeWiFiOnlyActionIfNeeded(actionRunnable)) {
					// If wifi only feature is on, but 3g is enabled, and indeed there
					// is no internet connection
					if (!isNetworkFeatureAllowed || KandyApplication.getInstance().getConnectionManager() == null
							|| KandyApplication.getInstance().getConnectionManager().isNetworkAvailable()) {
						makeNoNetworkAction(DLG_NO_INTERNET_CONNECTION, actionRunnable);
					} else {
						makeNoNetworkAction(DLG_WIFI_BUT_NO_INTERNET, actionRunnable);
					}
				}
			} else {
				makeNoNetworkAction(DLG_NO_INTERNET_CONNECTION, actionRunnable);
			}
			return true;
		}

		// Without a connection manager the internet-access check below cannot run, so the earlier
		// device check is final.
		if (KandyApplication.getInstance().getConnectionManager() == null) {
			return false;
		}

		// Connected to a network, but there is no internet access
		if (isNetworkFeatureAllowed && !KandyApplication.getInstance().getConnectionManager().isNetworkAvailable()) {
			if (FeatureConfig.getBoolean2("featureEnable_wifiOnly")) {
				makeNoNetworkAction(DLG_WIFI_BUT_NO_INTERNET, actionRunnable);
			} else {
				makeNoNetworkAction(DLG_3G_BUT_NO_INTERNET, actionRunnable);
			}
			return true;
		}

		return false;
	}

	public boolean showWiFiOnlyDialogIfNeeded() {
		return makeWiFiOnlyActionIfNeeded(null);
	}

	public boolean makeWiFiOnlyActionIfNeeded(Runnable actionRunnable) {
		// Acts only when wifi-only mode is not enabled, and returns true then. The variant with a
		// settings button is used only when both the v2 selection and the 3G switch features are
		// on.
		if (!FringConnectionManager.isWifiOnlyEnabled()) {
            if (FeatureConfig.getBoolean2("featureShow_wifiOnlySelect_v2")
                    && FeatureConfig.getBoolean2("featureEnable_3g_switch_in_settings")) {
                makeNoNetworkAction(DLG_NO_INTERNET_WIFI_ONLY, actionRunnable);
            } else {
                makeNoNetworkAction(DLG_NO_INTERNET_WIFI_ONLY_NO_SWITCH, actionRunnable);
            }
            return true;
        }
        return false;
    }

    private void makeNoNetworkAction(int actionId, @Nullable Runnable action) {
        // A supplied Runnable replaces the dialog completely and runs on the calling thread;
        // actionId is then ignored.
        if (action != null) {
            action.run();
        } else {
            showDialog(actionId);
        }
	}

    protected final void reportEvent(@NonNull ReportCategory category, @NonNull CallEvent event) {
        // Sends with a null label and value 0, and does nothing when no analytics reporter exists.
        GoogleAnalyticsManager gaManager = KandyApplication.getInstance().getAnalyticsReporter();
		if (gaManager != null) {
            gaManager.sendEventByType(category, event, null, 0);
        }
    }

	protected void setTransision() {
		// Any value other than "fade", including a missing one, gives the slide animation. As with
		// overridePendingTransition in general, this must follow startActivity or finish to take
		// effect.
		if ("fade".equals(FeatureConfig.getString("activity_transition_type"))) {
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		} else {
			//default animation is swipe(slide)
			overridePendingTransition(R.anim.push_activity_right_in, R.anim.push_activity_right_out);
		}
	}

	protected void setIntentProperties(Intent intent) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only permissions granted in this result are considered, not those held from before.
		Set<String> permittedDangerousPermissions = PermissionUtils.getGrantedPermissions(permissions, grantResults);
		boolean areRequiredPermissionsGranted = PermissionUtils.hasAllRequiredPermissionsGranted(permittedDangerousPermissions);

		// For the startup request, a missing required permission shows the mandatory dialog and
		// returns early, which skips the camera, location and request-code steps below. Full
		// success starts the call service and resets the message log.
		if(requestCode == PERMISSION_RESULT_CODE) {
			if (!areRequiredPermissionsGranted) {
				showMandatoryPermissionsDialog();
				return;
			} else {
				LogManager.logger.debug(getClass().getSimpleName() + " onRequestPermissionsResult: " + " required permissions are granted can start services");
				startCallService();
				KandyApplication.getInstance().resetMessageLog();
			}
		}
		// The camera and location steps run for any request code, whenever this result granted
		// those permissions.
		if(permittedDangerousPermissions.contains(Manifest.permission.CAMERA)) {
			LogManager.logger.debug(getClass().getSimpleName() + " onRequestPermissionsResult: " + " camera permissions granted set up Kandy SDK default resolution");
			KandySdkManager.getInstance().applyCurrentResolution();
		}
		if(permittedDangerousPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)
				|| permittedDangerousPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
			KandyApplication.getInstance().initLocationManager(this);
		}
		if(requestCode == 5558) {
			CallHelper.resumePendingCall(this);
		}

		// Reloads GSM contacts only when the session is created; in any other state the grant has
		// no effect here.
		if (requestCode == 5551) {
			BuddyList contactList = KandyApplication.getInstance().getCommConnection();
			if(contactList != null && KandyApplication.getInstance().getApplicationState().equals(ApplicationState.SESSION_CREATED)) {
				contactList.loadGsmContacts(true,false);
			}
		}
	}

	/**
	 * The positive choice only sets the static pendingPermissionSettings flag, which onResume acts
	 * on. The exit choice sets shouldExitApplication and finishes, so onDestroy then exits the
	 * application.
	 */
	private void showMandatoryPermissionsDialog() {
		PermissionUtils.showSettingsDialog(this,
				getString(R.string.permissions_mandatory, getString(R.string.app_name)),
				R.string.menu_exit,
				new BaseAlertDialogFragment.DialogActionListener() {
					@Override
					public void onPositive() {
						LogManager.logger.debug("BaseKandyActivity:showMandatoryPermissionsDialog: Setting");
						pendingPermissionSettings = true;
					}

					@Override
					public void onNegative() {
						LogManager.logger.debug("BaseKandyActivity:showMandatoryPermissionsDialog: Exit");
						shouldExitApplication = true;
						finish();
					}

					@Override
					public void onNeutral() {
						// no-op, not used
					}
				});
	}

	protected void closeChatWindow() {
	}

	/**
	 * Dialog ids in the 2000 range. Ids 2006 and 2007 are declared in reverse order.
	 * DLG_LAST_BASE_ID, 2016, is one above the highest id here.
	 */
	protected static final int	DLG_LOOKING_FOR_FRIENDS	= 2009;
	protected static final int	DLG_EXIT_ID						= 2000;

	protected static final int	DLG_LOGOUT_ID					= 2001;
	protected static final int	DLG_SWITCH_ID					= 2002;

	public static final int	DLG_VIDEO_WARNING_ID			= 2003;
	public static final int	DLG_NETWORK_SPEED				= 2004;
	public static final int	DLG_NO_INTERNET_CONNECTION		= 2005;
	public static final int	DLG_NO_INTERNET_WIFI_ONLY_NO_SWITCH	= 2007;
	public static final int	DLG_NO_INTERNET_WIFI_ONLY = 2006;
	public static final int DLG_AIRPLANE_MODE_ON = 2008;
	public static final int DLG_ERROR_IN_CALL = 2010;
    public static final int DLG_ERROR_IN_ROOM = 2011;
	protected static final int RATE_FRING_DIALOG_ID = 2012;
	public static final int TRANSPARENT_PROGRESS_DIALOG_ID = 2013;
	protected static final int DLG_CPU_BENCHMARK = 2014;
	public static final int METHODS_DIALOG_ID = 2015;
	public static final int	DLG_LAST_BASE_ID				= 2016;

	// Menu IDs start from 1000 instead of 0
	public static final int	MENU_SWITCH_ID				= 1000;

	/**
	 * Each menu id is the previous plus one: 1000 for switch through 1007 for open contacts.
	 */
	public static final int	MENU_SETTINGS_ID				= MENU_SWITCH_ID + 1;
	public static final int	MENU_EVENTS_ID				= MENU_SETTINGS_ID + 1;

	public static final int MENU_DIALER_ID				= MENU_EVENTS_ID + 1;
	public static final int MENU_ADDONS_ID				= MENU_DIALER_ID + 1;
	public static final int MENU_EXIT_ID				= MENU_ADDONS_ID + 1;

	public static final int MENU_MY_PROFILE_ID			= MENU_EXIT_ID + 1;
	public static final int MENU_OPEN_CONTACTS_ID		= MENU_MY_PROFILE_ID + 1;
	/**
	 * A literal, not derived from the chain above, so adding a menu id to the chain means raising
	 * it by hand.
	 */
	public static final int	MENU_LAST_BASE_ID			= 1008;

	//request code to know from which activity the user has returned
	protected static final int SETTINGS_ACTIVITY_REQUEST_CODE		= 1;
	/**
	 * onActivityResult in this class acts only on STICKERS_UPDATE_ACTIVITY_REQUEST_CODE among
	 * these codes.
	 */
	public static final int PAYMENT_ACTIVITY_REQUEST_CODE		= 2;
	public static final int STICKERS_UPDATE_ACTIVITY_REQUEST_CODE 	= 3;
	public static final int NOTIFICATIONS_RINGTONE_PICKER 		= 4;
	
	/**
	 * When the stored USER_SELECTED_LANGUAGE equals this value, onCreate passes null to
	 * updateLocale and the default locale is used.
	 */
	public static final String AUTOMATIC_LANGUAGE_SELECTION		= "automatic";
	
}
