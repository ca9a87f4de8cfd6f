/*
 * Static helpers that build Android intents for account screens, image picking, photo capture,
 * cropping, contact insertion and URL viewing. They start those intents through two wrappers that
 * catch any exception, log it and show an "operation not supported" toast. openMyAccount picks its
 * target from feature-config values: an external app or its store page, a self-care web screen, or
 * the settings screen. Photo capture needs camera and storage permissions. After a permission
 * request, handlePermissionResult calls takePhoto again once checkPermissionsGranted reports both
 * as granted.
 */
package com.talsatix.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.log.LogManager;
import com.talsatix.util.PermissionUtils;
import com.tortanor.ui.MainSettingsActivity;
import com.tortanor.ui.SelfCareWebActivity;

/**
 * Has no fields, so every method works only on its arguments and on application-wide objects.
 */
public final class ActivityIntentHelper
{
    /**
     * Chooses where "my account" leads. If the purchase type is "snail", nothing opens. A
     * non-empty external-package value takes priority over the web and settings options. Without
     * one, the web-page flag is checked first, then the fringIn and balance flags. When none of
     * them is set, the self-care web screen is the fallback, so that screen opens in two of the
     * three branches.
     */
    public static void openMyAccount(@NonNull final Activity activity)
    {
        final String appName = FeatureConfig.getString("featureEnable_my_account_external_app_package");

        // The external-package value has already been read, but this check returns before any
        // intent is built, even when a package is configured.
        if ("snail".equals(FeatureConfig.getString("featureInAppPurchaseType")))
        {
            return;
        }

        if (!TextUtils.isEmpty(appName))
        {
            // need to launch external app
            boolean isExternalAppInstalled;

            try
            {
                // getPackageInfo throws NameNotFoundException when the package is not installed.
                // That exception is the only signal for the installed flag; the returned info is
                // discarded.
                activity.getPackageManager().getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
                isExternalAppInstalled = true;

            }
            catch (final PackageManager.NameNotFoundException notFound)
            {
                isExternalAppInstalled = false;
            }

            if (isExternalAppInstalled) // launch external app if it is installed
            {
                // getLaunchIntentForPackage can return null for a package without a launchable
                // activity. Any exception from starting that intent is caught by
                // startActivitySafely.
                final Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(appName);
                startActivitySafely(activity, launchIntent);
            }
            else //launch external app in google play to install
            {
                final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +
                        appName));
                startActivitySafely(activity, marketIntent);
            }
        }
        else
        {
            if (FeatureConfig.getBoolean2("featureEnable_my_account_open_in_web_page"))
            {
                // Only the two web-screen branches report a settings click to analytics; the
                // settings-screen branch sends nothing.
                trackSettingsClick(activity.getString(R.string.more_user_credits));
                startActivitySafely(activity, new Intent(activity, SelfCareWebActivity.class));
            }
            else if (FeatureConfig.getBoolean2("featureShow_fringIn") || FeatureConfig.getBoolean2("featureShow_balance_in_settings"))
            {
                final Intent intentForMyAccount = new Intent(activity, MainSettingsActivity.class);
                // Both extra keys and the section value are plain strings, so they must match the
                // keys MainSettingsActivity reads.
                intentForMyAccount.putExtra("IsLoggingOut", false);
                intentForMyAccount.putExtra("more_settings_section", "more_my_account_item");
                startActivitySafely(activity, intentForMyAccount);

            }
            else
            {
                trackSettingsClick(activity.getString(R.string.more_user_credits));
                startActivitySafely(activity, new Intent(activity, SelfCareWebActivity.class));
            }
        }
    }

    /**
     * Sends a SETTINGS / SETTINGS_CLICK event labelled with the given text and value 0. The
     * reporter can be null, and then nothing is sent.
     */
    private static void trackSettingsClick(final String more_user_credits)
    {
        final GoogleAnalyticsManager analyticsManager = KandyApplication.getInstance().getAnalyticsReporter();
        if (analyticsManager != null)
        {
            analyticsManager.sendEventByType(ReportCategory.SETTINGS, CallEvent.SETTINGS_CLICK, more_user_credits, 0);
        }
    }

    /**
     * Lets the user pick an image through a chooser titled with complete_action_title. The pick
     * returns to the activity's onActivityResult under pickImageRequest. EXTRA_LOCAL_ONLY asks
     * pickers to offer only content already on the device.
     */
    public static final void pickImage(@NonNull final Activity parent, final int pickImageRequest)
    {
        final Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResultSafely(parent, Intent.createChooser(intent, parent.getString(R.string
                .complete_action_title)), pickImageRequest);
    }

    /**
     * Starts a camera app that writes the photo into mTempUri, but only when both CAMERA and
     * WRITE_EXTERNAL_STORAGE are held. Without them it only logs, and asking for the permissions
     * is left to the caller; handlePermissionResult then calls this method again.
     */
    public static final void takePhoto(@NonNull final Activity parent, final int takePhotoRequest, final Uri
            mTempUri)
    {
        if (PermissionUtils.hasPermission(Manifest.permission.CAMERA) && PermissionUtils.hasPermission(Manifest
                .permission.WRITE_EXTERNAL_STORAGE))
        {
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempUri);
            // Grants the receiving camera app read access to the URI given as the output location.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            final PackageManager packageManager = parent.getApplicationContext().getPackageManager();
            // resolveActivity returns null when no app handles image capture. In that case nothing
            // starts and no toast or log appears, unlike the failure path of
            // startActivityForResultSafely.
            if (intent.resolveActivity(packageManager) != null)
            {
                startActivityForResultSafely(parent, intent, takePhotoRequest);
            }
        }
        else
        {
            LogManager.logger.error(parent.getClass().getSimpleName() + "takePhoto:  NO CAMERA PERMISSIONS");
        }
    }

    /**
     * Opens the system insert-contact screen prefilled from the GsmContact. The name is added when
     * it is non-empty. The first three phone entries, in list order, become the primary, secondary
     * and tertiary numbers. With no phone entries, the user id's name is converted to a display
     * number with a leading plus. The request code is 0, so any result reaches the activity under
     * 0.
     */
    public static final void addContact(@NonNull final Activity activity, @NonNull final GsmContact contacts)
    {
        final Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        final String nameCard = contacts.getName();
        if (!TextUtils.isEmpty(nameCard))
        {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, nameCard);
        }

        // Asks the contacts app to finish right after saving rather than staying on the new
        // contact.
        intent.putExtra("finishActivityOnSaveCompleted", true);
        if (contacts.hasPhoneEntries())
        {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, formatPhoneNumber(contacts.getPhoneEntries
                    ().get(0).number));
            if (contacts.getPhoneEntries().size() > 1)
            {
                intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, formatPhoneNumber(contacts
                        .getPhoneEntries().get(1).number));
            }

            if (contacts.getPhoneEntries().size() > 2)
            {
                intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, formatPhoneNumber(contacts
                        .getPhoneEntries().get(2).number));
            }
        }
        else if (contacts.hasUserId())
        {
            if (contacts.getUserId() != null)
            {
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, CallHelper.addLeadingPlus
                        (ContactsActionsHelper.toDisplayNumber(contacts.getUserId().getName())));

            }

        }

        startActivityForResultSafely(activity, intent, 0);
    }

    @NonNull
    private static String formatPhoneNumber(@NonNull final String number)
    {
        if (number.contains("@"))
        {
            final String cleanNumber = number.replaceAll("[^[0-9]]", "");
            if (number.charAt(0) != '0')
            {
                return CallHelper.addLeadingPlus(cleanNumber);
            }
            else
            {
                return cleanNumber;
            }
        }

        return number;
    }

    /**
     * Sends the com.android.camera.action.CROP intent for tempUri, asking for a 3:2 crop returned
     * as bitmap data. The request code 3 is fixed here, so callers must match 3 in
     * onActivityResult.
     */
    public static void cropImage(@NonNull Activity activity, final Uri tempUri)
    {
        try
        {
            //call the standard crop action intent
            Intent intent = new Intent("com.android.camera.action.CROP");
            //indicate image type and Uri of image
            intent.setDataAndType(tempUri, "image/*");
            //set crop properties
            intent.putExtra("crop", "true");
            //indicate aspect of desired crop
            intent.putExtra("aspectX", 3);
            intent.putExtra("aspectY", 2);
            //indicate output X and Y
            intent.putExtra("outputX", 600);
            // 600 by 400 is the same 3:2 ratio as aspectX and aspectY, so the scaled output keeps
            // the crop's proportions.
            intent.putExtra("outputY", 400);
            //retrieve data on return
            intent.putExtra("return-data", true);
            //start the activity
            startActivityForResultSafely(activity, intent, 3);
        }
        catch (ActivityNotFoundException anfe)
        {
            //display an error message
            String errorMessage = "Whoops - your device doesn't support the crop action!";
            LogManager.logger.error(errorMessage);
        }
    }

    /**
     * Catches every Exception from starting the activity, logs it with the activity's simple class
     * name and shows a short toast. Callers are never told that the start failed.
     */
    private static void startActivityForResultSafely(@NonNull final Activity activity, final Intent
            intent, final int REQUEST_CODE)
    {
        try
        {
            activity.startActivityForResult(intent, REQUEST_CODE);

        }
        catch (final Exception e)
        {
            LogManager.logger.error(activity.getClass().getSimpleName() + ": startActivityForResult Exception: " +
                    e.toString());
            Toast.makeText(activity, R.string.operation_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same catch, log and toast as startActivityForResultSafely, but with no result and taking any
     * Context.
     */
    private static void startActivitySafely(@NonNull final Context context, final Intent intent)
    {
        try
        {
            context.startActivity(intent);

        }
        catch (final Exception e)
        {
            LogManager.logger.error(context.getClass().getSimpleName() + ": startActivity Exception: " + e
                    .toString());
            Toast.makeText(context, R.string.operation_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes a config key, not a URL. startActivitySafely turns a failure to start into a log line
     * and a toast.
     */
    public static void openUrl(@NonNull Context context, String key)
    {
        startActivitySafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse(FeatureConfig.getString(key))));
    }

    /**
     * Takes the arrays an onRequestPermissionsResult callback receives. When
     * checkPermissionsGranted approves, it retries takePhoto with the same temp URI and request
     * code, and takePhoto checks the permissions again. Otherwise it posts a failure toast.
     */
    public static void handlePermissionResult(@NonNull final Activity activity, @NonNull final String[]
            permissions, @NonNull final int[] grantResults, final
                                              Uri tempUri, final int REQUEST_TAKE_PHOTO)
    {
        if (checkPermissionsGranted(activity, permissions, grantResults))
        {
            takePhoto(activity, REQUEST_TAKE_PHOTO, tempUri);
        }
        else
        {
            DialogHelper.postToast(activity.getString(R.string.permissions_operation_failed));
        }
    }

    /**
     * Returns true unless a CAMERA or WRITE_EXTERNAL_STORAGE entry was denied. Denials of other
     * permissions never make it false, and empty arrays give true. The two arrays are read at the
     * same index, so grantResults must be at least as long as permissions.
     */
    public static boolean checkPermissionsGranted(@NonNull final Activity
                                                          activity, @NonNull final String[] permissions, @NonNull final int[] grantResults)
    {
        final int length = permissions.length;
        boolean isGranted = true;
        for (int i = 0; i < length; i++)
        {
            if (permissions[i].equals(Manifest.permission.CAMERA))
            {
                isGranted = isGranted && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }

            if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                isGranted = isGranted && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }

            // Once a camera or storage denial has made isGranted false, every denied entry from
            // that index on shows the app's own rationale dialog, but only if the system would no
            // longer show its own rationale. Denied entries before the first camera or storage
            // denial are not checked. CAMERA gets the camera text; any other permission gets the
            // storage text.
            if (!isGranted && grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]))
            {
                PermissionUtils.showPermissionRationale(activity, (permissions[i].equals(Manifest.permission.CAMERA)) ? activity.getString
                        (R.string.permissions_camera_for_take_photo_and_video,
                                activity.getString
                                        (R.string.app_name)) : activity.getString
                        (R.string.permissions_storage_for_take_photo_and_video,
                                activity.getString
                                        (R.string.app_name)), null);
            }
        }

        return isGranted;
    }
}
