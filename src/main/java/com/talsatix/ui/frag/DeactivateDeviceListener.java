/*
 * Reacts to the result of ProfileApi.removeGroupAdmin, which the deactivate confirm dialog starts.
 * On error it shows a failure toast. On success, if the removed device is this device, the app
 * data is reset and nothing else runs. Otherwise the device is taken out of the fragment's list,
 * and the user returns to the admin or profile screen when no device remains. The full profile
 * (unless a config flag is set) and the remote address book are then refetched, and their
 * listeners reload the list again.
 */
package com.talsatix.ui.frag;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.addressbook.AddressBookUpdater;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.AlienContactDevice;
import com.talsatix.contacts.profile.EmptyCallback;
import com.talsatix.contacts.profile.FullProfileCallback;
import com.talsatix.contacts.profile.ProfileApi;
import com.talsatix.dto.ContactDTO;
import com.talsatix.log.LogManager;
import com.tortanor.ui.MyProfileActivity;

final class DeactivateDeviceListener extends EmptyCallback {

    /**
     * Fragment whose shared device list and adapter are changed on success.
     */
    final MyDeviceSettingsFragment fragment;
    /**
     * The device being deactivated. It is found in the list through its equals method.
     */
    final AlienContactDevice device;

    DeactivateDeviceListener(MyDeviceSettingsFragment myDeviceSettingsFragment, AlienContactDevice device) {
        fragment = myDeviceSettingsFragment;
        this.device = device;
    }

    @Override
    public final void onError(int error, String text) {
        LogManager.instance.log(MyDeviceSettingsFragment.TAG + "deactivateUserDevice::" + "Deactivate device: " + "Failed error" + ": " + text + " " + "error code" + ": " + error);
        String deactivateDevice = KandyApplication.getInstance().getAppContext().getString(R.string.device_settings_activity_deactivate_failed);
        Toast.makeText(KandyApplication.getInstance().getAppContext(), deactivateDevice, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onSuccess() {
        LogManager.instance.log(MyDeviceSettingsFragment.TAG + "deactivateUserDevice::" + "Deactivate Succeed" + " " + "device" + ": " + device.getDeviceName() + " " + device.getContactId());
        // The deactivated device is this one
        if (KandyApplication.getDeviceId().equals(device.getContactId())) {
            // Returns right after the reset, since the steps below would act on data that has just
            // been reset.
            KandyApplication.getInstance().resetApplicationData(null);
            return;
        }
        // A result of -1 means the list no longer holds the device. Then only the redraw, the
        // refetches and the toast run.
        int deletedIndex = fragment.deviceSettings.getDevices().indexOf(device);
        if (deletedIndex != -1) {
            fragment.deviceSettings.getDevices().remove(deletedIndex);
            // isAdded guards getActivity, which returns null once the fragment is detached.
            if (fragment.deviceSettings.getDevices().size() == 0 && fragment.isAdded()) {
                FragmentManager fm = fragment.getActivity().getSupportFragmentManager();
                MyDeviceSettingsFragment.popAllBackStackEntries(fm);
                FragmentTransaction ft = fm.beginTransaction();
                if (fragment.isAdmin) {
                    ft.show(((MyProfileActivity) fragment.getActivity()).getAdminFragment()).commit();
                } else {
                    ft.show(((MyProfileActivity) fragment.getActivity()).getMyProfileFragment()).commit();
                }
            }
        }
        // Runs whether or not the device was found, so the rows always redraw from the list's
        // current contents.
        fragment.deviceAdapter.notifyDataSetChanged();
        // Fetch Full Profile
        LogManager.instance.log(MyDeviceSettingsFragment.TAG + "sendRequestGetFullProfile" + " " + "getMyFullProfile");
        // When the flag is true, no full profile request is sent and only the address book update
        // follows.
        if (!FeatureConfig.getBoolean2("should_profile_settings_use_connection_to_miniserver")) {

            ProfileApi.getFullProfile(new FullProfileCallback(new FullProfileListener(fragment)));
        }
        // Update address book
        AddressBookUpdater.sendUpdateRequest(ContactDTO.ContactSource.REMOTE_AB,
                new AddressBookUpdateListener(fragment));
        // fragment.getString needs the fragment to be attached, unlike the application context
        // used for the toast.
        String deviceDeactivation = fragment
                .getString(R.string.device_settings_activity_deactivate_succeed);
        Toast.makeText(KandyApplication.getInstance().getAppContext(), deviceDeactivation, Toast.LENGTH_SHORT)
                .show();
    }
}
