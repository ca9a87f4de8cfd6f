package com.talsatix.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.helpers.DialogHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.talsatix.ui.widget.BaseAlertDialogFragment.DialogActionListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Provide methods to working with permissions.
 */
public class PermissionUtils {

    /**
     * Prepended directly to every log message in this class, with no separator.
     */
    private static final String TAG = "m";

    /**
     * Kept for the life of the process. Once set, showNotificationPolicyDialog stops prompting
     * until the process restarts.
     */
    private static boolean policyPromptShown;

    /**
     * Receives the user's answer from the notification policy dialog. dontAskAnymore carries the
     * state of the dialog's checkbox.
     */
    public interface PermissionDialogCallback {
        void onConfirm();
        void onDismiss(boolean dontAskAnymore);
    }

    /**
     * Checks the given permissions for the application.
     * If all permissions were granted return true
     * If at least one permission wasn't granted, method will request permissions and return false.
     */
    public static boolean checkAndRequestPermissions(@NonNull Activity activity,
                                                      @NonNull String[] permissions,
                                                      int requestCode) {
        // Requests only the permissions that are missing, all in a single request. The answer
        // arrives later through the activity's onRequestPermissionsResult with requestCode, so
        // false means a request is pending, not that it was refused. An empty array returns true
        // and makes no request. A duplicate missing entry is requested twice.
        boolean result = true;
        ArrayList<String> notGrantedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission)
                    == PackageManager.PERMISSION_DENIED) {
                notGrantedPermissions.add(permission);
                result = false;
            }
        }

        if (notGrantedPermissions.size() > 0) {
            String[] requestedPermissions = new String[notGrantedPermissions.size()];
            for (int i = 0; i < notGrantedPermissions.size(); i++) {
                requestedPermissions[i] = notGrantedPermissions.get(i);
            }
            ActivityCompat.requestPermissions(activity, requestedPermissions, requestCode);
        }
        String logResult = result ? "GRANTED" : "DENIED";
        LogManager.debug(TAG + "checkPermission: " + permissions + " result: " + logResult);
        return result;
    }

    /**
     * Checks the given permission for the application.
     * If the permission was granted return true
     * If the permission wasn't granted, method will request it and return false.
     */
    public static boolean checkAndRequestPermissionIfNeeded(@NonNull Activity activity,
                                                            @NonNull String permission,
                                                            int requestCode) {
        // Same contract as checkAndRequestPermissions, for a single permission. False means a
        // request was started, and the result comes back with requestCode.
        boolean result = true;
        if (ActivityCompat.checkSelfPermission(activity, permission)
                == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            result = false;
        }

        String logResult = result ? "GRANTED" : "DENIED";
        LogManager.debug(TAG + "checkAndRequestPermissionIfNeeded: " + permission + " result: " + logResult);
        return result;
    }

    /**
     * Checks whether the given permission is granted to the application.
     */
    public static boolean hasPermission(@NonNull String permission) {

        // Uses the application context, so this needs no activity. It never triggers a request.
        final boolean result = ContextCompat.checkSelfPermission(KandyApplication.getInstance().getAppContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
        String logResult = result ? "GRANTED" : "DENIED";
        LogManager.debug(TAG + "checkPermission: " + permission + " result: " + logResult);
        return result;
    }

    /**
     * If the permission isn't granted and a rationale should be shown, shows a dialog
     * with the given listener and returns false.
     * Otherwise it will request permission if needed and response result.
     */
    public static boolean checkPermissionWithRationale(@NonNull Activity activity,
                                                       @NonNull final String permission,
                                                       int requestCode,
                                                       String title,
                                                       final String rationale,
                                                       BaseAlertDialogFragment.DialogActionListener
                                                               dialogListener) {

        // There are three outcomes. If already granted, returns true. If the system asks for a
        // rationale, only the dialog is shown and no request is made, so dialogListener has to
        // request it (for example SettingsPermissionCallback). Otherwise the permission is
        // requested directly.
        LogManager.debug(TAG + "shouldShowRequestPermissionRationale: ");
        boolean hasPermission = hasPermission(permission);
        if (!hasPermission) {
            LogManager.debug(TAG + "shouldShowRequestPermissionRationale: no permission");
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                DialogHelper
                        .showAlertDialogWithUserResponse(activity, title,
                                rationale,
                                R.string.permissions_dialog_action_allow,
                                R.string.permissions_dialog_action_not_now,
                                true,
                                dialogListener);
                return false;
            } else {
                // This branch covers both the first request and the state where the system refuses
                // without asking. Either way the caller gets false until
                // onRequestPermissionsResult.
                return checkAndRequestPermissionIfNeeded(activity, permission, requestCode);
            }

        } else {
            LogManager.debug(TAG + "shouldShowRequestPermissionRationale: has permission");
            return true;
        }
    }

    /**
     * Open screen with application settings.
     */
    public static void openAppSettings(@Nullable Activity activity) {
        // A null activity is a no-op.
        if (activity == null) {
            return;
        }

        final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + activity.getPackageName()));
        // Opens settings in its own task. NO_HISTORY and EXCLUDE_FROM_RECENTS keep it out of the
        // back stack and the recents list once the user leaves.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(i);
    }

    /**
     * Custom method to show permission rationale
     */
    public static void showPermissionRationale(final @NonNull Activity activity,
                                                final String rationale,
                                                BaseAlertDialogFragment.DialogActionListener listener) {

        // The same settings dialog, with "not now" as the negative button.
        showSettingsDialog(activity, rationale, R.string.permissions_dialog_action_not_now, listener);
    }


    /**
     * Custom method to show settings dialog
     */
    public static void showSettingsDialog(final @NonNull Activity activity,
                                           final String rationale,
                                           @StringRes int negativeButtonTitleResId,
                                           @Nullable
                                           final DialogActionListener listener) {
        // The title is always the app name. listener may be null, so every callback is
        // null-checked before forwarding.
        DialogHelper
                .showAlertDialogWithUserResponse(activity, activity.getString(R.string.app_name),
                        rationale,
                        R.string.permissions_dialog_action_settings,
                        negativeButtonTitleResId,
                        true, new DialogActionListener() {

                            @Override
                            public void onPositive() {
                                LogManager.warning(TAG + "doPositiveClick: No finish call and go to settings");
                                // Settings are opened before the caller's onPositive runs.
                                openAppSettings(activity);
                                if (listener != null) {
                                    listener.onPositive();
                                }
                            }

                            @Override
                            public void onNeutral() {
                                if (listener != null) {
                                    listener.onNeutral();
                                }
                            }

                            @Override
                            public void onNegative() {
                                LogManager.warning(TAG + "doNegativeClick: No permission granted");
                                if (listener != null) {
                                    listener.onNegative();
                                }
                            }
                        });
    }

    /**
     * Will extract a list of permission required by the application from feature
     * configuration.
     *
     * @return a permission list
     */
    @NonNull
    public static String[] getRequiredPermissions() {
        // Read from feature configuration on every call, in configured order. An empty list makes
        // the "all required" checks below return true.
        ArrayList<String> permissionsList =
                FeatureConfig.getStringList("required_permissions_list");
        return permissionsList.toArray(new String[permissionsList.size()]);
    }

    /**
     * Verifies that given permission is required by the application.
     */
    public static boolean isRequiredPermission(String permission) {
        return FeatureConfig.getStringList("required_permissions_list").contains(permission);
    }

    /**
     * Retrieves a set permissions received the specified array of permissions with results.
     *
     * @param permissions an array permissions;
     * @param grantResult an array of results;
     * @return a set of permissions;
     */
    @NonNull
    public static Set getGrantedPermissions(@NonNull String[] permissions,
                                                  @NonNull int[] grantResult) {
        Set<String> permissionSet = new HashSet<String>();
        // permissions and grantResult are parallel arrays, as delivered to
        // onRequestPermissionsResult. Only grantResult's length bounds the loop, so permissions
        // must be at least as long. Example: {CAMERA, RECORD_AUDIO} with {GRANTED, DENIED} yields
        // {CAMERA}.
        for (int index = 0; index < grantResult.length; ++index) {
            if (grantResult[index] == PackageManager.PERMISSION_GRANTED) {
                permissionSet.add(permissions[index]);
            }
        }
        return permissionSet;
    }

    /**
     * Verifies if all permissions required by the application are granted.
     * <p/>
     * The procedure of verification is based on a received list of granted
     * permissions. This list can incomplete, i.e each permissions, that
     * isn't present in it, will be verified by its dedicated verification method.
     *
     * @param grantedPermissions a set of granted permissions;
     * @return true if all permission are granted, otherwise - false;
     */
    public static boolean hasAllRequiredPermissionsGranted(@NonNull Set<String> grantedPermissions) {

        for (String permission : getRequiredPermissions()) {
            // Entries in grantedPermissions count as granted without querying the system. This
            // lets fresh results from onRequestPermissionsResult be used directly.
            if (!grantedPermissions.contains(permission) && !hasPermission(permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Verifies if all permissions required by the application are granted.
     *
     * @return true if all permission are granted, otherwise - false;
     */
    public static boolean hasAllRequiredPermissions() {
        for (String permission : getRequiredPermissions()) {
            if (!hasPermission(permission)) {
                return false;
            }
        }
        return true;
    }


    /** Same as checkAndRequestPermissions. */
    public static boolean checkPermissions(@NonNull Activity activity, @NonNull String[] permissions, int requestCode) {
        return checkAndRequestPermissions(activity, permissions, requestCode);
    }

    /** Same as hasAllRequiredPermissions. */
    public static boolean hasRequiredPermissions() {
        return hasAllRequiredPermissions();
    }

    /**
     * The required permissions that are not granted yet, in configured order.
     */
    @NonNull
    public static String[] getMissingRequiredPermissions() {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (!hasPermission(permission)) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[missing.size()]);
    }

    /**
     * Asks once per process for the permissions the features use that are not required (contacts,
     * microphone, camera, location, and storage writing, without which the SDK fetches no received
     * media by itself), then once for notification policy access. Android takes one request at a time,
     * so while the required ones are not all granted (asked for on a first start) this waits for a
     * later screen. The answer comes back to the activity's onRequestPermissionsResult with request
     * code 5551.
     */
    public static void checkOptionalPermissions(@NonNull Activity activity) {
        if (!optionalPromptShown) {
            if (!hasAllRequiredPermissions()) {
                return;
            }
            optionalPromptShown = true;
            ArrayList<String> missing = new ArrayList<>();
            for (String permission : OPTIONAL_PERMISSIONS) {
                if (!isRequiredPermission(permission) && !hasPermission(permission)) {
                    missing.add(permission);
                }
            }
            if (!missing.isEmpty()) {
                ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), 5551);
                return;
            }
        }
        // asked once: the next screen makes no second dialog while this one is still up
        policyPromptShown |= showNotificationPolicyDialog(activity);
    }

    private static final String[] OPTIONAL_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /** Set once the optional permissions were asked for in this process. */
    private static boolean optionalPromptShown;

    /**
     * Below API level N this always reports granted, so callers never prompt there.
     */
    public static boolean isNotificationPolicyGranted() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            return true;
        }

        NotificationManager notificationManager = (NotificationManager) KandyApplication.getInstance().getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager.isNotificationPolicyAccessGranted();
    }

    /**
     * Does nothing below API level N.
     */
    public static void openNotificationPolicySettings(@NonNull Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            return;
        }

        Intent action_notification_policy_access_settings = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);

        // Failing to start the settings screen is logged and not rethrown, so callers are
        // unaffected.
        try {
            context.startActivity(action_notification_policy_access_settings);

        } catch (Exception e) {
            LogManager.error("PermissionUtils:showPolicyAccessSettings Failed to start Notification Policy Access Settings");
        }
    }

    /**
     * Returns true only when the dialog was actually shown. It returns false when access is
     * granted, the prompt was already answered in this process, or "don't ask again" was saved
     * earlier.
     */
    public static boolean showNotificationPolicyDialog(@NonNull final Activity activity) {

        boolean showPolicyDialog = !isNotificationPolicyGranted();
        if (showPolicyDialog) {
            if (!policyPromptShown) {
                SharedPreferences preferences = KandyApplication.getInstance().getStartPreferences();
                // The "don't ask again" choice is stored in the start preferences, so it survives
                // restarts, unlike policyPromptShown.
                boolean dontPromptAgain = preferences.getBoolean("NOTIFICATION_POLICY_ACCESS_DONT_ASK", false);
                if (!dontPromptAgain) {
                    final String appName = activity.getString(R.string.app_name);
                    String message = activity.getString(R.string.permissions_notifications_policy_access, appName);

                    final PermissionDialogCallback callback = new PermissionDialogCallback() {
                        @Override
                        public void onConfirm() {
                            openNotificationPolicySettings(activity);
                            policyPromptShown = true;
                        }

                        @Override
                        public void onDismiss(boolean dontAskAnymore) {
                            policyPromptShown = true;
                            if (dontAskAnymore) {
                                // commit writes synchronously, so the flag is stored before the
                                // callback returns.
                                KandyApplication.getInstance().getStartPreferences().edit().putBoolean("NOTIFICATION_POLICY_ACCESS_DONT_ASK", true).commit();
                            }
                        }
                    };

                    LayoutInflater inflater = LayoutInflater.from(activity);
                    ViewGroup view = (ViewGroup) inflater.inflate(R.layout.permission_dialog, null);
                    TextView dialogMessage = (TextView) view.findViewById(R.id.dialog_message);
                    final CheckBox dontAskAgain = (CheckBox) view.findViewById(R.id.dont_ask_again);

                    dialogMessage.setText(message);
                    dontAskAgain.setText(R.string.permissions_dialog_action_dont_ask_again);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.DialogBaseTheme);
                    alertDialogBuilder.setTitle(appName);
                    alertDialogBuilder.setView(view);
                    alertDialogBuilder.setCancelable(false);
                    // Cancelling and the negative button both report the checkbox state through
                    // onDismiss. Only the negative and cancel paths can save "don't ask again".
                    alertDialogBuilder.setOnCancelListener(new PermissionCancelListener(callback, dontAskAgain));

                    alertDialogBuilder.setPositiveButton(R.string.permissions_dialog_action_settings, new PermissionPositiveListener(callback));
                    alertDialogBuilder.setNegativeButton(R.string.permissions_dialog_action_not_now, new PermissionNegativeListener(callback, dontAskAgain));

                    alertDialogBuilder.create().show();

                    return showPolicyDialog;
                }
            }
        }

        return false;
    }

    /**
     * Checked with checkCallingOrSelfPermission on the application context, so no activity is
     * needed.
     */
    public static boolean hasVibratePermission() {
        Context context = KandyApplication.getInstance().getAppContext();
        return PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE);
    }

    /**
     * This class provides simple mechanism for requesting permissions from Settings screen.
     */
    public static abstract class SettingsPermissionCallback
            implements DialogActionListener {

        private Activity activity;
        private String permission;
        private int requestCode;

        protected SettingsPermissionCallback(Activity activity,
                                             String permission,
                                             int requestCode) {
            this.activity = activity;
            this.permission = permission;
            this.requestCode = requestCode;
        }

        @Override
        public final void onPositive() {
            checkAndRequestPermissionIfNeeded(activity, permission, requestCode);
        }
    }
}
